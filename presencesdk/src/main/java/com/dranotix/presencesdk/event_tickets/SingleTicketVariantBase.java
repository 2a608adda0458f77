/*
 * Holds the state and click handling shared by every ticket variant. A variant is built with the
 * ticket view and the frame for its state area, and it gets a transfer date format from a string
 * resource. ButtonListener is a single click listener that maps each clicked view id to one call
 * on the view's presenter. Two shared static formats parse timestamps: one has a literal Z and is
 * read as UTC, and the other takes a numeric zone offset.
 */
package com.dranotix.presencesdk.event_tickets;

import android.view.View;
import android.widget.FrameLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;
import com.dranotix.presencesdk.network.TmxNetworkUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base class for fields and the click listener shared by all ticket variants
 */
class SingleTicketVariantBase {

    static final String TAG = SingleTicketVariantBase.class.getSimpleName();

    /**
     * The Z is quoted, so it is matched as text and carries no zone; the static block below makes
     * these times read as UTC.
     */
    static final DateFormat ORIGINAL_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * The unquoted Z expects a numeric offset such as +0000 or -0500, so this format takes the
     * zone from the text itself.
     */
    static final DateFormat ADDITIONAL_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    static {
        ORIGINAL_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    DateFormat dateFormat;
    final TmxSingleTicketView mView;
    final FrameLayout mflTicketState;
    AnalyticsConstants.EntryType entryType;
    /**
     * All four ids here lead to ticketInfoIconTapped, and ButtonListener checks them as one set.
     */
    private Set<Integer> ticketInfoIds = new HashSet<>();

    SingleTicketVariantBase(TmxSingleTicketView view, FrameLayout areaLayout) {
        mView = view;
        mflTicketState = areaLayout;
        // The pattern comes from a string resource and formats with the device's default locale.
        dateFormat = new SimpleDateFormat(mView.getString(R.string.presence_sdk_date_format_transfer), Locale.getDefault());
        ticketInfoIds.add(R.id.presence_sdk_ib_info_icon);
        ticketInfoIds.add(R.id.presence_sdk_view_more_info);
        ticketInfoIds.add(R.id.presence_sdk_view_tracking_info);
        ticketInfoIds.add(R.id.presence_sdk_btn_get_tickets);
    }

    /**
     * Branches are tested top to bottom and the first id match wins; a click on any other id does
     * nothing.
     */
    final View.OnClickListener ButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.presence_sdk_btn_edit_posting) {
                mView.mPresenter.editPostedTicketTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_cancel_posting) {
                mView.mPresenter.cancelPostedTicketTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_cancel_transfer) {
                mView.mPresenter.cancelTransferTapped();
            } else if (v.getId() == R.id.presence_sdk_view_caption_bar || v.getId() == R.id.presence_sdk_btn_details) {
                mView.mPresenter.ticketDetailsTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_save_to_android_pay) {
                // Connectivity is checked first, so with no network the user sees a dialog and the
                // presenter is not called.
                if (!TmxNetworkUtil.isDeviceConnected(mView.getActivity())) {
                    mView.showNoInternetDialog();
                } else {
                    mView.mPresenter.onSaveToAndroidPayClicked();
                }
            } else if (ticketInfoIds.contains(v.getId())) {
                mView.mPresenter.ticketInfoIconTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_download_pdf) {
                mView.mPresenter.downloadThirdPartyTicket();
            } else if (v.getId() == R.id.presence_sdk_view_barcode_btn_borderless || v.getId() == R.id.presence_sdk_btn_combined_view_delivery_button) {
                mView.mPresenter.viewBarcodeTapped();
            } else if (v.getId() == R.id.presence_sdk_ticket_view_flash_seats_btn) {
                mView.mPresenter.viewFlashSeatsTapped();
            } else if (v.getId() == R.id.presence_sdk_ticket_track_package_btn) {
                mView.mPresenter.viewUPSTrackPackageTapped();
            } else if (v.getId() == R.id.presence_sdk_ticket_view_parkwhiz_btn) {
                mView.mPresenter.viewParkwhizTapped();
            } else if (v.getId() == R.id.presence_sdk_ticket_view_superbowl_btn) {
                mView.mPresenter.viewSuperbowlTapped();
            } else if (v.getId() == R.id.presence_sdk_btn_watch_live_stream) {
                mView.mPresenter.watchOnTapped();
            }
        }
    };

}
