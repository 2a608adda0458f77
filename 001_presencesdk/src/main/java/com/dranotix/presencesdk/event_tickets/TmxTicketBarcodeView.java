/*
 * Shows one event ticket in a fragment: seat details plus a single body view in a shared barcode
 * frame, chosen among a secure barcode, a non-mobile delivery card or an alternate seat layout.
 * onCreate builds the presenter from the fragment arguments and a barcode-V2 config flag.
 * onViewCreated hands the presenter this fragment as its contract View and starts it with the
 * current connectivity state. The display methods add to or toggle the views cached in
 * onCreateView. A tap on the save-to-phone button checks connectivity again and asks the presenter
 * to continue; opening the wallet link goes through displayAndroidPay.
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
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.dranotix.presence.SecureEntryView;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

public final class TmxTicketBarcodeView extends Fragment implements TmxTicketBarcodeContract.View {
    static final String TAG = "TmxTicketBarcodeView";
    /**
     * Set only by setupPresenter when arguments exist, so newInstance must get non-null extras for
     * onViewCreated, updateTickets and the save click to have a presenter.
     */
    private TmxTicketBarcodePresenter mPresenter;
    private AppCompatTextView mTvEntry;
    private AppCompatTextView mTvSection;
    private AppCompatTextView mTvRow;
    private AppCompatTextView mTvSeat;
    private AppCompatTextView mTvVipText;
    private ProgressBar mProgressBar;
    /**
     * Holds the entry, section, row and seat block; displaySuperBowlTicket hides it because that
     * layout shows its own seat fields.
     */
    private ConstraintLayout mGeneralInfoWrapper;

    public static TmxTicketBarcodeView newInstance(Bundle extras) {
        TmxTicketBarcodeView fragment = new TmxTicketBarcodeView();
        // With null extras no arguments are set, and setupPresenter then creates no presenter.
        if (extras != null) {
            fragment.setArguments(extras);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the presenter here, before any view exists, lets onViewCreated attach and start
        // it. The same presenter is reused when the fragment's view is destroyed and recreated.
        setupPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.presence_sdk_fragment_ticket_with_delivery_option,
                container, false);
        mGeneralInfoWrapper = view.findViewById(R.id.presence_sdk_cl_ticket_info_wrapper);
        mTvVipText = view.findViewById(R.id.presence_sdk_tv_vip_text);
        mTvEntry = view.findViewById(R.id.presence_sdk_tv_ticket_barcode_gate);
        mTvSection = view.findViewById(R.id.presence_sdk_tv_value_section_barcode);
        mTvRow = view.findViewById(R.id.presence_sdk_tv_value_row_barcode);
        mTvSeat = view.findViewById(R.id.presence_sdk_tv_value_seat_barcode);
        mProgressBar = view.findViewById(R.id.presence_sdk_progress_bar);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setView must run before start so the presenter already has a view to call back when it
        // starts.
        mPresenter.setView(this);
        // Connectivity is sampled once here. The save button checks it again on each tap.
        mPresenter.start(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    private void setupPresenter() {
        Bundle extras = getArguments();
        if (extras != null) {
            final TmxEventTicketsResponseBody.EventTicket eventTicket =
                    (TmxEventTicketsResponseBody.EventTicket) extras.getSerializable("ticket_info_object_key");
            // Read once at creation, so a later change to the config flag does not affect a
            // fragment that already exists.
            boolean isBarcodeV2Enabled = ConfigManager.getInstance(getContext()).mBarcodeV2Enabled;
            TmxTicketBarcodeModel model = new TmxTicketBarcodeModel(eventTicket, isBarcodeV2Enabled);
            mPresenter = new TmxTicketBarcodePresenter(model);
        }
    }

    @Override
    public void updateTickets(TmxEventTicketsResponseBody.EventTicket ticket) {
        mPresenter.updateTickets(ticket);
    }

    @Override
    public void displaySaveToPhoneButton(boolean display) {
        // getView() is null before onCreateView and after the view is destroyed, so late presenter
        // calls are ignored instead of failing on findViewById.
        if (getView() == null) {
            return;
        }

        Button btnSaveToPhone = getView().findViewById(R.id.presence_sdk_btn_save_to_android_pay);
        btnSaveToPhone.setVisibility(display ? View.VISIBLE : View.GONE);

        // The listener is attached only when the button is shown. Hiding it later leaves the old
        // listener in place on the now-gone button.
        if (display) {
            btnSaveToPhone.setOnClickListener(saveToAndroidPayListener);
        }
    }

    @Override
    public void displayTicketHeading(String text) {
        // TextUtils.isEmpty treats both null and "" as empty, so either value hides the heading.
        if (!TextUtils.isEmpty(text)) {
            mTvVipText.setText(text);
            mTvVipText.setVisibility(View.VISIBLE);
        } else {
            mTvVipText.setVisibility(View.GONE);
        }
    }

    @Override
    public void displayGeneralTicketInfo(String entry, String section, String row, String seat) {
        if (getContext() == null) {
            return;
        }

        // A null or empty entry keeps whatever text the layout already holds. Section, row and
        // seat are always overwritten, even with null.
        if (entry != null && !entry.isEmpty()) {
            mTvEntry.setText(entry);
        }

        mTvSection.setText(section);
        mTvRow.setText(row);
        mTvSeat.setText(seat);
    }

    @Override
    public void displaySecuredEntryView(String base64BarcodeStr) {
        if (getContext() == null || getView() == null) {
            return;
        }

        // The inflated view is added to the shared barcode frame. A later call adds another child,
        // because nothing here removes earlier ones.
        FrameLayout frameLayout = getView().findViewById(R.id.presence_sdk_fl_barcode_wrapper);
        View barcodeView = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_secure_entry, frameLayout, false);
        SecureEntryView mSecureEntryView = barcodeView.findViewById(R.id.presence_sdk_secure_entry_view);
        // The content description gives accessibility services a spoken label for a view that
        // shows no readable text.
        mSecureEntryView.setContentDescription(getString(R.string.presence_sdk_screenshot_subtitle_text));
        frameLayout.addView(barcodeView);
        // The token is set only after the view is in the hierarchy, so the view already has its
        // parent when it receives data.
        mSecureEntryView.setToken(base64BarcodeStr);
    }

    @Override
    public void displayDeliverableTicket(String deliveryServiceType, boolean isNFCSegment) {
        // A null type is a silent no-op. The null-context case below logs an error instead.
        if (deliveryServiceType == null) {
            return;
        }

        if (getContext() == null || getView() == null) {
            Log.e(TAG, "Null context.");
            return;
        }

        FrameLayout frameLayout = getView().findViewById(R.id.presence_sdk_fl_barcode_wrapper);
        View ticketDeliveryWrapper = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_barcode_delivery_option, frameLayout, false);

        AppCompatTextView mTvDeliveryTypeName = ticketDeliveryWrapper
                .findViewById(R.id.presence_sdk_tv_non_mobile_delivery_name);
        AppCompatTextView mTvDeliveryTypeDescription = ticketDeliveryWrapper
                .findViewById(R.id.presence_sdk_tv_non_mobile_delivery_description);
        AppCompatImageView mIvNonMobileDeliveryType = ticketDeliveryWrapper
                .findViewById(R.id.presence_sdk_iv_non_mobile_delivery);

        // Matching ignores case, so "mail" or "Mail" takes the MAIL branch. An unrecognised type
        // matches no branch, and the card is still added with the layout's default text and image.
        if ("CREDITCARD".equalsIgnoreCase(deliveryServiceType)) {
            mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_credit_card);
            mTvDeliveryTypeDescription.setText(R.string.presence_sdk_delivery_type_description_credit_card);
            mIvNonMobileDeliveryType.setImageResource(R.drawable.presence_sdk_credit_card_delivery_page);
            // The tag stores the drawable resource id, because an ImageView cannot report which
            // resource it is showing.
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
    }

    @Override
    public void displaySuperBowlTicket(String section, String row, String seat, TmxEventTicketsResponseBody.Delivery deliveryInfo) {
        // The wrapper is hidden before the context check, so it stays hidden even when the method
        // returns early.
        mGeneralInfoWrapper.setVisibility(View.GONE);
        if (getContext() == null || getView() == null) {
            Log.e(TAG, "Null context.");
            return;
        }

        FrameLayout frameLayout = getView().findViewById(R.id.presence_sdk_fl_barcode_wrapper);
        View viewSuperbowlTicket = LayoutInflater.from(getContext())
                .inflate(R.layout.presence_sdk_view_superbowl_ticket, frameLayout, false);

        AppCompatTextView tvLocationSection = viewSuperbowlTicket
                .findViewById(R.id.presence_sdk_desc_right_bar_section);
        AppCompatTextView tvLocationRow = viewSuperbowlTicket
                .findViewById(R.id.presence_sdk_desc_center_bar_row);
        AppCompatTextView tvLocationSeat = viewSuperbowlTicket
                .findViewById(R.id.presence_sdk_desc_left_bar_seat);
        tvLocationSection.setText(section);
        tvLocationRow.setText(row);
        tvLocationSeat.setText(seat);

        AppCompatTextView tvLocationTitle = viewSuperbowlTicket.findViewById(R.id.presence_sdk_ticket_view_superbowl_location_label);
        AppCompatTextView tvLocationText = viewSuperbowlTicket.findViewById(R.id.presence_sdk_ticket_view_superbowl_location);
        if (deliveryInfo != null) {
            // Null or empty description lines become "". When deliveryInfo itself is null, the
            // layout's own label text is left in place.
            tvLocationTitle.setText(!TextUtils.isEmpty(deliveryInfo.descriptionLine1) ? deliveryInfo.descriptionLine1 : "");
            tvLocationText.setText(!TextUtils.isEmpty(deliveryInfo.descriptionLine2) ? deliveryInfo.descriptionLine2 : "");
        }
        frameLayout.addView(viewSuperbowlTicket);
    }

    @Override
    public void showProgress(boolean showProgress) {
        // mProgressBar is null until onCreateView runs, so calls made earlier are ignored.
        if (mProgressBar == null) {
            return;
        }

        mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayAndroidPay(String url, String eventId) {
        if (getContext() == null) {
            return;
        }

        // ACTION_VIEW passes the URL to whatever app handles its scheme. The analytics event is
        // sent only after startActivity returns without throwing.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        TmxProxyAnalyticsApi.getInstance(getContext()).trackWallet(eventId);
    }

    @Override
    public void showNoInternetDialog() {
        if (getActivity() == null) {
            return;
        }

        // The neutral button only dismisses the dialog, and no retry is offered from here.
        new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(R.string.presence_sdk_tmx_error_view_offline_error_single_line)
                .setNeutralButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void disableScreenCapture() {
        // Debuggable builds skip this so screenshots still work while developing. Otherwise
        // FLAG_SECURE is set on the host activity's whole window, and nothing in this class clears
        // it.
        if (!CommonUtils.isDebuggable(getContext())) {
            Window w = getActivity() != null ? getActivity().getWindow() : null;
            if (w != null) {
                w.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    /**
     * Connectivity is checked at tap time, not at start, so a device that goes offline after
     * loading gets the dialog and does not reach the presenter.
     */
    private View.OnClickListener saveToAndroidPayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TmxNetworkUtil.isDeviceConnected(getActivity())) {
                showNoInternetDialog();
            } else {
                mPresenter.saveToAndroidPayClicked();
            }

        }
    };
}
