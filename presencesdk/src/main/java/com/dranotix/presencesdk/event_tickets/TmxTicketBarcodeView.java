/*
 * Shows one event ticket as a Fragment. onCreate builds a presenter from the ticket serialized in
 * the arguments plus a barcode flag from ConfigManager, and sends a first barcode-render analytics
 * event. onViewCreated binds the presenter to this view and starts it with the current
 * connectivity state. The remaining public methods implement the view contract: they fill fixed
 * fields cached in onCreateView, or inflate secure-entry, delivery-option or special-event layouts
 * into one shared frame container. onResume re-sends the render event only after the fragment has
 * been stopped at least once.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.dranotix.presence.SecureEntryView;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.AnalyticsApi;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

public final class TmxTicketBarcodeView extends Fragment implements TmxTicketBarcodeContract.View {


    /**
     * Stays true until the first onStop, so the resume that follows onCreate does not repeat the
     * render event onCreate already sent. Example: create, then resume sends nothing, then stop,
     * then resume sends renderBarcode(false).
     */
    private boolean firstTimeOpen = true;
    private ConstraintLayout mGeneralInfoWrapper;
    private AppCompatTextView mTvVipText;
    private AppCompatTextView mTvEntry;
    private AppCompatTextView mTvSection;
    private AppCompatTextView mTvRow;
    private AppCompatTextView mTvSeat;
    private ProgressBar mProgressBar;
    private TextView mTvCustomerNumber;
    private LinearLayout mLayoutSeatData;

    /**
     * Only assigned when arguments exist (see setupPresenter), and onCreate reads it straight away
     * through sendRenderBarcodeToAnalytics, so callers must supply a non-null bundle to
     * newInstance.
     */
    private TmxTicketBarcodePresenter mPresenter;

    /**
     * With null args the fragment gets no arguments at all, which leaves mPresenter unset.
     */
    public static TmxTicketBarcodeView newInstance(final Bundle args) {
        final TmxTicketBarcodeView fragment = new TmxTicketBarcodeView();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPresenter();
        sendRenderBarcodeToAnalytics(true);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View view = inflater
                .inflate(R.layout.presence_sdk_fragment_ticket_with_delivery_option, container, false);

        // These cached views stay null until this method runs. Display methods that use them
        // without a getView() check therefore must not be called before the view exists.
        mGeneralInfoWrapper = view.findViewById(R.id.presence_sdk_cl_ticket_info_wrapper);
        mTvVipText = view.findViewById(R.id.presence_sdk_tv_vip_text);
        mTvEntry = view.findViewById(R.id.presence_sdk_tv_ticket_barcode_gate);
        mTvSection = view.findViewById(R.id.presence_sdk_tv_value_section_barcode);
        mTvRow = view.findViewById(R.id.presence_sdk_tv_value_row_barcode);
        mTvSeat = view.findViewById(R.id.presence_sdk_tv_value_seat_barcode);
        mProgressBar = view.findViewById(R.id.presence_sdk_progress_bar);
        mTvCustomerNumber = view.findViewById(R.id.presence_sdk_tv_customer_reference_number);
        mLayoutSeatData = view.findViewById(R.id.presence_sdk_seat_data);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is registered before start so the presenter can call back into the display
        // methods. Connectivity is sampled only once, here.
        mPresenter.setView(this);
        mPresenter.start(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the resume right after creation. Later resumes report a repeat render with
        // isFirstTime false.
        if (!firstTimeOpen) {
            sendRenderBarcodeToAnalytics(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the fragment has left the screen, so the next onResume counts as a repeat
        // view.
        firstTimeOpen = false;
    }

    private void setupPresenter() {
        final Bundle args = getArguments();
        if (args != null) {
            // The key must match the one the caller used when putting the ticket into the bundle.
            // A missing key yields a null ticket passed into the model.
            final TmxEventTicketsResponseBody.EventTicket eventTicket = (TmxEventTicketsResponseBody.EventTicket)
                    args.getSerializable("ticket_info_object_key");
            // The flag is read once at creation, so a later config change does not reach this
            // model.
            final boolean isBarcodeV2Enabled = ConfigManager.getInstance(getContext()).mBarcodeV2Enabled;
            final TmxTicketBarcodeModel model = new TmxTicketBarcodeModel(eventTicket, isBarcodeV2Enabled);
            mPresenter = new TmxTicketBarcodePresenter(model);
        }
    }

    @Override
    public void updateTickets(TmxEventTicketsResponseBody.EventTicket eventTicket) {
        // Delegates straight to the presenter, which holds the ticket state.
        mPresenter.updateTickets(eventTicket);
    }

    @Override
    public void displaySaveToPhoneButton(final boolean isVisible) {
        // getView() is null before onCreateView and after onDestroyView, so the call is ignored
        // outside that window.
        if (getView() == null) {
            return;
        }
        final Button btnSaveToPhone = getView().findViewById(R.id.presence_sdk_btn_save_to_android_pay);
        btnSaveToPhone.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // The listener is attached only when showing the button. Hiding it uses GONE, which also
        // stops clicks without removing the listener.
        if (isVisible) {
            btnSaveToPhone.setOnClickListener(saveToAndroidPayListener);
        }
    }

    @Override
    public void displayTicketHeading(final String headingText) {
        // TextUtils.isEmpty treats both null and "" as empty, so either hides the heading.
        if (!TextUtils.isEmpty(headingText)) {
            mTvVipText.setText(headingText);
            mTvVipText.setVisibility(View.VISIBLE);
        } else {
            mTvVipText.setVisibility(View.GONE);
        }
    }

    @Override
    public void displayGeneralTicketInfo(final String gate, final String secInfo, final String rowInfo,
                                         final String seatInfo) {
        if (getContext() != null) {
            // The gate text is overwritten only when non-empty, so the layout's default entry text
            // stays otherwise. Section, row and seat are always overwritten.
            if (gate != null && !gate.isEmpty()) {
                mTvEntry.setText(gate);
            }
            mTvSection.setText(secInfo);
            mTvRow.setText(rowInfo);
            mTvSeat.setText(seatInfo);
        }
    }

    @Override
    public void displaySecuredEntryView(final String token) {
        if (getContext() != null && getView() != null) {
            // The frame is passed as parent only so the inflated root gets its layout params. It
            // is added explicitly, and each call appends another child without removing earlier
            // ones.
            final FrameLayout frameLayout = getView().findViewById(R.id.presence_sdk_fl_barcode_wrapper);
            final View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.presence_sdk_view_secure_entry, (ViewGroup) frameLayout, false);
            final SecureEntryView secureEntryView = view.findViewById(R.id.presence_sdk_secure_entry_view);
            // The same screenshot subtitle string serves as both the accessibility description and
            // the PDF417 subtitle.
            secureEntryView.setContentDescription(getString(R.string.presence_sdk_screenshot_subtitle_text));
            secureEntryView.setPdf417Subtitle(getString(R.string.presence_sdk_screenshot_subtitle_text));
            frameLayout.addView(view);
            // The token is set after the view is added to the frame.
            secureEntryView.setToken(token);
        }
    }

    @Override
    public void displayDeliverableTicket(
            final String deliveryServiceType,
            final boolean isNFCSegmentType) {
        // A null type returns silently, whereas a missing context below is logged.
        if (deliveryServiceType == null) {
            return;
        }

        if (getContext() != null && getView() != null) {
            final FrameLayout frameLayout = getView().findViewById(R.id.presence_sdk_fl_barcode_wrapper);
            final View ticketDeliveryWrapper = LayoutInflater.from(getContext())
                    .inflate(R.layout.presence_sdk_view_barcode_delivery_option, (ViewGroup) frameLayout,
                            false);

            final AppCompatTextView mTvDeliveryTypeName = ticketDeliveryWrapper
                    .findViewById(R.id.presence_sdk_tv_non_mobile_delivery_name);
            final AppCompatTextView mTvDeliveryTypeDescription = ticketDeliveryWrapper
                    .findViewById(R.id.presence_sdk_tv_non_mobile_delivery_description);
            final AppCompatImageView mIvNonMobileDeliveryType = ticketDeliveryWrapper
                    .findViewById(R.id.presence_sdk_iv_non_mobile_delivery);

            // Matching ignores case, so "creditcard" and "CreditCard" both hit this branch. Any
            // other type, such as "EMAIL", still adds the wrapper with the layout's default texts
            // and image. The tag records which drawable id was set, since an ImageView does not
            // expose its resource id.
            if ("CREDITCARD".equalsIgnoreCase(deliveryServiceType)) {
                mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_credit_card);
                mTvDeliveryTypeDescription.setText(R.string.presence_sdk_delivery_type_description_credit_card);
                mIvNonMobileDeliveryType.setImageResource(R.drawable.presence_sdk_credit_card_delivery_page);
                mIvNonMobileDeliveryType.setTag(R.drawable.presence_sdk_credit_card_delivery_page);
            } else if ("BOXOFFICE".equalsIgnoreCase(deliveryServiceType)) {
                mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_pickup_info);
                mTvDeliveryTypeDescription.setText(R.string.presence_sdk_delivery_type_description_pickup_info);
                mIvNonMobileDeliveryType.setImageResource(R.drawable.presence_sdk_pickup_info_delivery_page);
                mIvNonMobileDeliveryType.setTag(R.drawable.presence_sdk_pickup_info_delivery_page);
            } else if ("PRINTER".equalsIgnoreCase(deliveryServiceType)) {
                mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_print_at_home);
                mTvDeliveryTypeDescription.setText(R.string.presence_sdk_delivery_type_description_print_at_home);
                mIvNonMobileDeliveryType.setImageResource(R.drawable.presence_sdk_print_at_home_delivery_page);
                mIvNonMobileDeliveryType.setTag(R.drawable.presence_sdk_print_at_home_delivery_page);
            } else if ("MAIL".equalsIgnoreCase(deliveryServiceType)) {
                mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_mail);
                mTvDeliveryTypeDescription.setText(R.string.presence_sdk_delivery_type_description_mail);
                mIvNonMobileDeliveryType.setImageResource(R.drawable.presence_sdk_sent_by_mail_icon);
                mIvNonMobileDeliveryType.setTag(R.drawable.presence_sdk_sent_by_mail_icon);
            }
            frameLayout.addView(ticketDeliveryWrapper);
        } else {
            Log.e(TAG, "Null context.");
        }
    }

    @Override
    public void displaySuperBowlTicket(String section, String row, String seat,
                                       TmxEventTicketsResponseBody.Delivery delivery) {
        // Disable old layout on super bowl ticket
        mGeneralInfoWrapper.setVisibility(View.GONE);
        // The general info block above is hidden before this check, so it disappears even when no
        // replacement layout gets added.
        if (getContext() != null && getView() != null) {
            final FrameLayout frameLayout = getView().findViewById(R.id.presence_sdk_fl_barcode_wrapper);
            final View viewSuperbowlTicket = LayoutInflater.from(getContext())
                    .inflate(R.layout.presence_sdk_view_superbowl_ticket, (ViewGroup) frameLayout, false);
            final AppCompatTextView tvLocationSection = viewSuperbowlTicket
                    .findViewById(R.id.presence_sdk_desc_right_bar_section);
            final AppCompatTextView tvLocationRow = viewSuperbowlTicket
                    .findViewById(R.id.presence_sdk_desc_center_bar_row);
            final AppCompatTextView tvLocationSeat = viewSuperbowlTicket
                    .findViewById(R.id.presence_sdk_desc_left_bar_seat);

            tvLocationSection.setText(section);
            tvLocationRow.setText(row);
            tvLocationSeat.setText(seat);

            final AppCompatTextView tvLocationTitle = viewSuperbowlTicket
                    .findViewById(R.id.presence_sdk_ticket_view_superbowl_location_label);
            final AppCompatTextView tvLocationText = viewSuperbowlTicket
                    .findViewById(R.id.presence_sdk_ticket_view_superbowl_location);
            // Without delivery info the location label and text keep their layout defaults. Empty
            // descriptions are shown as "".
            if (delivery != null) {
                tvLocationTitle.setText(!TextUtils.isEmpty(delivery.descriptionLine1) ? delivery.descriptionLine1 : "");
                tvLocationText.setText(!TextUtils.isEmpty(delivery.descriptionLine2) ? delivery.descriptionLine2 : "");
            }
            frameLayout.addView(viewSuperbowlTicket);
        } else {
            Log.e(TAG, "Null context.");
        }
    }

    @Override
    public void showProgress(final boolean isLoading) {
        // The bar is null until onCreateView, so progress updates before then are dropped.
        if (mProgressBar == null) {
            return;
        }
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayAndroidPay(final String url, final String eventId) {
        if (getContext() == null) {
            return;
        }

        // Opens the URL in whichever app handles ACTION_VIEW. If none does, startActivity throws
        // ActivityNotFoundException, and the wallet tracking below is not reached.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);

        final AnalyticsApi analyticsFacade = TmxProxyAnalyticsApi.getInstance(getContext());
        // The wallet event is recorded only after the launch call returns.
        analyticsFacade.trackWallet(eventId);
    }

    @Override
    public void showNoInternetDialog() {
        if (getActivity() != null) {
            // Needs an Activity for the dialog window, and shows nothing when detached. The
            // neutral button only dismisses the dialog.
            new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                    .setMessage(R.string.presence_sdk_tmx_error_view_offline_error_single_line)
                    .setNeutralButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void disableScreenCapture() {
        // FLAG_SECURE is applied only in non-debuggable builds. It blocks screenshots and display
        // on non-secure screens for the whole activity window, not just this fragment.
        if (!CommonUtils.isDebuggable(getContext())) {
            final Window win = getActivity() != null ? getActivity().getWindow() : null;

            if (win != null) {
                win.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    @Override
    public void displayCustomerReferenceNumber(String referenceNumber) {
        // The reference-number text view is hidden by default and made visible only when a number
        // is provided.
        mTvCustomerNumber.setVisibility(View.VISIBLE);
        mTvCustomerNumber.setText(referenceNumber);
    }

    @Override
    public void displayCustomerName(String customerName) {
        mLayoutSeatData.setVisibility(View.VISIBLE);
        // The label comes from formatting the placeholder string with the ticket-holder text.
        // Padding is the text margin on the left, the seat value height on top and bottom, and
        // zero on the right.
        final View seatDataView = composeSeatDataView(String.format(getResources().getString(R.string.presence_sdk_seat_label_placeholder),
                getResources().getString(R.string.presence_sdk_seat_ticket_holder)),
                customerName);
        seatDataView.setPadding(getResources().getDimensionPixelSize(R.dimen.presence_sdk_text_margin),
                getResources().getDimensionPixelSize(R.dimen.presence_sdk_seat_value_height),
                0,
                getResources().getDimensionPixelSize(R.dimen.presence_sdk_seat_value_height));

        // The customer-name row is appended to mLayoutSeatData.
        mLayoutSeatData.addView(seatDataView);
    }

    @Override
    public void displaySeatRestrictions(List<TMXSeatData.SeatRestriction> seatData) {
        mLayoutSeatData.setVisibility(View.VISIBLE);
        // Each restriction becomes one appended row, in list order, with its label upper-cased in
        // the default locale. An empty list still makes the container visible but adds nothing.
        for (TMXSeatData.SeatRestriction seatInfo : seatData) {
            final View seatDataView = composeSeatDataView(String.format(getResources().getString(R.string.presence_sdk_seat_label_placeholder),
                    seatInfo.getLabel().toUpperCase()),
                    seatInfo.getValue());

            mLayoutSeatData.addView(seatDataView);
        }
    }

    private View composeSeatDataView(String label, String value) {
        // Inflated with a null parent, so the root's layout_ attributes are not applied. The
        // caller adds the view to mLayoutSeatData with default params.
        final View seatView = getLayoutInflater().inflate(R.layout.presence_sdk_view_barcode_seat_data, null);

        final TextView tvLabel = seatView.findViewById(R.id.presence_sdk_seat_data_label);
        tvLabel.setText(label);
        final TextView tvValue = seatView.findViewById(R.id.presence_sdk_seat_data_value);
        tvValue.setText(value);

        return seatView;
    }

    private void sendRenderBarcodeToAnalytics(boolean isFirstTime) {
        // requireContext throws IllegalStateException when detached. It is only reached from
        // onCreate and onResume, where the fragment is attached.
        TmxProxyAnalyticsApi.getInstance(requireContext())
                .renderBarcode(isFirstTime, mPresenter.getTicketId(), mPresenter.getEventId());
    }


    private View.OnClickListener saveToAndroidPayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Connectivity is checked again at click time, since the value passed to start may be
            // stale.
            if (!TmxNetworkUtil.isDeviceConnected(getActivity())) {
                showNoInternetDialog();
            } else {
                // Only reached while the device is online.
                mPresenter.saveToAndroidPayClicked();
            }
        }
    };


    /**
     * Log tag used by the null-context error paths.
     */
    static final String TAG = "TmxTicketBarcodeView";
}
