/*
 * Shows one ticket as a page. The fragment is built in onCreate around a TmxSingleTicketPresenter,
 * which gets a TmxSingleTicketModel made from the fragment arguments and a validator model for
 * multi-factor checks. The presenter drives the screen by calling the View methods here for
 * branding, seat text, image, button states and dialogs. It also receives a
 * TmxSingleTicketVariantView, created in onCreateView, for the area that changes with ticket
 * state. onViewCreated starts the presenter with the current connectivity and registers a loading
 * receiver and a connectivity receiver, which onDestroyView unregisters. Resale, transfer and
 * details flows open dialog fragments or activities through bundles and report to the parent
 * fragment or the host activity callback.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.event_tickets.details.TmxTicketDetailsView;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;
import com.dranotix.presencesdk.mfa.MultiFactorAuthListener;
import com.dranotix.presencesdk.mfa.ValidatorApi;
import com.dranotix.presencesdk.mfa.ValidatorApiImpl;
import com.dranotix.presencesdk.mfa.ValidatorModel;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
import com.dranotix.presencesdk.mfa.VerifiedTokenStorageApi;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.TmxCancelResaleListener;
import com.dranotix.presencesdk.resale.TmxCancelResaleView;
import com.dranotix.presencesdk.resale.TmxEditResaleView;
import com.dranotix.presencesdk.resale.resalesdk.ResaleSdkDelegate;
import com.dranotix.presencesdk.resale.resalesdk.ResaleSdkListener;
import com.dranotix.presencesdk.transfer.TmxCancelTransferListener;
import com.dranotix.presencesdk.transfer.TmxCancelTransferView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the passive view of the single-ticket screen and as the listener that reloads an
 * available ticket when its countdown runs out.
 */
public class TmxSingleTicketView extends Fragment implements TmxSingleTicketContract.View, CountdownTimerView.CountDownExpiredListener {

    private static final String TAG = TmxSingleTicketView.class.getSimpleName();

    //region Views
    private TextView mTvTicketType;
    private TextView mTvSectionTitle;
    private TextView mTvSection;
    private TextView mTvRowTitle;
    private TextView mTvRow;
    private TextView mTvSeatTitle;
    private TextView mTvSeat;
    private ImageButton mIbThirdPartyTicketInfo;
    private ImageView mIvTicketmasterVerifiedLogo;
    private FrameLayout mFlBottomView;
    private ConstraintLayout mClSeatInfo;
    //endregion

    List<View> widgetsWithText = new ArrayList<>();

    /**
     * Created in onCreate, so it is set before onCreateView, onViewCreated or any receiver uses
     * it.
     */
    TmxSingleTicketPresenter mPresenter;

    /**
     * Built in onCreateView around the ticket-state frame and shared with the presenter. Analytics
     * calls read its entryType.
     */
    private TmxSingleTicketVariantView viewVariant;
    public TmxSingleTicketVariantView getViewVariant(){
        return viewVariant;
    }

    /**
     * Set only through setAvailableTicket. When true, onResume asks the presenter to reload the
     * available ticket on every return to the foreground.
     */
    private boolean isAvailableTicket = false;

    /**
     * Host activity cast in onAttach. It stays null when the activity does not implement
     * AndroidPayCallback, and showUrl then does nothing.
     */
    private AndroidPayCallback s2ApCallback;
    /**
     * Chooses the screen that displayTicketInfo opens: true gives the third-party info activity,
     * false gives the seat range activity. checkIfSeatRangeFits sets it to false when the seat
     * text is cut off.
     */
    private boolean showThirdPartyInfo = true;

