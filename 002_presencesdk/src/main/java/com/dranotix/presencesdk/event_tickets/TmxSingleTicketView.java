/*
 * Renders a single ticket card as a Fragment and serves as the View half of a presenter contract.
 * onCreate builds a TmxSingleTicketModel from the arguments bundle, the files directory and a
 * Volley request queue, then hands it to a TmxSingleTicketPresenter. onViewCreated starts that
 * presenter, which calls back into the display and setup methods here; most of those methods swap
 * one state layout into m_flTicketState and wire its buttons to a single shared click listener
 * that forwards taps to the presenter. onViewCreated also registers a local loading-state receiver
 * and a connectivity receiver, and onDestroyView unregisters them. Text widgets are collected in
 * one list so the SDK typeface can be re-applied after each layout change, and resale, transfer
 * and details screens are opened as dialogs or activities with bundles built from the ticket.
 */
package com.dranotix.presencesdk.event_tickets;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants.EntryType;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.TmxCancelResaleListener;
import com.dranotix.presencesdk.resale.TmxCancelResaleView;
import com.dranotix.presencesdk.resale.TmxInitiateResaleListener;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.transfer.TmxCancelTransferListener;
import com.dranotix.presencesdk.transfer.TmxCancelTransferView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TmxSingleTicketView extends Fragment implements TmxSingleTicketContract.View, CountdownTimerView.CountDownExpiredListener {

    private static final String TAG = TmxSingleTicketView.class.getSimpleName();

    /**
     * Header and seat-bar views are bound once in onCreateView and are null before it. The
     * presenter's first callbacks come from start() in onViewCreated, which runs after these
     * lookups, so the views exist when they are written.
     */
    private AppCompatTextView m_tvTicketType;
    private AppCompatTextView m_tvSectionTitle;
    private AppCompatTextView m_tvRowTitle;
    private AppCompatTextView m_tvSeatTitle;
    private AppCompatTextView m_tvSection;
    private AppCompatTextView m_tvRow;
    private AppCompatTextView m_tvSeat;
    private AppCompatTextView m_tvEventName;
    private AppCompatTextView m_tvEventDescription;
    private AppCompatImageButton m_ibThirdPartyTicketInfo;
    private AppCompatImageView m_ivTicketmasterVerifiedLogo;
    /**
     * Container of the event image area. displayBrandingImage colours its background and looks up
     * the overlay and sponsor image inside it, and skips the host-branding branch while it is
     * null.
     */
    private ViewGroup rl_imageLayout;

    /**
     * Holds exactly one state layout at a time, such as available, pending transfer, posted,
     * resold, voided or third-party. Each setup method inflates with attachToRoot false, calls
     * removeAllViews and then adds the new child. The button-state setters and
     * showDownloadingProgress look their views up through getView(), so they act on whichever
     * state layout is current.
     */
    private FrameLayout m_flTicketState;
    /**
     * Shown by displayOverlayForState together with m_ivTicketStateImage. It stays in its
     * layout-defined visibility until a state with an icon arrives.
     */
    private FrameLayout m_flTicketStateOverlay;
    private AppCompatImageView m_ivTicketStateImage;
    private AppCompatImageView m_ivEventImage;
    private FrameLayout m_flBottomView;
    private LinearLayout m_rlSeatInfo;
    /**
     * Every text widget that should use the SDK typeface. Setup methods append to this list and
     * call TypeFaceUtil.setTypeFace on the whole list. Entries are only ever added, so views from
     * state layouts that were later replaced stay in the list and are styled again on each call.
     */
    private List<View> widgetsWithText = new ArrayList<>();

    /**
     * Created in onCreate and used by the click listener, both broadcast receivers, the countdown
     * callback and onResume. All ticket state decisions live behind this reference.
     */
    private TmxSingleTicketContract.Presenter mPresenter;
    /**
     * Parses server timestamps written as date, literal T, time and a literal Z. Because the Z is
     * quoted, the parser treats it as plain text and not as a zone, which is why the static block
     * below fixes the zone. The instance is static, so every page of the pager shares it.
     */
    @SuppressLint("SimpleDateFormat")

    static final DateFormat ORIGINAL_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        // Without this line, the quoted Z would leave times interpreted in the device's default
        // zone. Setting UTC makes the parsed Date the real instant, and dateFormat then renders it
        // in local time.
        ORIGINAL_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Output format for transfer, posting and sale dates, taken from a string resource with the
     * default locale. It is built in onCreate because getString needs an attached context.
     */
    private DateFormat dateFormat;

    /**
     * Set through setAvailableTicket by the presenter. It makes onResume ask for a fresh load of
     * the ticket.
     */
    private boolean isAvailableTicket = false;

    /**
     * The hosting activity, cast in onAttach. It stays null when the host does not implement
     * AndroidPayCallback, so showUrl and the tutorial button check it before use.
     */
    private AndroidPayCallback s2ApCallback;

    /**
     * Chooses the screen displayTicketInfo opens: true opens the third-party ticket info activity,
     * false opens the seat range activity. displayInfoIcon overwrites it, and checkIfSeatRangeFits
     * passes false when the seat text is cut off.
     */
    private boolean showThirdPartyInfo = true;
    /**
     * The entry method shown on this card. It is set by setupAvailableTicket,
     * setupAvailableTicketForDeliveryType and displayThirdPartyTicketPDF, and reported to
     * analytics in displayBarcodedTicket. It stays null if none of those ran.
     */
    private AnalyticsConstants.EntryType entryType;

    /**
     * onCreate expects the bundle to carry "ticket_info_object_key" (a serialized EventTicket),
     * "page_position" and "is_loading". A null args leaves the fragment with no arguments bundle.
     */
    public static TmxSingleTicketView newInstance(Bundle args) {
        TmxSingleTicketView fragment = new TmxSingleTicketView();
        if (args != null)
            fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than in a field initializer because resources are only reachable once
        // the fragment is attached.
        dateFormat = new SimpleDateFormat(getString(R.string.presence_sdk_date_format_transfer), Locale.getDefault());

        Bundle args = getArguments();
        // The ticket is the serialized EventTicket placed by the caller. It is handed to the model
        // as is, and a missing key yields null.
        TmxEventTicketsResponseBody.EventTicket ticketInfo = (TmxEventTicketsResponseBody.EventTicket) args.getSerializable("ticket_info_object_key");
        // getInt returns 0 when "page_position" is absent, so a page created without a position
        // behaves as the first page.
        int position = args.getInt("page_position");
        boolean isTicketsLoading = args.getBoolean("is_loading");

        // The files directory is passed to the model. displayIntentChooser later builds its PDF
        // content URI from the same directory, so downloaded files and the viewer intent agree on
        // location.
        File internalDir = getContext().getFilesDir();
        RequestQueue requestQueue = TmxNetworkUtil.initializeRequestQueue(getContext());

        TmxSingleTicketModel model = new TmxSingleTicketModel(internalDir, requestQueue, position, isTicketsLoading, ticketInfo);
        // The presenter receives this view before any widget exists. Its start() is deferred to
        // onViewCreated, so nothing here may trigger a UI callback.
        mPresenter = new TmxSingleTicketPresenter(this, model);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is optional as a callback. A failed cast only logs, and s2ApCallback
        // stays null, so save-to-phone and the NFC tutorial silently do nothing.
        try {
            s2ApCallback = (AndroidPayCallback) context;
        } catch (ClassCastException ex) {
            Log.d(TAG, "Parent has not implemented AndroidPayCallback");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.presence_sdk_fragment_ticket, container, false);
        // The root view is tagged with the model's page position, which lets code that only holds
        // the root view recover which page it is.
        view.setTag(mPresenter.getPosition());

        // Each field is bound to a fixed id in presence_sdk_fragment_ticket. Note the pairing: the
        // section value uses the right-bar id and the seat value uses the left-bar id.
        m_ivEventImage = view.findViewById(R.id.presence_sdk_iv_event_image);
        m_tvTicketType = (AppCompatTextView) view.findViewById(R.id.presence_sdk_tv_gate);
        m_tvSectionTitle = (AppCompatTextView) view.findViewById(R.id.presence_sdk_title_left_bar);
        m_tvSection = (AppCompatTextView) view.findViewById(R.id.presence_sdk_desc_right_bar_section);
        m_tvRowTitle = (AppCompatTextView) view.findViewById(R.id.presence_sdk_title_center_bar);
        m_tvRow = (AppCompatTextView) view.findViewById(R.id.presence_sdk_desc_center_bar_row);
        m_tvSeatTitle = (AppCompatTextView) view.findViewById(R.id.presence_sdk_title_right_bar);
        m_tvSeat = (AppCompatTextView) view.findViewById(R.id.presence_sdk_desc_left_bar_seat);
        m_ibThirdPartyTicketInfo = (AppCompatImageButton) view.findViewById(R.id.presence_sdk_ib_info_icon);
        m_ivTicketmasterVerifiedLogo = view.findViewById(R.id.presence_sdk_iv_ticketmaster_verified_logo);
        m_tvEventName = (AppCompatTextView) view.findViewById(R.id.presence_sdk_view_title_bar);
        m_tvEventDescription = (AppCompatTextView) view.findViewById(R.id.presence_sdk_view_description_bar);
        m_flTicketStateOverlay = view.findViewById(R.id.presence_sdk_fl_ticket_state_overlay);
        m_flTicketState = view.findViewById(R.id.presence_sdk_fl_ticket_state);
        m_ivTicketStateImage = view.findViewById(R.id.presence_sdk_iv_ticket_state);

        m_flBottomView = view.findViewById(R.id.presence_sdk_view_bottom_small);
        m_rlSeatInfo = view.findViewById(R.id.presence_sdk_rl_seat_info);
        rl_imageLayout = view.findViewById(R.id.presence_sdk_rl_image_placeholder);

        // Only the header and seat-bar texts are registered at creation. State layouts add their
        // own texts when they are inflated.
        widgetsWithText.add(m_tvSectionTitle);
        widgetsWithText.add(m_tvSection);
        widgetsWithText.add(m_tvRowTitle);
        widgetsWithText.add(m_tvRow);
        widgetsWithText.add(m_tvSeatTitle);
        widgetsWithText.add(m_tvSeat);
        widgetsWithText.add(m_tvTicketType);
        widgetsWithText.add(m_tvEventName);
        widgetsWithText.add(m_tvEventDescription);

        TypeFaceUtil.setTypeFace(widgetsWithText);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Both receivers are registered in onViewCreated and released here, so each registration
        // has exactly one unregister per view lifetime. The loading receiver goes through
        // LocalBroadcastManager and the connectivity one through the activity, and each must be
        // unregistered with the same object it was registered with.
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onLoadingChangedListener);
        getActivity().unregisterReceiver(connectionChangeReceiver);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The initial render is triggered before the receivers are attached, so a loading or
        // connectivity broadcast cannot reach the presenter before its first state has been drawn.
        mPresenter.start();
        // Other SDK screens send "is_loading_action" as a local in-process broadcast.
        // onLoadingChangedListener reads its "is_loading" extra.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onLoadingChangedListener,
                new IntentFilter("is_loading_action"));
        // CONNECTIVITY_ACTION is a system broadcast, so it is registered on the activity rather
        // than through LocalBroadcastManager.
        getActivity().registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the presenter has flagged the ticket as available, every return to the foreground
        // asks it to rebuild the available state instead of keeping the layout from before the
        // pause.
        if (isAvailableTicket && mPresenter != null) {
            mPresenter.loadAvailableTicket();
        }
        // Cancel-transfer, cancel-posting and edit-posting are enabled only while the device is
        // online. Each setter does nothing when the view is gone or the current state layout has
        // no such button, so calling all three here is harmless in any state.
        setCancelTransferButtonState(TmxNetworkUtil.isDeviceConnected(getContext()));
        setCancelPostingButtonState(TmxNetworkUtil.isDeviceConnected(getContext()));
        setEditPostingButtonState(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    // Countdown expired listener
    @Override
    public void onCountDownExpired() {
        // Called by the CountdownTimerView from setupAvailableTicketWithTimer when its duration
        // runs out. Reloading lets the presenter replace the timer layout with the available
        // ticket.
        mPresenter.loadAvailableTicket();
    }

    /**
     * Applies the theme's text colour to the header and seat-bar labels. The verified logo and
     * info icon are tinted with a MULTIPLY filter, so their dark pixels stay dark and light pixels
     * take the theme colour. applyBranding calls it only on branded paths, not when it falls back
     * to the default colour.
     */
    private void setBrandingColors(){
        int themeTextColor = PresenceSdkThemeUtil.getTheme(getContext()).getColor();
        this.m_tvTicketType.setTextColor(themeTextColor);
        this.m_tvSectionTitle.setTextColor(themeTextColor);
        this.m_tvRowTitle.setTextColor(themeTextColor);
        this.m_tvSeatTitle.setTextColor(themeTextColor);
        this.m_tvSection.setTextColor(themeTextColor);
        this.m_tvRow.setTextColor(themeTextColor);
        this.m_tvSeat.setTextColor(themeTextColor);
        this.m_ivTicketmasterVerifiedLogo.setColorFilter(themeTextColor, PorterDuff.Mode.MULTIPLY);
        this.m_ibThirdPartyTicketInfo.setColorFilter(themeTextColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The header label and bottom bar get a darker shade made by compositing the overlay colour
     * over baseColor, and the seat row gets baseColor itself. For example, if the overlay colour
     * were 50% black and baseColor 0xFF2060A0, each channel would be roughly halved, giving about
     * 0xFF103050 for the top and bottom.
     */
    private void changeHeaderAndFooterColor(int baseColor) {
        GradientDrawable topBackground = (GradientDrawable) getResources().getDrawable(R.drawable.presence_sdk_bg_ticket_top);
        GradientDrawable bottomBackground = (GradientDrawable) getResources().getDrawable(R.drawable.presence_sdk_bg_ticket_bottom);
        int darkColor = ColorUtils.compositeColors(ContextCompat.getColor(getActivity(), R.color.presence_sdk_ticket_overlay), baseColor);
        topBackground.setColor(darkColor);
        bottomBackground.setColor(darkColor);
        this.m_tvTicketType.setBackground(topBackground);
        this.m_rlSeatInfo.setBackgroundColor(baseColor);
        this.m_flBottomView.setBackground(bottomBackground);
    }

    /**
     * Host branding wins when it has a header image. In that case the area is filled with
     * backgroundColor, the darkening overlay and verified logo are hidden, and the optional
     * sponsor image is shown. Otherwise the plain event image link is loaded. With neither, no
     * image is requested and the layout's default stays.
     */
    private void displayBrandingImage(TmxEventTicketsResponseBody.HostBranding hostBranding, String imageLink, int backgroundColor) {
        if (hostBranding != null && !TextUtils.isEmpty(hostBranding.headerImage) && rl_imageLayout != null) {
            rl_imageLayout.setBackgroundColor(backgroundColor);
            View m_vOverlay = rl_imageLayout.findViewById(R.id.presence_sdk_overlay_view);
            if (m_vOverlay != null) {
                m_vOverlay.setVisibility(View.GONE);
            }

            if (m_ivEventImage != null) {
                ViewGroup.LayoutParams layoutParams = m_ivEventImage.getLayoutParams();
                // The branding header is shown at its own height, so its layout height becomes
                // WRAP_CONTENT and Picasso loads without fit(). The event image branch uses fit(),
                // which sizes the bitmap to the view's fixed bounds.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                m_ivEventImage.setLayoutParams(layoutParams);
                Picasso.with(getContext())
                        .load(hostBranding.headerImage)
                        .error(R.drawable.presence_sdk_placeholder_event_image)
                        .into(m_ivEventImage);
            }
            // Hidden here because a host-branded header replaces the default logo area.
            // displayVerifiedLogo may change this again if the presenter calls it later.
            m_ivTicketmasterVerifiedLogo.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(hostBranding.sponsorImage)) {
                ImageView m_ivSponsorImage = rl_imageLayout.findViewById(R.id.presence_sdk_iv_sponsor_image);
                m_ivSponsorImage.setVisibility(View.VISIBLE);
                Picasso.with(getContext())
                        .load(hostBranding.sponsorImage)
                        .into(m_ivSponsorImage);
            }
        } else if (imageLink != null && m_ivEventImage != null) {
            Picasso.with(getContext())
                    .load(imageLink)
                    .error(R.drawable.presence_sdk_placeholder_event_image)
                    .fit()
                    .into(m_ivEventImage);
        }
    }

    @Override
    public void applyBranding(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        if (ticketInfo == null) {
            return;
        }
        // Starts as the SDK branding colour and is replaced by the VIP colour or the default
        // colour in the branches below. Whatever value it holds at the end is the one
        // displayBrandingImage receives.
        int brandingImageColor = PresenceSdkBrandingColor.getBrandingColor(getContext());

        int defaultColor = ContextCompat.getColor(getActivity(), R.color.presence_sdk_ticket_top_default_color);
        if (("AVAILABLE".equalsIgnoreCase(ticketInfo.mPostingStatus) || "NOT AVAILABLE".equalsIgnoreCase(ticketInfo.mPostingStatus))
                && ("AVAILABLE".equalsIgnoreCase(ticketInfo.mTransferStatus) || "NOT AVAILABLE".equalsIgnoreCase(ticketInfo.mTransferStatus))) {
            // getVipColor returns -1 when the ticket has no VIP colour, so any other value becomes
            // the header colour. setBrandingColors is not applied on this path, so the labels keep
            // their layout colours.
            if (ticketInfo.getVipColor() != -1) {
                brandingImageColor = ticketInfo.getVipColor();
                changeHeaderAndFooterColor(brandingImageColor);
            } else {
                // Third-party resale tickets are branded only once their order is "COMPLETED". Any
                // other order status falls back to the default colour. For example, a resale
                // ticket in "CONFIRMED" gets the default colour here and again in the block below.
                if (ticketInfo.mThirdPartyResale) {
                    if ("COMPLETED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
                        changeHeaderAndFooterColor(brandingImageColor);
                        setBrandingColors();
                    } else {
                        brandingImageColor = defaultColor;
                        changeHeaderAndFooterColor(brandingImageColor);
                    }
                } else {
                    // Example: posting "available", transfer "NOT AVAILABLE", VIP colour -1, not a
                    // resale ticket. The header and footer take the branding colour and the labels
                    // take the theme text colour.
                    changeHeaderAndFooterColor(brandingImageColor);
                    setBrandingColors();
                }
            }
        } else {
            brandingImageColor = defaultColor;
            changeHeaderAndFooterColor(brandingImageColor);
        }
        // A resale ticket that is not voided shows a seat count in the header. The plural form is
        // chosen by mThirdPartySeatQty, which is also the formatted number: in English, 1 selects
        // the "one" form and 3 the "other" form.
        if (ticketInfo.mThirdPartyResale && !ticketInfo.isVoidedOrder) {
            m_tvTicketType.setText(getResources().getQuantityString(R.plurals.presence_sdk_third_part_ticket_count,
                    ticketInfo.mThirdPartySeatQty,
                    ticketInfo.mThirdPartySeatQty));
            // This runs after the colour decision above, so a "CONFIRMED" resale order ends with
            // the default colour even if an earlier branch had chosen another one.
            if (ticketInfo.mOrderStatus != null && ticketInfo.mOrderStatus.equalsIgnoreCase("CONFIRMED")) {
                brandingImageColor = defaultColor;
                changeHeaderAndFooterColor(brandingImageColor);
            }
        } else {
            String vipText = ticketInfo.getVipText();
            // The VIP label is used only for a plain ticket that has VIP text. Otherwise a
            // non-empty ticket type is formatted into the header, and with neither the header
            // keeps its previous text.
            if (!TextUtils.isEmpty(vipText)
                    && ("AVAILABLE".equalsIgnoreCase(ticketInfo.mPostingStatus) || "NOT AVAILABLE".equalsIgnoreCase(ticketInfo.mPostingStatus))
                    && ("AVAILABLE".equalsIgnoreCase(ticketInfo.mTransferStatus) || "NOT AVAILABLE".equalsIgnoreCase(ticketInfo.mTransferStatus))) {
                m_tvTicketType.setText(vipText);
            } else if (!TextUtils.isEmpty(ticketInfo.mTicketType)) {
                m_tvTicketType.setText(getString(R.string.presence_sdk_ticket_type, ticketInfo.mTicketType));
            }
        }
        displayBrandingImage(ticketInfo.mHostBranding, ticketInfo.mEventImageLink, brandingImageColor);
    }

    @Override
    public void displayEventNameAndDescription(String eventName, String description) {
        m_tvEventName.setText(eventName);
        m_tvEventDescription.setText(description);
    }

    @Override
    public void displaySectionAndRow(String sectionInfo, String rowInfo) {
        m_tvSection.setText(sectionInfo);
        m_tvRow.setText(rowInfo);
    }

    @Override
    public void displaySeatInfo(String seatInfo) {
        m_tvSeat.setText(seatInfo);
        // The full seat string is kept as the tag as well as the text, so it stays readable
        // through the tag even after checkIfSeatRangeFits hides the view or the text is
        // ellipsized.
        m_tvSeat.setTag(seatInfo);
    }

    @Override
    public void checkIfSeatRangeFits() {
        final ViewTreeObserver observer = m_tvSeat.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout l = m_tvSeat.getLayout();
                if (l != null) {
                    int lines = l.getEllipsisCount(0);
                    if (lines > 0) {
                        // The text doesn't fit
                        displayInfoIcon(false);
                    }
                }
                observer.removeOnGlobalLayoutListener(this);
            }
        });

    }

    @Override
    public void displayInfoIcon(boolean isThirdPartyInfo) {
        // The flag decides whether a later tap on the icon opens third-party info (true) or the
        // full seat range (false). The seat text is hidden so the icon takes its place in the seat
        // bar.
        this.showThirdPartyInfo = isThirdPartyInfo;

        m_tvSeat.setVisibility(View.GONE);
        m_ibThirdPartyTicketInfo.setVisibility(View.VISIBLE);
        m_ibThirdPartyTicketInfo.setOnClickListener(AllButtonListener);
    }

    @Override
    public void displayThirdPartyTicketPDF() {
        // Shows the third-party PDF state. The download control triggers downloadThirdPartyTicket,
        // and its progress bar is tinted with the branding colour for use by
        // showDownloadingProgress. The entry type is recorded as PDF for analytics.
        View thirdPartyTicketView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_pdf, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(thirdPartyTicketView);

        RelativeLayout btnComboDeliveryType = thirdPartyTicketView.findViewById(R.id.presence_sdk_btn_download_pdf);
        btnComboDeliveryType.setOnClickListener(AllButtonListener);

        final AppCompatButton btnTicketDetails = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(AllButtonListener);

        final ProgressBar m_pbDownloadingPdf = thirdPartyTicketView.findViewById(R.id.presence_sdk_pb_downloading_pdf);
        m_pbDownloadingPdf.getIndeterminateDrawable()
                .setColorFilter(PresenceSdkBrandingColor.getBrandingColor(getContext()),
                        PorterDuff.Mode.MULTIPLY);

        entryType = EntryType.PDF;
    }

    @Override
    public void displayThirdPartyTicketInProgress() {
        // Third-party order still in progress: only the details button is interactive.
        View thirdPartyTicketView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_in_progress, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(thirdPartyTicketView);

        final AppCompatButton btnTicketDetails = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(AllButtonListener);
    }

    @Override
    public void displayThirdPartyTicketReadyBy(int thirdPartySeatQty, String month, String day) {
        View thirdPartyTicketView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_ready_by, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(thirdPartyTicketView);

        final AppCompatButton btnTicketDetails = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(AllButtonListener);

        if (!TextUtils.isEmpty(month) && !TextUtils.isEmpty(day)) {
            AppCompatTextView tv_ConfirmedStateTitle = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_confirmed_state_message);
            tv_ConfirmedStateTitle.setText(getResources().getQuantityString(R.plurals.presence_sdk_third_party_confirmed_title,
                    thirdPartySeatQty,
                    thirdPartySeatQty));
            AppCompatTextView tvMonth = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_month);
            tvMonth.setText(month);
            AppCompatTextView tvDay = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_day);
            tvDay.setText(day);
            widgetsWithText.add(tv_ConfirmedStateTitle);
            widgetsWithText.add(tvMonth);
            widgetsWithText.add(tvDay);
            TypeFaceUtil.setTypeFace(widgetsWithText);
        } else {
            RelativeLayout relativeLayout = thirdPartyTicketView.findViewById(R.id.presence_sdk_rlCalendar);
            relativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupThirdPartyNotificationTicket(final TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        View thirdPartyTicketView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_notification, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(thirdPartyTicketView);

        AppCompatButton btnTicketDetails = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(AllButtonListener);

        // Get the strings
        final String ticket_notification_link =
                getString(R.string.presence_sdk_third_party_ticket_notification_state_message_second_part);
        String ticket_notification_message =
                getString(R.string.presence_sdk_third_party_ticket_notification_state_message_first_part, ticket_notification_link);

        // Create the clickable link
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(ticket_notification_message);

        // Example: if the link text is 9 characters long and starts at index 40 of the message,
        // the span covers indices 40 to 49 (end exclusive).
        int indexStart = ticket_notification_message.indexOf(ticket_notification_link);
        int indexEnd = indexStart + ticket_notification_link.length();

        String ticketNotificationLink = "http://www.help-center.example/h/customer-service.html";
        // The span subclass changes drawing only to remove the underline. Its colour comes from
        // setLinkTextColor further down.
        URLSpan span = new URLSpan(ticketNotificationLink) {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
        spannableStringBuilder.setSpan(span, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        AppCompatTextView tvTicketNotificationStateMessage = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_broken_state_message);
        // Without LinkMovementMethod, taps on a URLSpan inside a TextView are not dispatched, so
        // the link would render but not open.
        tvTicketNotificationStateMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // Set the text with the clickable link
        tvTicketNotificationStateMessage.setText(spannableStringBuilder);
        // Set the color of the link
        tvTicketNotificationStateMessage.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.presence_sdk_tm_brand_blue));
        // Set the font
        widgetsWithText.add(tvTicketNotificationStateMessage);
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void setAvailableTicket() {
        // This method only records the flag. onResume uses it to request a reload.
        isAvailableTicket = true;
    }

    @Override
    public void setupUnavailableTicket(String entryGate) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_available, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(view);
        AppCompatTextView tvEntry = view.findViewById(R.id.presence_sdk_tv_entry_description);
        widgetsWithText.add(tvEntry);
        if (!TextUtils.isEmpty(entryGate)) {
            tvEntry.setText(getString(R.string.presence_sdk_entry_gate, entryGate));
        }
        AppCompatButton btnTicketDetails = view.findViewById(R.id.presence_sdk_view_caption_bar);
        widgetsWithText.add(btnTicketDetails);
        btnTicketDetails.setOnClickListener(AllButtonListener);
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void setupAvailableTicket(String entryGate, TmxEventTicketsResponseBody.Delivery delivery) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_available, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(view);
        AppCompatTextView tvEntry = view.findViewById(R.id.presence_sdk_tv_entry_description);
        widgetsWithText.add(tvEntry);
        if (!TextUtils.isEmpty(entryGate)) {
            tvEntry.setText(getString(R.string.presence_sdk_entry_gate, entryGate));
        }
        AppCompatButton btnTicketDetails = view.findViewById(R.id.presence_sdk_view_caption_bar);
        widgetsWithText.add(btnTicketDetails);
        btnTicketDetails.setOnClickListener(AllButtonListener);

        if (delivery != null && delivery.segmentType != null &&
                delivery.segmentType.equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.NFC.name())) {
            // A JWT of length 0 counts as absent. In that case NFC delivery shows only the barcode
            // button.
            if (PresenceEntry.shared.isNFCEnabled(getContext()) && delivery.androidWalletJwt != null && delivery.androidWalletJwt.length() != 0) {
                AppCompatButton btnSaveToAndroidPay = view.findViewById(R.id.presence_sdk_btn_save_to_android_pay);
                widgetsWithText.add(btnSaveToAndroidPay);
                btnSaveToAndroidPay.setVisibility(View.VISIBLE);
                btnSaveToAndroidPay.setOnClickListener(AllButtonListener);
                AppCompatImageView btnViewFtux = view.findViewById(R.id.presence_sdk_btn_view_ftux);
                widgetsWithText.add(btnViewFtux);
                btnViewFtux.setVisibility(View.VISIBLE);
                btnViewFtux.setOnClickListener(AllButtonListener);
                int brandingColor = PresenceSdkBrandingColor.getBrandingColor(getActivity());
                ColorStateList colorList = ColorStateList.valueOf(brandingColor);
                // The tutorial icon is tinted through ImageViewCompat so the branding colour
                // applies on every API level the support library covers.
                ImageViewCompat.setImageTintList(btnViewFtux, colorList);
            }
            Button viewBarcodeBtn = view.findViewById(R.id.presence_sdk_view_barcode_btn_borderless);
            widgetsWithText.add(viewBarcodeBtn);
            viewBarcodeBtn.setVisibility(View.VISIBLE);
            viewBarcodeBtn.setOnClickListener(AllButtonListener);
            // The details button receives the barcode button's LayoutParams object itself, so both
            // are sized and placed by the same parameters in each branch.
            btnTicketDetails.setLayoutParams(viewBarcodeBtn.getLayoutParams());
            entryType = EntryType.PRESENCE;
        } else if (delivery != null && (delivery.segmentType == null ||
                delivery.segmentType != null && delivery.segmentType.equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.BARCODE.name())) &&
                delivery.androidWalletJwt != null && delivery.androidWalletJwt.length() != 0) {
            AppCompatButton btnSaveToAndroidPay = view.findViewById(R.id.presence_sdk_btn_save_to_android_pay);
            widgetsWithText.add(btnSaveToAndroidPay);
            btnSaveToAndroidPay.setVisibility(View.VISIBLE);
            btnSaveToAndroidPay.setOnClickListener(AllButtonListener);
            Button viewBarcodeBtn = view.findViewById(R.id.presence_sdk_view_barcode_btn_borderless);
            widgetsWithText.add(viewBarcodeBtn);
            viewBarcodeBtn.setVisibility(View.VISIBLE);
            viewBarcodeBtn.setOnClickListener(AllButtonListener);
            btnTicketDetails.setLayoutParams(viewBarcodeBtn.getLayoutParams());
            entryType = EntryType.BARCODE;
        } else {
            Button viewBarcodeBtn = view.findViewById(R.id.presence_sdk_view_barcode_btn_borderless);
            widgetsWithText.add(viewBarcodeBtn);
            viewBarcodeBtn.setVisibility(View.VISIBLE);
            viewBarcodeBtn.setOnClickListener(AllButtonListener);
            btnTicketDetails.setLayoutParams(viewBarcodeBtn.getLayoutParams());
            entryType = EntryType.BARCODE;
        }

        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void setupAvailableTicketWithTimer(TmxEventTicketsResponseBody.EventTicket ticketInfo, long countDownDuration) {
        // Shows a countdown instead of a barcode. This fragment is the expiry listener, so when
        // the timer ends onCountDownExpired asks the presenter to load the available ticket. The
        // view is fully configured before it is added to the container.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_available_soon, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        AppCompatButton btnTicketDetails = view.findViewById(R.id.presence_sdk_view_caption_bar);
        widgetsWithText.add(btnTicketDetails);
        btnTicketDetails.setOnClickListener(AllButtonListener);
        CountdownTimerView barcodeTimer = view.findViewById(R.id.presence_sdk_barcode_timer);
        barcodeTimer.setCountDownDuration(countDownDuration);
        barcodeTimer.setCountDownExpiredListener(this);
        barcodeTimer.setVisibility(View.VISIBLE);
        m_flTicketState.addView(view);
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void setupAvailableTicketForDeliveryType(String entryGate, String deliveryServiceType) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_available_with_delivery,
                        m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(view);
        AppCompatTextView tvEntry = view.findViewById(R.id.presence_sdk_tv_entry_description);
        if (!TextUtils.isEmpty(entryGate)) {
            tvEntry.setText(getString(R.string.presence_sdk_entry_gate, entryGate));
        }
        widgetsWithText.add(tvEntry);
        AppCompatButton btnTicketDetails = view.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(AllButtonListener);

        if (!TextUtils.isEmpty(deliveryServiceType)) {

            RelativeLayout btnComboDeliveryType = view.findViewById(R.id.presence_sdk_btn_combined_view_delivery_button);
            btnComboDeliveryType.setOnClickListener(AllButtonListener);

            AppCompatImageView imgDeliveryTypeIcon = view.findViewById(R.id.presence_sdk_btn_combined_view_delivery_image);
            AppCompatTextView txtDeliveryTextType = view.findViewById(R.id.presence_sdk_btn_combined_view_non_mobile_delivery_text_type);
            AppCompatTextView txtDeliveryTextDisclosure = view.findViewById(R.id.presence_sdk_btn_combined_view_non_mobile_delivery_text_disclosure);

            if ("CREDITCARD".equalsIgnoreCase(deliveryServiceType)) {
                imgDeliveryTypeIcon.setImageResource(R.drawable.presence_sdk_icon_credit_card_btn);
                // The icon is tagged with its drawable id, so the chosen icon can be read back
                // from the view, since ImageView does not expose which resource it is showing.
                imgDeliveryTypeIcon.setTag(R.drawable.presence_sdk_icon_credit_card_btn);
                txtDeliveryTextType.setText(R.string.presence_sdk_ticket_view_delivery_type_name_credit_card_entry);
                txtDeliveryTextDisclosure.setText(R.string.presence_sdk_ticket_view_delivery_type_disclosure_not_ticket);
                entryType = EntryType.CREDIT_CARD;
            } else if ("PRINTER".equalsIgnoreCase(deliveryServiceType)) {
                imgDeliveryTypeIcon.setImageResource(R.drawable.presence_sdk_icon_printer_on_btn);
                imgDeliveryTypeIcon.setTag(R.drawable.presence_sdk_icon_printer_on_btn);
                txtDeliveryTextType.setText(R.string.presence_sdk_ticket_view_delivery_type_name_print_at_home);
                txtDeliveryTextDisclosure.setText(R.string.presence_sdk_ticket_view_delivery_type_disclosure_not_ticket);
                entryType = EntryType.PRINT_AT_HOME;
            } else if ("BOXOFFICE".equalsIgnoreCase(deliveryServiceType)) {
                imgDeliveryTypeIcon.setImageResource(R.drawable.presence_sdk_icon_will_call_btn);
                imgDeliveryTypeIcon.setTag(R.drawable.presence_sdk_icon_will_call_btn);
                txtDeliveryTextType.setText(R.string.presence_sdk_ticket_view_delivery_type_name_pickup_info);
                txtDeliveryTextDisclosure.setText(R.string.presence_sdk_ticket_view_delivery_type_disclosure_not_ticket);
                entryType = EntryType.PICK_UP_INFO;
            } else if ("MAIL".equalsIgnoreCase(deliveryServiceType)) {
                imgDeliveryTypeIcon.setImageResource(R.drawable.presence_sdk_envelope);
                imgDeliveryTypeIcon.setTag(R.drawable.presence_sdk_envelope);
                txtDeliveryTextType.setText(R.string.presence_sdk_ticket_view_delivery_type_name_mail);
                txtDeliveryTextDisclosure.setText(R.string.presence_sdk_ticket_view_delivery_type_disclosure_not_ticket);
                entryType = EntryType.SENT_BY_MAIL;
            } else if ("NONE".equalsIgnoreCase(deliveryServiceType)) {
                // INVISIBLE rather than GONE keeps the space of the control, so the rest of the
                // layout does not shift.
                btnComboDeliveryType.setVisibility(View.INVISIBLE);
                imgDeliveryTypeIcon.setVisibility(View.INVISIBLE);
                txtDeliveryTextType.setVisibility(View.INVISIBLE);
                txtDeliveryTextDisclosure.setVisibility(View.INVISIBLE);
            }

            widgetsWithText.add(txtDeliveryTextType);
            widgetsWithText.add(txtDeliveryTextDisclosure);
            TypeFaceUtil.setTypeFace(widgetsWithText);
        }
    }

    @Override
    public void setupVoidedOrder(List<String> voidedOrderIds) {
        View voidedTicketView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_voided, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(voidedTicketView);
        TextView orderNumber = voidedTicketView.findViewById(R.id.presence_sdk_tv_voided_order_number);
        widgetsWithText.add(orderNumber);
        StringBuilder stringBuilder = new StringBuilder();
        for (String orderId : voidedOrderIds) {
            stringBuilder.append(orderId.replace("cop-order-", ""));
            stringBuilder.append("\n");
        }
        orderNumber.setText(stringBuilder);
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void setupFakeTicket(List<String> voidedOrderIds) {
        View fakeTicketView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_fake, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(fakeTicketView);
        TextView orderNumber = fakeTicketView.findViewById(R.id.presence_sdk_tv_fake_ticket_order_number);
        widgetsWithText.add(orderNumber);
        StringBuilder stringBuilder = new StringBuilder();
        for (String orderId : voidedOrderIds) {
            stringBuilder.append(orderId.replace("cop-order-", ""));
            stringBuilder.append("\n");
        }
        orderNumber.setText(stringBuilder);
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void setupCompletedTransfer(String orderId, String transferDate, String firstName, String lastName, int transferClaimedCount) {
        View completedTransferView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_transfer_completed,
                        m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(completedTransferView);

        AppCompatTextView tvTransferTicketTitle = completedTransferView.findViewById(R.id.presence_sdk_tv_claimed_ticket_title);
        AppCompatTextView tvTransferTicketRecipient = completedTransferView.findViewById(R.id.presence_sdk_tv_claimed_recipient);
        String nameString = CommonUtils.getNameString(firstName, lastName);
        int claimedStringResId;
        if (!TextUtils.isEmpty(nameString)) {
            tvTransferTicketRecipient.setText(nameString);
            tvTransferTicketRecipient.setVisibility(View.VISIBLE);
            claimedStringResId = R.plurals.presence_sdk_claimed_ticket_by;
        } else {
            tvTransferTicketRecipient.setVisibility(View.GONE);
            claimedStringResId = R.plurals.presence_sdk_claimed_ticket;
        }
        tvTransferTicketTitle.setText(
                getResources().getQuantityString(claimedStringResId,
                        transferClaimedCount,
                        transferClaimedCount)
        );
        AppCompatTextView tvOrderNumber = completedTransferView.findViewById(R.id.presence_sdk_tv_order_number_completed_transfer);
        // With an empty order id the order-number view keeps its layout text.
        if (!TextUtils.isEmpty(orderId)) {
            // Remove the prefix from orderId
            tvOrderNumber.setText(getString(R.string.presence_sdk_tmx_order_number, orderId.replace("cop-order-", "")));
        }
        AppCompatTextView tvClaimedDate = completedTransferView.findViewById(R.id.presence_sdk_tv_claimed_date);
        // DateFormat.parse throws NullPointerException for a null date and ParseException for text
        // that does not match the pattern. Both fall back to the plain "claimed" label without a
        // date.
        try {
            Date formattedDate = ORIGINAL_FORMAT.parse(transferDate);
            tvClaimedDate.setText(getString(R.string.presence_sdk_claimed_on_date, dateFormat.format(formattedDate)));
        } catch (NullPointerException | ParseException ex) {
            Log.d(TAG, "setupCompletedTransfer: Error parsing date", ex);
            tvClaimedDate.setText(R.string.presence_sdk_claimed);
        }
        widgetsWithText.add(tvTransferTicketTitle);
        widgetsWithText.add(tvTransferTicketRecipient);
        widgetsWithText.add(tvOrderNumber);
        widgetsWithText.add(tvClaimedDate);
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void setupPendingTransfer(String orderId, boolean isLoading, String transferId, String transferDate,
                                     String firstName, String lastName, int transferSentCount) {

        View transferPendingView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_transfer_pending,
                        m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(transferPendingView);


        AppCompatButton btnCancelTransfer = transferPendingView.findViewById(R.id.presence_sdk_btn_cancel_transfer);
        if (transferId != null) {
            btnCancelTransfer.setEnabled(!isLoading);
            btnCancelTransfer.setVisibility(View.VISIBLE);
            btnCancelTransfer.setOnClickListener(AllButtonListener);
        } else {
            btnCancelTransfer.setEnabled(false);
        }

        AppCompatTextView tvPendingTransferTitle = transferPendingView.findViewById(R.id.presence_sdk_tv_transferred_ticket_title);
        AppCompatTextView tvPendingTransferRecipient = transferPendingView.findViewById(R.id.presence_sdk_tv_transferred_ticket_recipient);
        String nameString = CommonUtils.getNameString(firstName, lastName);
        int sentStringResId;
        // A non-empty name selects the "sent to" plural and shows the recipient line, otherwise
        // the shorter "sent" plural is used and the line is removed.
        if (!TextUtils.isEmpty(nameString)) {
            tvPendingTransferRecipient.setText(nameString);
            tvPendingTransferRecipient.setVisibility(View.VISIBLE);
            sentStringResId = R.plurals.presence_sdk_sent_ticket_to;
        } else {
            tvPendingTransferRecipient.setVisibility(View.GONE);
            sentStringResId = R.plurals.presence_sdk_sent_ticket;
        }

        tvPendingTransferTitle.setText(
                getResources().getQuantityString(sentStringResId,
                        transferSentCount,
                        transferSentCount)
        );
        AppCompatTextView tvPendingTransferDesc = transferPendingView.findViewById(R.id.presence_sdk_tv_transferred_ticket_desc);
        tvPendingTransferDesc.setText(getString(R.string.presence_sdk_waiting_for_recipient));

        AppCompatTextView tvOrderNumber = transferPendingView.findViewById(R.id.presence_sdk_tv_order_number);
        if (!TextUtils.isEmpty(orderId)) {
            // Remove the prefix from orderId
            tvOrderNumber.setText(getString(R.string.presence_sdk_tmx_order_number, orderId.replace("cop-order-", "")));
        }

        AppCompatTextView tvTransferDate = transferPendingView.findViewById(R.id.presence_sdk_tv_transfer_date);
        // The date label is drawn as a badge in branding colours, the same way as the posted-date
        // label in setupPostedTicket.
        tvTransferDate.setBackgroundColor(PresenceSdkBrandingColor.getBrandingColor(getActivity()));
        tvTransferDate.setTextColor(PresenceSdkThemeUtil.getTheme(getActivity()).getColor());
        // A null or malformed transferDate leaves just the "sent" label. The parse result is
        // rendered in the local zone by dateFormat.
        try {
            Date formattedDate = ORIGINAL_FORMAT.parse(transferDate);
            tvTransferDate.setText(getString(R.string.presence_sdk_sent_on_date, dateFormat.format(formattedDate)));
        } catch (NullPointerException | ParseException ex) {
            Log.d(TAG, "setupPendingTransfer: Error parsing date", ex);
            tvTransferDate.setText(R.string.presence_sdk_sent);
        }
        widgetsWithText.add(tvPendingTransferTitle);
        widgetsWithText.add(tvPendingTransferRecipient);
        widgetsWithText.add(tvPendingTransferDesc);
        widgetsWithText.add(tvOrderNumber);
        widgetsWithText.add(tvTransferDate);
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setupPostedTicket(TmxPostingDetailsResponseBody.TmxPostingItem tmxPostingItem, String orderId,
                                  boolean pendingState, boolean isLoading, int resaleListedCount, String postedDate) {

        View postedTicketView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_resale_posted, m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(postedTicketView);

        AppCompatButton btnCancelPosting = postedTicketView.findViewById(R.id.presence_sdk_btn_cancel_posting);
        btnCancelPosting.setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
        btnCancelPosting.setEnabled(!isLoading);
        btnCancelPosting.setOnClickListener(AllButtonListener);
        widgetsWithText.add(btnCancelPosting);


        AppCompatButton btnEditPosting = postedTicketView.findViewById(R.id.presence_sdk_btn_edit_posting);
        btnEditPosting.setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
        btnEditPosting.setEnabled(!isLoading);
        btnEditPosting.setOnClickListener(AllButtonListener);
        widgetsWithText.add(btnEditPosting);

        AppCompatTextView tvPostedTitle = postedTicketView.findViewById(R.id.presence_sdk_tv_posted_ticket_title);
        widgetsWithText.add(tvPostedTitle);

        // The title is the listed-count plural plus an optional " on <date>" suffix. For example,
        // resaleListedCount 2 gives the "other" plural text, then a space and the formatted
        // on-date string. Any failure while parsing or formatting drops the suffix instead of the
        // whole title.
        String postedDateStr = "";
        try {
            if (!TextUtils.isEmpty(postedDate)) {
                Date formattedDate = ORIGINAL_FORMAT.parse(postedDate);
                postedDateStr = " " + getResources().getString(R.string.presence_sdk_on_date, dateFormat.format(formattedDate));
            }
        } catch (Exception e) {
            postedDateStr = "";
            Log.e(TAG, "the posting Date field is wrong or empty");
        }
        tvPostedTitle.setText(getResources()
                .getQuantityString(R.plurals.presence_sdk_resale_pending_title,
                        resaleListedCount,
                        resaleListedCount) + postedDateStr
        );

        AppCompatTextView tvOrderNumber = postedTicketView.findViewById(R.id.presence_sdk_tv_posted_ticket_order_number);
        if (!TextUtils.isEmpty(orderId)) {
            // Remove the prefix from orderId
            tvOrderNumber.setText(getString(R.string.presence_sdk_tmx_order_number, orderId.replace("cop-order-", "")));
        }

        widgetsWithText.add(tvOrderNumber);

        AppCompatTextView tvPostedDate = postedTicketView.findViewById(R.id.presence_sdk_tv_posted_ticket_date);
        tvPostedDate.setBackgroundColor(PresenceSdkBrandingColor.getBrandingColor(getActivity()));
        tvPostedDate.setTextColor(PresenceSdkThemeUtil.getTheme(getActivity()).getColor());
        widgetsWithText.add(tvPostedDate);

        // A pending listing shows only the pending label. Otherwise a price label needs a posting
        // item with a ticket price.
        if (pendingState) {
            tvPostedDate.setText(getString(R.string.presence_sdk_listing_pending));
        } else {
            try {
                if (tmxPostingItem != null && tmxPostingItem.getTicketPrice() != null) {
                    tvPostedDate.setText(getString(R.string.presence_sdk_listed_at_price, CommonUtils.makePriceWithCurrency(tmxPostingItem.getTicketPrice())));
                } else {
                    tvPostedDate.setText(getString(R.string.presence_sdk_listed));
                }
            } catch (NullPointerException ex) {
                Log.d(TAG, "setupPostedTicket: Error parsing date", ex);
                tvPostedDate.setText(getString(R.string.presence_sdk_listed));
            }
        }

        AppCompatTextView tvPostedDescr = postedTicketView.findViewById(R.id.presence_sdk_tv_posted_ticket_descr);
        widgetsWithText.add(tvPostedDescr);
        if (tmxPostingItem != null && tmxPostingItem.getPayoutPrice() != null) {

            tvPostedDescr.setText(
                    getResources()
                            .getString(R.string.presence_sdk_posted_ticket_description,
                                    CommonUtils.makePriceWithCurrency(tmxPostingItem.getPayoutPrice())));
            tvPostedDescr.setVisibility(View.VISIBLE);
        } else {
            tvPostedDescr.setVisibility(View.GONE);
        }
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setupResoldTicket(TmxPostingDetailsResponseBody.TmxPostingItem tmxPostingItem, String orderId, boolean isHostTicket, int resoldCount, String soldDate) {
        View completedResaleView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_ticket_resale_completed,
                        m_flTicketState, false);
        m_flTicketState.removeAllViews();
        m_flTicketState.addView(completedResaleView);

        AppCompatTextView tvSoldTitle = completedResaleView.findViewById(R.id.presence_sdk_tv_sold_ticket_title);
        AppCompatTextView tvSoldDescription = completedResaleView.findViewById(R.id.presence_sdk_tv_sold_ticket_desc);
        widgetsWithText.add(tvSoldTitle);
        widgetsWithText.add(tvSoldDescription);

        if (isHostTicket) {
            tvSoldTitle.setVisibility(View.INVISIBLE);
        } else if (tmxPostingItem != null && tmxPostingItem.getPayoutPrice() != null) {
            // Same suffix rule as setupPostedTicket: the date is added only when soldDate parses,
            // and any exception just drops the suffix.
            String soldDateStr = "";
            try {
                if (!TextUtils.isEmpty(soldDate)) {
                    Date formattedDate = ORIGINAL_FORMAT.parse(soldDate);
                    soldDateStr = " " + getResources().getString(R.string.presence_sdk_on_date, dateFormat.format(formattedDate));
                }
            } catch (Exception e) {
                soldDateStr = "";
                Log.e(TAG, "the posting Date field is wrong or empty");
            }
            tvSoldTitle.setText(getResources().getQuantityString(R.plurals.presence_sdk_resale_complete_title,
                    resoldCount,
                    resoldCount) + soldDateStr);
            if (tmxPostingItem.getPayoutPrice() != null) {
                tvSoldDescription.setText(
                        getResources().getString(R.string.presence_sdk_sold_ticket_description_with_price,
                                CommonUtils.makePriceWithCurrency(tmxPostingItem.getPayoutPrice())));
            } else {
                tvSoldDescription.setText(getString(R.string.presence_sdk_sold_ticket_description));
            }
        }

        AppCompatTextView tvOrderNumber = completedResaleView.findViewById(R.id.presence_sdk_tv_sold_ticket_order_number);
        widgetsWithText.add(tvOrderNumber);
        if (!TextUtils.isEmpty(orderId)) {
            // Remove the prefix from orderId
            tvOrderNumber.setText(getString(R.string.presence_sdk_tmx_order_number, orderId.replace("cop-order-", "")));
        }

        // The buyer price label is independent of the host check above, so host tickets still show
        // what the buyer paid.
        AppCompatTextView tvSoldDate = completedResaleView.findViewById(R.id.presence_sdk_tv_sold_date);
        widgetsWithText.add(tvSoldDate);
        try {
            if (tmxPostingItem != null && tmxPostingItem.getBuyerPrice() != null) {
                tvSoldDate.setText(getString(R.string.presence_sdk_sold_at_price, CommonUtils.makePriceWithCurrency(tmxPostingItem.getBuyerPrice())));
            } else {
                tvSoldDate.setText(getString(R.string.presence_sdk_sold));
            }
        } catch (NullPointerException ex) {
            Log.d(TAG, "setupResoldTicket: Error parsing date", ex);
            tvSoldDate.setText(getString(R.string.presence_sdk_sold));
        }

        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void displayNoInfoTicketHeader() {
        m_tvTicketType.setText(R.string.presence_sdk_no_info);
    }

    @Override
    public void displayOverlayForState(TmxSingleTicketPresenter.ThirdPartyOrderState thirdPartyOrderState) {
        int imageResource = 0;
        switch (thirdPartyOrderState) {
            case SENT:
                imageResource = R.drawable.presence_sdk_send_icon_circle;
                break;
            case COMPLETED:
                imageResource = R.drawable.presence_sdk_sent_icon_circle;
                break;
            case THIRD_PARTY_NOTIFICATION:
                imageResource = R.drawable.presence_sdk_broken_third_party_ticket_state;
                break;
            case THIRD_PARTY_CONFIRMED:
                imageResource = R.drawable.presence_sdk_icon_confirmed_ticket;
                break;
            case ERROR:
                imageResource = R.drawable.presence_sdk_icon_voided_ticket;
                break;
            default:
                break;
        }
        if (imageResource == 0) {
            return;
        }

        if (m_flTicketStateOverlay != null) {
            m_flTicketStateOverlay.setVisibility(View.VISIBLE);
            m_ivTicketStateImage.setImageResource(imageResource);
            m_ivTicketStateImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void displayVerifiedLogo(boolean thirdPartyResale) {
        if (thirdPartyResale) {
            m_ivTicketmasterVerifiedLogo.setVisibility(View.GONE);
        } else {
            m_ivTicketmasterVerifiedLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void displayDownloadError() {
        if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
            TmxToast.showLong(getContext(), R.string.presence_sdk_download_error_offline);
        } else {
            TmxToast.showLong(getContext(), R.string.presence_sdk_download_error);
        }
    }

    @Override
    public void setCancelPostingButtonState(boolean enabled) {
        if (getView() == null) {
            return;
        }
        AppCompatButton btnCancelPosting = getView().findViewById(R.id.presence_sdk_btn_cancel_posting);
        if (btnCancelPosting != null) {
            btnCancelPosting.setEnabled(enabled);
        }
    }

    @Override
    public void setEditPostingButtonState(boolean enabled) {
        if (getView() == null) {
            return;
        }
        AppCompatButton btnEditPosting = getView().findViewById(R.id.presence_sdk_btn_edit_posting);
        if (btnEditPosting != null) {
            btnEditPosting.setEnabled(enabled);
        }
    }

    /**
     * Same guard as the other setters. The button exists only in the pending-transfer layout.
     */
    @Override
    public void setCancelTransferButtonState(boolean enabled) {
        if (getView() == null) {
            return;
        }
        AppCompatButton btnCancelTransfer = getView().findViewById(R.id.presence_sdk_btn_cancel_transfer);
        if (btnCancelTransfer != null) {
            btnCancelTransfer.setEnabled(enabled);
        }
    }

    @Override
    public void showDownloadingProgress(boolean enable) {
        if (getView() == null) {
            return;
        }
        ProgressBar m_pbDownloadingPdf = getView().findViewById(R.id.presence_sdk_pb_downloading_pdf);
        AppCompatImageView m_ivImgDeliveryTypeIcon = getView().findViewById(R.id.presence_sdk_btn_combined_view_delivery_image);
        AppCompatTextView tvDownloadingPdf = getView().findViewById(R.id.presence_sdk_tv_downloading_pdf);
        AppCompatTextView tvDeliveryTextViewPdf = getView().findViewById(R.id.presence_sdk_btn_combined_view_mobile_delivery_text_scan_barcode);
        LinearLayout m_viewPdf = getView().findViewById(R.id.presence_sdk_btn_view_pdf);
        AppCompatTextView tvPdfTitle = getView().findViewById(R.id.presence_sdk_view_pdf_title);
        AppCompatTextView tvPdfSubTitle = getView().findViewById(R.id.presence_sdk_view_pdf_subtitle);

        widgetsWithText.add(tvPdfTitle);
        widgetsWithText.add(tvPdfSubTitle);
        widgetsWithText.add(tvDownloadingPdf);
        widgetsWithText.add(tvDeliveryTextViewPdf);
        TypeFaceUtil.setTypeFace(widgetsWithText);
        if (m_pbDownloadingPdf != null && tvDownloadingPdf != null && m_ivImgDeliveryTypeIcon != null && tvDeliveryTextViewPdf != null) {
            m_pbDownloadingPdf.setVisibility(enable ? View.VISIBLE : View.GONE);
            tvDownloadingPdf.setVisibility(enable ? View.VISIBLE : View.GONE);
            m_ivImgDeliveryTypeIcon.setVisibility(enable ? View.GONE : View.VISIBLE);
            if (m_viewPdf != null) {
                m_viewPdf.setVisibility(enable ? View.GONE : View.VISIBLE);
            }
            tvDeliveryTextViewPdf.setVisibility(enable ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void showPdfDetailsDialog() {
        final TmxPdfDetailsDialog dialog = new TmxPdfDetailsDialog();
        dialog.setListener(new TmxPdfDetailsDialog.PdfDetailsDialogListener() {
            @Override
            public void onPdfDetailsDialogClosed() {
                if (mPresenter != null) {
                    mPresenter.showPdfViewer();
                }
            }
        });
        dialog.show(getChildFragmentManager(), TmxPdfDetailsDialog.class.getName());
    }

    @Override
    public void displayTmxToast() {
        TmxToast.showLong(getContext(), R.string.presence_sdk_error_invalid_url);
    }

    @Override
    public void onAndroidPayPresenceError() {
        if (getView() == null) {
            return;
        }
        Snackbar errorSnackbar = Snackbar.make(getView(), R.string.presence_sdk_error_android_pay_failed, Snackbar.LENGTH_LONG);
        widgetsWithText.add(errorSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text));
        TypeFaceUtil.setTypeFace(widgetsWithText);
        errorSnackbar.show();

        RelativeLayout btnComboDeliveryType = (RelativeLayout) getView().findViewById(R.id.presence_sdk_btn_download_pdf);
        btnComboDeliveryType.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.presence_sdk_tm_black));

        AppCompatButton imgSaveToAndroidPay = (AppCompatButton) getView().findViewById(R.id.presence_sdk_btn_save_to_android_pay);
        imgSaveToAndroidPay.setVisibility(View.GONE);

        AppCompatImageView imgDeliveryTypeIcon = (AppCompatImageView) getView().findViewById(R.id.presence_sdk_btn_combined_view_delivery_image);
        imgDeliveryTypeIcon.setVisibility(View.VISIBLE);

        AppCompatTextView txtDeliveryTextScanBarcode = getView().findViewById(R.id.presence_sdk_btn_combined_view_mobile_delivery_text_scan_barcode);
        txtDeliveryTextScanBarcode.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoInternetDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(R.string.presence_sdk_tmx_error_view_offline_error_single_line)
                .setNeutralButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        widgetsWithText.add(alertDialog.findViewById(android.R.id.message));
        widgetsWithText.add(alertDialog.findViewById(android.R.id.button3));
        TypeFaceUtil.setTypeFace(widgetsWithText);
    }

    @Override
    public void showUrl(TmxEventTicketsResponseBody.EventTicket eventTicket, String url) {
        if (null != s2ApCallback) {
            s2ApCallback.onSaveToPhoneTapped(eventTicket, url);
        }
    }

    @Override
    public void displayIntentChooser(String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final String applicationId = getContext().getPackageName();

        File file = new File(getContext().getFilesDir().getAbsolutePath(), fileName);
        String uri = String.format("content://%s.%s/%s", applicationId,
                "TmxProvider", file.toString());
        Uri pdfUri = Uri.parse(uri);

        intent.setDataAndType(pdfUri, "application/pdf");
        startActivity(Intent.createChooser(intent, getString(R.string.presence_sdk_title_choose_application)));
    }

    @Override
    public void displayTicketDetails(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("ticket_details_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TmxTicketDetailsView ticketDetailsView = TmxTicketDetailsView.newInstance(1, ticketInfo);
        ticketDetailsView.show(ft, "ticket_details_dialog");
        PresenceSDK.getPresenceSDK(getActivity().getApplicationContext()).getAnalyticsApi().trackTicketDetails(ticketInfo.mEventId);
    }

    @Override
    public void displayEditPosting(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            Log.e(TAG, "displayEditPosting - no Arguments");
            return;
        }
        bundle.putString("posting_id", ticketInfo.mPostingId);
        List<TmxEventTicketsResponseBody.EventTicket> postedTickets = new ArrayList<>();
        postedTickets.add(ticketInfo);
        bundle.putSerializable("resale_tickets", (Serializable) postedTickets);
        bundle.putBoolean("is_resale_edit", true);
        TmxResaleDialogView resaleInitiateFragment = TmxResaleDialogView.newInstance(bundle);
        resaleInitiateFragment.setResaleListener((TmxInitiateResaleListener) getParentFragment());
        resaleInitiateFragment.show(getChildFragmentManager(), resaleInitiateFragment.getTag());
    }

    @Override
    public void displayCancelPostedTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("cancelled_event_ticket", ticketInfo);
        bundle.putString("host_access_token",
                TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.HOST));
        bundle.putString("archtics_access_token",
                TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
        final TmxCancelResaleView cancelResaleFragment = TmxCancelResaleView.newInstance(bundle);
        cancelResaleFragment.setListener((TmxCancelResaleListener) getParentFragment());
        cancelResaleFragment.show(getChildFragmentManager(), cancelResaleFragment.getTag());
    }

    @Override
    public void displayCancelTransferForTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("host_access_token",
                TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.HOST));
        bundle.putString("archtics_access_token",
                TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
        bundle.putString("transfer_id", ticketInfo.mTransferId);
        if (!TextUtils.isEmpty(ticketInfo.mOrderId)) {
            bundle.putString("order_id", ticketInfo.mOrderId);
        } else {
            bundle.putString("order_id", ticketInfo.mEventId);
        }
        bundle.putBoolean("is_host_ticket", ticketInfo.mIsHostTicket);
        bundle.putInt("transfer_quantity", ticketInfo.mTransferSentCount);

        final TmxCancelTransferView cancelTransferDialog = TmxCancelTransferView.newInstance(bundle);
        cancelTransferDialog.setListener((TmxCancelTransferListener) getParentFragment());
        cancelTransferDialog.show(getChildFragmentManager(), cancelTransferDialog.getTag());
    }

    @Override
    public void displayTicketInfo(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        Bundle bundle = new Bundle();

        Intent intent;

        if (showThirdPartyInfo) {
            // Go to TmxThirdPartyTicketInfoView
            intent = new Intent(getContext(), TmxThirdPartyTicketInfoView.class);
            if (ticketInfo != null) {
                if ("COMPLETED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
                    bundle.putSerializable("notification_info_state_key",
                            TmxNotificationInfoView.NotificationInfoState.THIRD_PARTY_TICKET_STATE_COMPLETED);
                } else if ("CONFIRMED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
                    bundle.putSerializable("notification_info_state_key",
                            TmxNotificationInfoView.NotificationInfoState.THIRD_PARTY_TICKET_STATE_CONFIRMED);
                } else if ("TICKET_NOTIFICATION".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
                    bundle.putSerializable("notification_info_state_key",
                            TmxNotificationInfoView.NotificationInfoState.THIRD_PARTY_TICKET_STATE_TICKET_NOTIFICATION);
                }
            }
            bundle.putString("error_type_key", "tickets_list_error");
        } else {
            // Go to SeatRangeActivity
            intent = new Intent(getContext(), SeatRangeActivity.class);
            if (ticketInfo != null) {
                bundle.putString("presence_sdk_extra_section_label", ticketInfo.mSectionLabel);
                bundle.putString("presence_sdk_extra_row_label", ticketInfo.mRowLabel);
                bundle.putStringArray("presence_sdk_extra_seats_array",
                        ticketInfo.mBundledSeatLabelList.toArray(new String[0]));
            }
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void displayBarcodedTicket(int position, TmxEventTicketsResponseBody.EventTicket eventTicket) {
        ((TmxTicketsPagerView) getParentFragment()).barcodeSelected(position);
        PresenceSDK.getPresenceSDK(getActivity().getApplicationContext()).getAnalyticsApi().trackEntryMethod(eventTicket.mEventId, entryType);
    }

    /**
     * One listener serves every button in every state layout and dispatches on the view id. Wallet
     * saving first checks connectivity and shows the offline dialog instead. The tutorial needs
     * the host callback. The borderless barcode button and the combined delivery button both lead
     * to viewBarcodeTapped.
     */
    private final View.OnClickListener AllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.presence_sdk_btn_edit_posting) {
                mPresenter.editPostedTicketTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_cancel_posting) {
                mPresenter.cancelPostedTicketTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_cancel_transfer) {
                mPresenter.cancelTransferTapped();
            } else if (v.getId() == R.id.presence_sdk_view_caption_bar) {
                mPresenter.ticketDetailsTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_save_to_android_pay) {
                if (!TmxNetworkUtil.isDeviceConnected(getActivity())) {
                    showNoInternetDialog();
                } else {
                    mPresenter.onSaveToAndroidPayClicked();
                }
            } else if (v.getId() == R.id.presence_sdk_ib_info_icon) {
                mPresenter.ticketInfoIconTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_view_ftux) {
                if (s2ApCallback != null) {
                    s2ApCallback.onDisplayOnBoardingTutorialForNFC();
                }
            } else if (v.getId() == R.id.presence_sdk_btn_download_pdf) {
                mPresenter.downloadThirdPartyTicket();
            } else if (v.getId() == R.id.presence_sdk_view_barcode_btn_borderless ||
                    v.getId() == R.id.presence_sdk_btn_combined_view_delivery_button) {
                mPresenter.viewBarcodeTapped();
            }
        }
    };

    /**
     * Forwards the loading flag from the local broadcast. A missing extra counts as not loading.
     */
    private BroadcastReceiver onLoadingChangedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPresenter.onLoadingChanged(intent.getBooleanExtra("is_loading", false));
        }
    };

    /**
     * The broadcast is used only as a trigger. The receiver queries the current connectivity
     * itself rather than reading extras, and ignores intents without an action.
     */
    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mPresenter.onConnectionChanged(TmxNetworkUtil.isDeviceConnected(getContext()));
            }
        }
    };

    /**
     * Implemented by the hosting activity and picked up in onAttach. onSaveToPhoneTapped is
     * reached through showUrl with the ticket and its URL, and onDisplayOnBoardingTutorialForNFC
     * through the tutorial button of an NFC ticket.
     */
    public interface AndroidPayCallback {
        void onSaveToPhoneTapped(TmxEventTicketsResponseBody.EventTicket eventTicket, String url);

        void onDisplayOnBoardingTutorialForNFC();
    }
}