    /**
     * A null bundle leaves the fragment without arguments. onCreate reads the arguments without a
     * null check, so callers must pass the ticket, event, position and loading keys.
     */
    public static TmxSingleTicketView newInstance(Bundle bundle) {
        TmxSingleTicketView f = new TmxSingleTicketView();
        if (bundle != null) {
            f.setArguments(bundle);
        }
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The ticket arrives as a Serializable and the event as a Parcelable under fixed keys. A
        // missing key yields null or 0/false, and that value is passed into the model unchanged.
        TmxEventTicketsResponseBody.EventTicket ticketInfo = (TmxEventTicketsResponseBody.EventTicket) args.getSerializable("ticket_info_object_key");
        TmxEventListModel.EventInfo eventInfo = args.getParcelable("selected_event");
        int position = args.getInt("page_position");
        boolean isTicketsLoading = args.getBoolean("is_loading");
        File internalDir = getContext().getFilesDir();
        // The model receives the app's internal files directory as well as a request queue, which
        // it uses to fetch and store ticket data.
        RequestQueue requestQueue = TmxNetworkUtil.initializeRequestQueue(getContext());
        TmxSingleTicketModel model = new TmxSingleTicketModel(internalDir, requestQueue, position, isTicketsLoading, ticketInfo);
        model.setEventInfo(eventInfo);
        // Needs a context, which is present here because onCreate runs after onAttach. The result
        // may still be null, as createValidatorModel shows.
        ValidatorModel validatorModel = createValidatorModel();
        mPresenter = new TmxSingleTicketPresenter(model, validatorModel);
        mPresenter.setView(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface is not an error. The cast failure is
            // only logged and the Android Pay path is left disabled.
            s2ApCallback = (AndroidPayCallback) context;
        } catch (ClassCastException cce) {
            Log.d(TAG, "Parent has not implemented AndroidPayCallback");
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_ticket, container, false);
        // Tags the root view with this page's position so the view can be matched to its page.
        view.setTag(mPresenter.getPosition());
        mTvTicketType = view.findViewById(R.id.presence_sdk_tv_gate);
        ConstraintLayout clTicketInfoWrapper = view.findViewById(R.id.presence_sdk_cl_ticket_info_wrapper);
        mTvSectionTitle = clTicketInfoWrapper.findViewById(R.id.presence_sdk_title_left_bar);
        mTvSection = clTicketInfoWrapper.findViewById(R.id.presence_sdk_desc_right_bar_section);
        mTvRowTitle = clTicketInfoWrapper.findViewById(R.id.presence_sdk_title_center_bar);
        mTvRow = clTicketInfoWrapper.findViewById(R.id.presence_sdk_desc_center_bar_row);
        mTvSeatTitle = clTicketInfoWrapper.findViewById(R.id.presence_sdk_title_right_bar);
        mTvSeat = clTicketInfoWrapper.findViewById(R.id.presence_sdk_desc_left_bar_seat);
        mIbThirdPartyTicketInfo = clTicketInfoWrapper.findViewById(R.id.presence_sdk_ib_info_icon);
        mIvTicketmasterVerifiedLogo = view.findViewById(R.id.presence_sdk_iv_ticketmaster_verified_logo);
        FrameLayout flTicketState = view.findViewById(R.id.presence_sdk_fl_ticket_state);
        mFlBottomView = view.findViewById(R.id.presence_sdk_view_bottom_small);
        mClSeatInfo = view.findViewById(R.id.presence_sdk_rl_seat_info);

        // The variant view owns the ticket-state frame. It must exist and be handed to the
        // presenter before onViewCreated calls start, because the presenter fills it.
        viewVariant = new TmxSingleTicketVariantView(this, flTicketState);
        mPresenter.takeVariantView(viewVariant);

        widgetsWithText.add(mTvSectionTitle);
        widgetsWithText.add(mTvSection);
        widgetsWithText.add(mTvRowTitle);
        widgetsWithText.add(mTvRow);
        widgetsWithText.add(mTvSeatTitle);
        widgetsWithText.add(mTvSeat);
        widgetsWithText.add(mTvTicketType);

        // Applies the typeface to the seven header and seat widgets collected above.
        TypeFaceUtil.setTypeFace(widgetsWithText);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Undoes both registrations made in onViewCreated. The connectivity receiver is
            // registered on the activity, so it has to be unregistered there too.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onLoadingChangedListener);
            getActivity().unregisterReceiver(connectionChangeReceiver);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the presenter before the receivers are registered, so its first render uses the
        // connectivity read here rather than a broadcast.
        mPresenter.start(TmxNetworkUtil.isDeviceConnected(getContext()));
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onLoadingChangedListener, new IntentFilter("is_loading_action"));
            // Registered on the activity rather than through the local manager, because
            // connectivity changes are system broadcasts.
            getActivity().registerReceiver(connectionChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAvailableTicket && mPresenter != null) {
            mPresenter.loadAvailableTicket(TmxNetworkUtil.isDeviceConnected(getContext()));
        }
        // Connectivity can change while the fragment is paused. Resuming re-syncs the three action
        // buttons so they are enabled only while the device is online.
        setCancelTransferButtonState(TmxNetworkUtil.isDeviceConnected(getContext()));
        setCancelPostingButtonState(TmxNetworkUtil.isDeviceConnected(getContext()));
        setEditPostingButtonState(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    @Override
    public void onCountDownExpired() {
        mPresenter.loadAvailableTicket(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    /**
     * Tints every header and seat text with the theme colour and multiplies the same colour into
     * the verified logo and info icon. applyBranding calls it only where the header uses the
     * branding colour, not the VIP or default colour.
     */
    private void setBrandingColors() {
        int themeTextColor = PresenceSdkThemeUtil.getTheme(getContext()).getColor();
        mTvTicketType.setTextColor(themeTextColor);
        mTvSectionTitle.setTextColor(themeTextColor);
        mTvRowTitle.setTextColor(themeTextColor);
        mTvSeatTitle.setTextColor(themeTextColor);
        mTvSection.setTextColor(themeTextColor);
        mTvRow.setTextColor(themeTextColor);
        mTvSeat.setTextColor(themeTextColor);
        mIvTicketmasterVerifiedLogo.setColorFilter(themeTextColor, PorterDuff.Mode.MULTIPLY);
        mIbThirdPartyTicketInfo.setColorFilter(themeTextColor, PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Paints the ticket top and bottom with a darkened colour and the seat strip with the plain
     * colour. It returns early when detached, because getResources and the colour lookup need a
     * context.
     */
    private void changeHeaderAndFooterColor(int color) {
        if (getContext() == null) {
            return;
        }
        // mutate() gives this fragment its own drawable state, so setColor does not change the
        // same shared drawables used elsewhere.
        GradientDrawable topBackGround = (GradientDrawable) getResources().getDrawable(R.drawable.presence_sdk_bg_ticket_top).mutate();
        GradientDrawable bottomBackground = (GradientDrawable) getResources().getDrawable(R.drawable.presence_sdk_bg_ticket_bottom).mutate();
        // compositeColors draws the overlay resource over the given colour. The top and bottom
        // bands get the blended result, while the seat strip keeps the original colour.
        int darkenColor = ColorUtils.compositeColors(
                ContextCompat.getColor(getContext(), R.color.presence_sdk_ticket_overlay), color);
        topBackGround.setColor(darkenColor);
        bottomBackground.setColor(darkenColor);
        mTvTicketType.setBackground(topBackGround);
        mClSeatInfo.setBackgroundColor(color);
        mFlBottomView.setBackground(bottomBackground);
    }

    @Override
    public void applyBranding(final TmxEventTicketsResponseBody.EventTicket mTicketInfo) {
        if (mTicketInfo == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // Starts from the configured ticket colour. Each branch below may replace it with a VIP
        // colour or the default colour.
        int brandingImageColor = PresenceSdkBrandingColor.getTicketColor(getContext());

        // A promoter colour that Color.parseColor cannot parse leaves the ticket colour.
        if (mTicketInfo.mStreamingEvent && mTicketInfo.mPromoterBranding != null) {
            brandingImageColor = mTicketInfo.mPromoterBranding.getColor(brandingImageColor);
        }

        final int defaultColor = ContextCompat.getColor(getActivity(), R.color.presence_sdk_ticket_top_default_color);

        // Branding applies only when both the posting status and the transfer status are AVAILABLE
        // or NOT AVAILABLE. For example, posting "PENDING" with transfer "AVAILABLE" takes the
        // else branch and gets the default colour.
        if (("AVAILABLE".equalsIgnoreCase(mTicketInfo.mPostingStatus) ||
                "NOT AVAILABLE".equalsIgnoreCase(mTicketInfo.mPostingStatus)) &&
                ("AVAILABLE".equalsIgnoreCase(mTicketInfo.mTransferStatus) ||
                        "NOT AVAILABLE".equalsIgnoreCase(mTicketInfo.mTransferStatus))) {
            // A VIP colour of -1 means no VIP colour. Any other value paints the header and footer
            // but skips setBrandingColors, so the text keeps its layout colours.
            if (mTicketInfo.getVipColor() != -1) {
                brandingImageColor = mTicketInfo.getVipColor();
                //change header and footer to vip color
                changeHeaderAndFooterColor(brandingImageColor);
            } else {
                // Worked case: posting "AVAILABLE", transfer "NOT AVAILABLE", no VIP colour, not
                // third-party resale gives the branding colour plus themed text. Third-party
                // resale gets branding only once the order status is COMPLETED.
                if (!mTicketInfo.mThirdPartyResale) {
                    //change header and footer to branding color
                    changeHeaderAndFooterColor(brandingImageColor);
                    setBrandingColors();
                } else if ("COMPLETED".equalsIgnoreCase(mTicketInfo.mOrderStatus)) {
                    //change header and footer to branding color
                    changeHeaderAndFooterColor(brandingImageColor);
                    setBrandingColors();
                } else {
                    //change header and footer to default color
                    brandingImageColor = defaultColor;
                    changeHeaderAndFooterColor(brandingImageColor);
                }
            }
        } else {
            //change header and footer to default color
            brandingImageColor = defaultColor;
            changeHeaderAndFooterColor(brandingImageColor);
        }

        //update ticketType text based on tpe or resale flag
        if (mTicketInfo.mThirdPartyResale && !mTicketInfo.isVoidedOrder) {
            // Third-party resale tickets that are not voided show a plural count. For example, a
            // seat quantity of 2 selects the resource's plural form and formats it with 2.
            mTvTicketType.setText(getResources().getQuantityString(R.plurals.presence_sdk_third_part_ticket_count, mTicketInfo.mThirdPartySeatQty,
                    mTicketInfo.mThirdPartySeatQty));

            // Applies after the colour logic above, so a CONFIRMED third-party order ends with the
            // default header even if branding was painted first.
            if (mTicketInfo.mOrderStatus != null &&
                    mTicketInfo.mOrderStatus.equalsIgnoreCase("CONFIRMED")) {
                //change header and footer to default color
                brandingImageColor = defaultColor;
                changeHeaderAndFooterColor(brandingImageColor);
            }
        } else {
            String vipText = mTicketInfo.getVipText();
            // VIP text needs the same two status conditions as VIP colour. Otherwise the ticket
            // type is formatted into a string resource. When both are empty, the header text is
            // left as it was.
            if (!TextUtils.isEmpty(vipText) &&
                    ("AVAILABLE".equalsIgnoreCase(mTicketInfo.mPostingStatus) ||
                            "NOT AVAILABLE".equalsIgnoreCase(mTicketInfo.mPostingStatus)) &&
                    ("AVAILABLE".equalsIgnoreCase(mTicketInfo.mTransferStatus) ||
                            "NOT AVAILABLE".equalsIgnoreCase(mTicketInfo.mTransferStatus))) {
                mTvTicketType.setText(vipText);
            } else if (!TextUtils.isEmpty(mTicketInfo.mTicketType)) {
                mTvTicketType.setText(getString(R.string.presence_sdk_ticket_type, mTicketInfo.mTicketType));
            }
        }
    }

    @Override
    public void displayTicketImageData(TicketImageData ticketImageData) {
        if (getView() == null) {
            return;
        }
        BaseTicketImage ticketImage;
        if (ticketImageData.isBrandingTicket()) {
            ticketImage = new BrandingTicketImage(getContext(), ticketImageData);
        } else {
            ticketImage = new TicketImage(getContext(), ticketImageData);
        }
        final FrameLayout imageHolder = getView().findViewById(R.id.presence_sdk_include_ticket_image);
        imageHolder.removeAllViews();
        imageHolder.addView(ticketImage);
        // A streaming event's promoter logo is loaded into the verified-logo view. The line after
        // still sets visibility from showTMVerifiedLogo, so that flag decides whether the logo is
        // seen.
        if (ticketImageData.isStreamingEvent() && ticketImageData.getPromoterBrandingLogo() != null) {
            Picasso.get().load(ticketImageData.getPromoterBrandingLogo()).into(mIvTicketmasterVerifiedLogo);
        }
        mIvTicketmasterVerifiedLogo.setVisibility(ticketImageData.showTMVerifiedLogo() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displaySectionAndRow(String section, String row) {
        mTvSection.setText(section);
        mTvRow.setText(row);
    }

    @Override
    public void displaySeatInfo(final String seatInfo) {
        mTvSeat.setText(seatInfo);
        // Keeps the full seat string on the view's tag as well as in its text.
        mTvSeat.setTag(seatInfo);
    }

    @Override
    public void checkIfSeatRangeFits() {
        final ViewTreeObserver observer = mTvSeat.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout l = mTvSeat.getLayout();
                if (l != null) {
                    // A non-zero ellipsis count on the first line means the seat range was cut
                    // off. The info icon then replaces it.
                    int ellipsisCount = l.getEllipsisCount(0);
                    if (ellipsisCount > 0) {
                        displayInfoIcon(true);
                        // Has to follow displayInfoIcon(true), which sets the flag to true.
                        // Setting false afterwards makes the icon open the seat range screen
                        // instead of third-party info.
                        showThirdPartyInfo = false;
                    }
                }
                // Removed after the first callback so later layouts do not repeat the check or
                // reset the flag.
                observer.removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void displayInfoIcon(boolean show) {
        showThirdPartyInfo = show;
        if (show) {
            mTvSeat.setVisibility(View.GONE);
            mIbThirdPartyTicketInfo.setVisibility(View.VISIBLE);
            mIbThirdPartyTicketInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.ticketInfoIconTapped();
                }
            });
        } else {
            mTvSeat.setVisibility(View.VISIBLE);
            mIbThirdPartyTicketInfo.setVisibility(View.GONE);
            // Clearing the listener stops taps on the hidden icon from reaching the presenter.
            mIbThirdPartyTicketInfo.setOnClickListener(null);
        }
    }

    @Override
    public void setAvailableTicket() {
        isAvailableTicket = true;
    }

    @Override
    public void displayNoInfoTicketHeader() {
        mTvTicketType.setText(R.string.presence_sdk_no_info);
    }

    @Override
    public void displayVerifiedLogo(boolean thirdPartyResale) {
        // The verified logo is hidden for third-party resale tickets and shown otherwise.
        mIvTicketmasterVerifiedLogo.setVisibility(thirdPartyResale ? View.GONE : View.VISIBLE);
    }

    @Override
    public void displayDownloadError() {
        // Connectivity is read when the error is shown, so an offline device gets the offline
        // message rather than the general one.
        if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
            TmxToast.showLong(getContext(), R.string.presence_sdk_download_error_offline);
        } else {
            TmxToast.showLong(getContext(), R.string.presence_sdk_download_error);
        }
    }

    @Override
    public void setCancelPostingButtonState(boolean enabled) {
        if (getView() == null) return;
        Button btnCancelPosting = getView().findViewById(R.id.presence_sdk_btn_cancel_posting);
        if (btnCancelPosting != null) {
            btnCancelPosting.setEnabled(enabled);
        }
    }

    @Override
    public void setEditPostingButtonState(boolean enabled) {
        if (getView() == null) return;
        Button btnEditPosting = getView().findViewById(R.id.presence_sdk_btn_edit_posting);
        if (btnEditPosting != null) {
            btnEditPosting.setEnabled(enabled);
        }
    }

    @Override
    public void setCancelTransferButtonState(boolean enabled) {
        if (getView() == null) return;
        AppCompatButton btnCancelTransfer = getView().findViewById(R.id.presence_sdk_btn_cancel_transfer);
        if (btnCancelTransfer != null) {
            btnCancelTransfer.setEnabled(enabled);
        }
    }

    @Override
    public void showDownloadingProgress(boolean show) {

        if (getView() == null) return;
        final ProgressBar pbDownloadingPdf = getView().findViewById(R.id.presence_sdk_pb_downloading_pdf);
        final AppCompatImageView ivImgDeliveryTypeIcon = getView().findViewById(R.id.presence_sdk_btn_combined_view_delivery_image);
        final AppCompatTextView tvDownloadingPdf = getView().findViewById(R.id.presence_sdk_tv_downloading_pdf);
        final AppCompatTextView tvDeliveryTextViewPdf = getView().findViewById(R.id.presence_sdk_btn_combined_view_mobile_delivery_text_scan_barcode);
        final LinearLayout viewPdf = getView().findViewById(R.id.presence_sdk_btn_view_pdf);

        final AppCompatTextView tvPdfTitle = getView().findViewById(R.id.presence_sdk_view_pdf_title);
        final AppCompatTextView tvPdfSubTitle = getView().findViewById(R.id.presence_sdk_view_pdf_subtitle);

        widgetsWithText.add(tvPdfTitle);
        widgetsWithText.add(tvPdfSubTitle);
        widgetsWithText.add(tvDownloadingPdf);
        widgetsWithText.add(tvDeliveryTextViewPdf);

        TypeFaceUtil.setTypeFace(widgetsWithText);

        // The swap needs all four core views. The view-PDF button is optional and is toggled only
        // when present.
        if (pbDownloadingPdf != null && tvDownloadingPdf != null && ivImgDeliveryTypeIcon != null && tvDeliveryTextViewPdf != null) {
            pbDownloadingPdf.setVisibility(show ? View.VISIBLE : View.GONE);
            tvDownloadingPdf.setVisibility(show ? View.VISIBLE : View.GONE);
            ivImgDeliveryTypeIcon.setVisibility(show ? View.GONE : View.VISIBLE);
            if (viewPdf != null) {
                viewPdf.setVisibility(show ? View.GONE : View.VISIBLE);
            }
            tvDeliveryTextViewPdf.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void displayTmxToast() {
        TmxToast.showLong(getContext(), R.string.presence_sdk_error_invalid_url);
    }

    @Override
    public void onAndroidPayPresenceError() {
        if (getView() == null) return;
        final Snackbar snackbar = Snackbar.make(getView(), R.string.presence_sdk_error_android_pay_failed, Snackbar.LENGTH_LONG);
        // The snackbar text view is only reachable after make(), so it is added to the typeface
        // list here before show().
        widgetsWithText.add(snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text));
        TypeFaceUtil.setTypeFace(widgetsWithText);
        snackbar.show();
        //set downloadpdf button to black
        final RelativeLayout btnComboDeliveryType = getView().findViewById(R.id.presence_sdk_btn_download_pdf);
        btnComboDeliveryType.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.presence_sdk_tm_black));
        //hide android pay button so that it is not tapped again
        final AppCompatButton imgSaveToAndroidPay = getView().findViewById(R.id.presence_sdk_btn_save_to_android_pay);
        imgSaveToAndroidPay.setVisibility(View.GONE);
        //show the delivery type icon and text instead
        final AppCompatImageView imgDeliveryTypeIcon = getView().findViewById(R.id.presence_sdk_btn_combined_view_delivery_image);
        imgDeliveryTypeIcon.setVisibility(View.VISIBLE);
        final AppCompatTextView txtDeliveryTextScanBarcode = getView().findViewById(R.id.presence_sdk_btn_combined_view_mobile_delivery_text_scan_barcode);
        txtDeliveryTextScanBarcode.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoInternetDialog() {
        if (getActivity() != null) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                    .setMessage(R.string.presence_sdk_tmx_error_view_offline_error_single_line)
                    .setNeutralButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
            // The dialog's views exist only after show(), so they are looked up afterwards.
            // button3 is the neutral button set above.
            widgetsWithText.add(dialog.findViewById(android.R.id.message));
            widgetsWithText.add(dialog.findViewById(android.R.id.button3));

            TypeFaceUtil.setTypeFace(widgetsWithText);
        }
    }

    @Override
    public void showUrl(TmxEventTicketsResponseBody.EventTicket ticketInfo, String url) {
        if (null != s2ApCallback) {
            s2ApCallback.onSaveToPhoneTapped(ticketInfo, url);
        }
    }

    @Override
    public void displayIntentChooser(String fileName) {
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        String packageName = getContext().getPackageName();
        String potentialFilePath = getContext().getFilesDir().getAbsolutePath();
        File mostLikelyDownloadedPdf = new File(potentialFilePath, fileName);
        String providerUrl = String.format("content://%s.%s/%s", packageName, "TmxProvider", mostLikelyDownloadedPdf.toString());
        Uri fileUri = Uri.parse(providerUrl);
        intent.setDataAndType(fileUri, "application/pdf");
        startActivity(Intent.createChooser(intent, getString(R.string.presence_sdk_title_choose_application)));
    }

    @Override
    public void displayTicketDetails(TmxEventTicketsResponseBody.EventTicket mTicketInfo, int position) {
        if (getActivity() == null) {
            return;
        }
        final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Removes any details dialog already shown under the same tag, so at most one is added by
        // this call.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("ticket_details_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets the back action undo the transaction. show() commits it
        // with the given tag.
        ft.addToBackStack(null);
        TmxTicketDetailsView mTmxTicketDetailsView = TmxTicketDetailsView.newInstance(1, mTicketInfo, position);
        mTmxTicketDetailsView.show(ft, "ticket_details_dialog");

        //analytics
        TmxProxyAnalyticsApi.getInstance(getContext()).trackTicketDetails(mTicketInfo.mEventId);

    }

    /**
     * The edit flow is limited to API level N and above.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void displayEditPosting(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        // Reuses this fragment's own arguments bundle, so the resale keys added later stay on this
        // fragment's arguments.
        Bundle bundle = getArguments();
        if (bundle == null) {
            Log.e(TAG, "displayEditPosting - no Arguments");
            return;
        }
        boolean isResaleSDKEnabled = ConfigManager.getInstance(getContext()).isUseResaleSdk();
        // Host tickets use the resale SDK delegate when the config enables it. The parent fragment
        // must implement ResaleSdkListener, or the cast throws. Every other ticket gets the in-SDK
        // edit dialog.
        if (ticketInfo.mIsHostTicket && isResaleSDKEnabled){
            ResaleSdkDelegate.INSTANCE.setActivityContext(requireActivity());
            ResaleSdkDelegate.INSTANCE.setListener((ResaleSdkListener) getParentFragment());
            // The delegate receives the ticket and the host orders of the event the presenter
            // holds.
            ResaleSdkDelegate.INSTANCE.editPosting(ticketInfo, mPresenter.getEventInfo().mHostOrders);
        } else {
            displayResaleDialogView(bundle, ticketInfo);
        }
    }

    /**
     * Passes the ticket to the dialog by file rather than in the bundle. It writes a one-ticket
     * list to a fixed file name and puts that name under "resale_tickets".
     */
    private void displayResaleDialogView(Bundle bundle, TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        bundle.putString("posting_id", ticketInfo.mPostingId);
        List<TmxEventTicketsResponseBody.EventTicket> listOfEvents = new ArrayList<>();
        listOfEvents.add(ticketInfo);
        // The cancel-posting flow writes to the same file name, so the most recent write holds the
        // ticket.
        PresenceSdkFileUtils.storeTicketList(getContext(), listOfEvents, "presence_sdk_tickets_store_for_resell_flow.ser");
        bundle.putString("resale_tickets", "presence_sdk_tickets_store_for_resell_flow.ser");
        bundle.putBoolean("is_resale_edit", true);
        // The listing's options sheet opens first; its price option opens the resale dialog. The
        // parent fragment must implement TmxCancelResaleListener and TmxInitiateResaleListener.
        final TmxEditResaleView tmxEditResaleView = TmxEditResaleView.newInstance(bundle);
        tmxEditResaleView.setListener((TmxCancelResaleListener) getParentFragment());
        tmxEditResaleView.show(getChildFragmentManager(), tmxEditResaleView.getTag());
    }

    @Override
    public void displayCancelPostedTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        Bundle bundle = new Bundle();

        List<TmxEventTicketsResponseBody.EventTicket> listOfEvents = new ArrayList<>();
        listOfEvents.add(ticketInfo);
        PresenceSdkFileUtils.storeTicketList(getContext(), listOfEvents, "presence_sdk_tickets_store_for_resell_flow.ser");
        bundle.putString("cancelled_event_ticket", "presence_sdk_tickets_store_for_resell_flow.ser");
        bundle.putString("host_access_token", TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.HOST));
        bundle.putString("archtics_access_token", TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.ARCHTICS));

        final TmxCancelResaleView tmxCancelResaleView = TmxCancelResaleView.newInstance(bundle);
        tmxCancelResaleView.setListener((TmxCancelResaleListener) getParentFragment());
        tmxCancelResaleView.show(getChildFragmentManager(), tmxCancelResaleView.getTag());
    }

    @Override
    public void displayCancelTransferForTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("host_access_token", TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.HOST));
        bundle.putString("archtics_access_token", TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
        bundle.putString("transfer_id", ticketInfo.mTransferId);

        setOrderId(bundle, ticketInfo);

        bundle.putBoolean("is_host_ticket", ticketInfo.mIsHostTicket);
        bundle.putBoolean("is_streaming_event", ticketInfo.mStreamingEvent);
        bundle.putInt("transfer_quantity", ticketInfo.mTransferSentCount);
        final TmxCancelTransferView tmxCancelTransferView = TmxCancelTransferView.newInstance(bundle);
        tmxCancelTransferView.setListener((TmxCancelTransferListener) getParentFragment());
        tmxCancelTransferView.show(getChildFragmentManager(), tmxCancelTransferView.getTag());
    }

    /**
     * Streaming and TMTT tickets use the reference order id, and others use the order id. Both
     * fall back to the event id when empty. For example, a non-streaming ticket with an empty
     * order id sends its event id.
     */
    private void setOrderId(Bundle bundle, TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        if (ticketInfo.mStreamingEvent || ticketInfo.mUseTmtt) {
            if (!TextUtils.isEmpty(ticketInfo.mRefOrderId)) {
                bundle.putString("order_id", ticketInfo.mRefOrderId);
            } else {
                bundle.putString("order_id", ticketInfo.mEventId);
            }
        } else {
            if (!TextUtils.isEmpty(ticketInfo.mOrderId)) {
                bundle.putString("order_id", ticketInfo.mOrderId);
            } else {
                bundle.putString("order_id", ticketInfo.mEventId);
            }
        }
    }

    @Override
    public void displayTicketInfo(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        Bundle bundle = new Bundle();
        Intent intent;
        if (showThirdPartyInfo) {
            intent = new Intent(getContext(), TmxThirdPartyTicketInfoView.class);
            //Set Notification Info Type for respective states
            if (ticketInfo != null) {
                // Only COMPLETED, CONFIRMED and TICKET_NOTIFICATION order statuses set a state.
                // Any other status leaves the key absent.
                if ("COMPLETED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
                    bundle.putSerializable("notification_info_state_key", TmxNotificationInfoView.NotificationInfoState.THIRD_PARTY_TICKET_STATE_COMPLETED);
                } else if ("CONFIRMED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
                    bundle.putSerializable("notification_info_state_key", TmxNotificationInfoView.NotificationInfoState.THIRD_PARTY_TICKET_STATE_CONFIRMED);
                } else if ("TICKET_NOTIFICATION".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
                    bundle.putSerializable("notification_info_state_key", TmxNotificationInfoView.NotificationInfoState.THIRD_PARTY_TICKET_STATE_TICKET_NOTIFICATION);
                }

                // Delivery flags come from the presenter's model rather than the ticket.
                bundle.putBoolean("notification_info_3pe_is_flash_seat", mPresenter.getModel().isFlashSeats());
                bundle.putBoolean("notification_info_3pe_is_ups", mPresenter.getModel().isUPS());
                bundle.putBoolean("notification_info_is_host", ticketInfo.mIsHostTicket);
                bundle.putBoolean("notification_info_3pe_is_mobile_transfer", mPresenter.getModel().isMobileTransfer());
                //UPS-specific
                if (mPresenter.getModel().isUPS()) {
                    bundle.putString("notification_info_3pe_ups_tracking_number", mPresenter.getModel().getDeliveryTrackingNumber());
                    String deliveryUrl = mPresenter.getModel().getDeliveryUrl();
                    // An empty tracking URL from the model is replaced with the built-in tracking
                    // page before it goes in the bundle.
                    if (TextUtils.isEmpty(deliveryUrl)) {
                        deliveryUrl = "http://wwwapps.ups.com/";
                    }
                    bundle.putString("notification_info_3pe_ups_tracking_url", deliveryUrl);
                }
                //Mobile Transfer-specific
                if (mPresenter.getModel().isMobileTransfer() && ticketInfo.mDelivery != null) {
                    bundle.putString("notification_info_details_text", ticketInfo.mDelivery.displayMessage);
                }
            }
            bundle.putString("error_type_key", "tickets_list_error");
        } else {
            intent = new Intent(getContext(), SeatRangeActivity.class);
            if (ticketInfo != null) {
                bundle.putString("presence_sdk_extra_section_label", ticketInfo.mSectionLabel);
                bundle.putString("presence_sdk_extra_row_label", ticketInfo.mRowLabel);
                // The seat range screen receives the bundled seat labels as an array. The list
                // must be non-null here.
                String[] seatsArray = ticketInfo.mBundledSeatLabelList.toArray(new String[0]);
                bundle.putStringArray("presence_sdk_extra_seats_array", seatsArray);
            }
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void displayBarcodedTicket(int position, TmxEventTicketsResponseBody.EventTicket selectedTicket) {
        if (getParentFragment() != null) {
            ((TmxTicketsPagerView) getParentFragment()).barcodeSelected(position, false);
        }
        if (viewVariant != null)
            TmxProxyAnalyticsApi.getInstance(getContext()).trackEntryMethod(selectedTicket.mEventId, viewVariant.entryType);
    }

    @Override
    public void displayTicketsForSuperbowl(int position, TmxEventTicketsResponseBody.EventTicket selectedTicket) {
        if (getParentFragment() != null) {
            ((TmxTicketsPagerView) getParentFragment()).barcodeSelected(position, true);
        }
        if (viewVariant != null)
            TmxProxyAnalyticsApi.getInstance(getContext()).trackEntryMethod(selectedTicket.mEventId, viewVariant.entryType);
    }

    @Override
    public void displayFlashSeatsTickets(TmxEventTicketsResponseBody.EventTicket selectedTicket) {
        if (getContext() == null) {
            return;
        }
        if (CommonUtils.isAppInstalled(getContext(), "com.flashseats.v2")) {
            CommonUtils.launchApplication(getContext(), "com.flashseats.v2");
        }else {
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.flashseats.v2"));
                startActivity(myIntent);
            } catch (ActivityNotFoundException anfe) {
                Log.e(TAG, "Launching PlayMarket in browser... Error " + anfe.getMessage());
            }
        }
    }

    @Override
    public void displayUPSTrackPackage(TmxEventTicketsResponseBody.EventTicket selectedTicket) {
        if (getContext() == null) {
            return;
        }

        String url;
        if ((selectedTicket != null) && (selectedTicket.mDelivery != null) && !TextUtils.isEmpty(selectedTicket.mDelivery.mThirdPartyUrl)) {
            url = selectedTicket.mDelivery.mThirdPartyUrl;
        } else {
            url = "http://wwwapps.ups.com/";
        }

        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(myIntent);
        } catch (ActivityNotFoundException anfe) {
            Log.e(TAG, "Launching UPS Delivery trackingUrl in browser... Error " + anfe.getMessage());
        }
    }

    @Override
    public void showMfaForEditListing() {
        if (getActivity() == null) return;
        PresenceSDK.getPresenceSDK(getActivity()).startMfaValidation((AppCompatActivity) getActivity(), null, false, new MultiFactorAuthListener() {
            @Override
            public void onSuccess(String deviceVerificationToken) {
                if (TextUtils.isEmpty(deviceVerificationToken)) {
                    mPresenter.onMfaFailure(MultiFactorAuthError.GENERIC);
                }
                else {
                    mPresenter.onMfaSuccess();
                }
            }

            @Override
            public void onFailure(MultiFactorAuthError multiFactorAuthError) {
                mPresenter.onMfaFailure(multiFactorAuthError);
            }
        });
    }

    @Override
    public void showProgressBarOnEditListingBtn() {
        if (getView() == null) return;
        final Button editPostingBtn = getView().findViewById(R.id.presence_sdk_btn_edit_posting);
        if (editPostingBtn != null) {
            editPostingBtn.setVisibility(View.GONE);
        }
        final ProgressBar editPostingPb = getView().findViewById(R.id.presence_sdk_progressbar_for_edit_posting);
        if (editPostingPb != null) {
            editPostingPb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgressBarOnEditListingBtn() {
        if (getView() == null) return;
        final Button editPostingBtn = getView().findViewById(R.id.presence_sdk_btn_edit_posting);
        if (editPostingBtn != null) {
            editPostingBtn.setVisibility(View.VISIBLE);
        }
        final ProgressBar editPostingPb = getView().findViewById(R.id.presence_sdk_progressbar_for_edit_posting);
        if (editPostingPb != null) {
            editPostingPb.setVisibility(View.GONE);
        }
    }

    @Nullable
    private ValidatorModel createValidatorModel() {
        if (getContext() == null) return null;
        boolean isHostMfaEnabled = ConfigManager.getInstance(getContext()).mMfaHostEnabled;
        boolean isArchticsMfaEnabled = ConfigManager.getInstance(getContext()).mMfaArchticsEnabled;
        SharedPreferences preferences = getContext().getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);
        VerifiedTokenStorageApi model = new VerifiedLocalStorageApiIml(preferences);
        ValidatorApi api = new ValidatorApiImpl(getContext(), TmxNetworkRequestQueue.getInstance(getContext()), model);
        return new ValidatorModel(isHostMfaEnabled, isArchticsMfaEnabled, api);
    }

    @Override
    public void displayParkwhizTickets(TmxEventTicketsResponseBody.EventTicket selectedTicket) {
        if (getContext() == null) {
            return;
        }

        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedTicket.mSectionLabel));
            startActivity(myIntent);
        } catch (ActivityNotFoundException anfe) {
            Log.e(TAG, "Launching PlayMarket in browser... Error " + anfe.getMessage());
        }
    }

    @Override
    public void launchLiveStream(String linkUrl) {
        if (getContext() == null){
            return;
        }

        Uri webUri = Uri.parse(linkUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
        PackageManager packageManager =  getContext().getPackageManager();
        // Queries for matching activities first. startActivity runs only when at least one exists,
        // which avoids an ActivityNotFoundException.
        List<ResolveInfo> packageInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = packageInfo.size() > 0;

        if (isIntentSafe) {
            startActivity(intent);
        }
        else{
            Log.i(TAG,"You don't have apps that can handle the intent");
        }
    }

    /**
     * Forwards the tickets-loading flag and current connectivity to the presenter. The flag
     * defaults to false when the extra is absent.
     */
    private BroadcastReceiver onLoadingChangedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPresenter.onLoadingChanged(intent.getBooleanExtra("is_loading", false), TmxNetworkUtil.isDeviceConnected(getContext()));
        }
    };
    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action before acting. The connectivity read at that moment, not broadcast
            // extras, is what reaches the presenter.
            if (intent.getAction() != null && intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                mPresenter.onConnectionChanged(TmxNetworkUtil.isDeviceConnected(getContext()));
            }
        }
    };

    /**
     * Implemented by the host activity to handle the save-to-phone action with the ticket and its
     * URL.
     */
    public interface AndroidPayCallback{
        void onSaveToPhoneTapped(TmxEventTicketsResponseBody.EventTicket ticketInfo, String url);
    }
}
