/*
 * Renders the state area of a single ticket card. Each setup or display method clears the
 * mflTicketState frame, inflates one layout for a ticket state (available, counting down, delivery
 * type, voided, fake, transfer, resale, third-party delivery, streaming), and fills it from its
 * arguments or from the model of mView's presenter. Buttons are wired to the inherited
 * ButtonListener, so taps are handled outside these methods. Text widgets are appended to
 * mView.widgetsWithText, a list held by the owning view, and TypeFaceUtil.setTypeFace is then run
 * over that whole list. Several methods also set the inherited entryType, an analytics EntryType
 * value.
 */
package com.dranotix.presencesdk.event_tickets;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants.EntryType;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the ViewVariant side of TmxSingleTicketContract on top of SingleTicketVariantBase.
 * The fields used here (mView, mflTicketState, ButtonListener, entryType, TAG, ORIGINAL_FORMAT,
 * ADDITIONAL_FORMAT and dateFormat) come from the inherited types, not from this class. The caller
 * picks a state by choosing which method to invoke. Beyond entryType and the one static formatter,
 * the class keeps no state between calls.
 */
public class TmxSingleTicketVariantView extends SingleTicketVariantBase implements TmxSingleTicketContract.ViewVariant {

    /**
     * Used by the in-progress variants to print the model's delivery date as abbreviated weekday,
     * abbreviated month, unpadded day and four-digit year. The locale is read once, when the class
     * loads, so a later change of the default locale does not reach this formatter.
     */
    private final static SimpleDateFormat MONTH_AND_DAY_FORMAT =
            new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());

    /**
     * Package-private, so only code in this package creates variants. Both arguments are passed
     * unchanged to the base constructor.
     */
    TmxSingleTicketVariantView(TmxSingleTicketView tmxSingleTicketView, FrameLayout areaLayout) {
        super(tmxSingleTicketView, areaLayout);
    }

    /**
     * Uses the same layout as the available state but wires only the entry text and the details
     * button. The wallet and barcode buttons keep their layout defaults, and entryType is not
     * touched.
     */
    @Override
    public void setupUnavailableTicket(String entryGate) {
        // Passing the frame as root with attachToRoot false makes the XML layout params resolve
        // against mflTicketState without attaching the view yet. The frame can then be cleared
        // before the new view is added by hand.
        final View view = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_available, this.mflTicketState, false);
        // Clearing before adding means the frame holds only the current state's view. The same
        // pair recurs in every state method, so switching states never stacks layouts.
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(view);

        final AppCompatTextView tvEntry = view.findViewById(R.id.presence_sdk_tv_entry_description);
        this.mView.widgetsWithText.add(tvEntry);
        // A null or empty gate leaves whatever text the layout defines instead of blanking the
        // view.
        if (!TextUtils.isEmpty(entryGate)) {
            tvEntry.setText(entryGate);
        }

        final AppCompatButton btnTicketDetails = view.findViewById(R.id.presence_sdk_view_caption_bar);
        this.mView.widgetsWithText.add(btnTicketDetails);
        btnTicketDetails.setOnClickListener(ButtonListener);
        // The typeface pass covers every widget in the shared list, including widgets added by
        // earlier calls on the same view, not only the two added here.
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Builds the ready-to-scan state. entryType starts as BARCODE and becomes PRESENCE for NFC
     * segments. The wallet button appears only when the delivery carries a wallet JWT, and the
     * borderless barcode button is always shown.
     */
    @Override
    public void setupAvailableTicket(String entryGate, TmxEventTicketsResponseBody.Delivery delivery) {

        final View view = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_available, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(view);

        TextView tvEntry = view.findViewById(R.id.presence_sdk_tv_entry_description);
        this.mView.widgetsWithText.add(tvEntry);
        if (!TextUtils.isEmpty(entryGate)) {
            tvEntry.setText(entryGate);
        }
        Button btnTicketDetails = view.findViewById(R.id.presence_sdk_view_caption_bar);
        this.mView.widgetsWithText.add(btnTicketDetails);
        btnTicketDetails.setOnClickListener(ButtonListener);

        // BARCODE is set on every call before the delivery is examined, so a PRESENCE value from
        // an earlier call cannot survive a delivery without an NFC segment.
        this.entryType = EntryType.BARCODE;

        // A null delivery skips both the wallet button and the segment check, leaving BARCODE and
        // the wallet button's layout visibility.
        if(delivery != null) {

            // The wallet button is made visible and given the listener only for a non-empty JWT.
            // Otherwise it keeps its layout visibility and has no listener from this code.
            if (!TextUtils.isEmpty(delivery.getAndroidWalletJwt())) {
                Button btnSaveToAndroidPay = view.findViewById(R.id.presence_sdk_btn_save_to_android_pay);
                this.mView.widgetsWithText.add(btnSaveToAndroidPay);
                btnSaveToAndroidPay.setVisibility(View.VISIBLE);
                btnSaveToAndroidPay.setOnClickListener(ButtonListener);
            }

            // The match is case-insensitive against the enum constant names. A segmentType of
            // "nfc" or "Nfc_Rotating_Symbology" switches to PRESENCE; null or any other value
            // keeps BARCODE.
            if (delivery.segmentType != null &&
                    (delivery.segmentType.equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.NFC.name())
                            || delivery.segmentType.equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.NFC_ROTATING_SYMBOLOGY.name()))){
                this.entryType = EntryType.PRESENCE;
            }

        }

        // The barcode button is shown whatever the delivery holds, and it joins the typeface list.
        Button viewBarcodeBtn = view.findViewById(R.id.presence_sdk_view_barcode_btn_borderless);
        this.mView.widgetsWithText.add(viewBarcodeBtn);
        viewBarcodeBtn.setVisibility(View.VISIBLE);
        viewBarcodeBtn.setOnClickListener(ButtonListener);

        // The details button takes the barcode button's layout params, so both follow the same
        // size and placement rules inside the inflated layout.
        btnTicketDetails.setLayoutParams(viewBarcodeBtn.getLayoutParams());

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows a countdown until the ticket is available; ticketInfo is not read. The timer reports
     * expiry to mView, which is registered as the expiry listener, so reacting to the end of the
     * countdown is left to mView.
     */
    @Override
    public void setupAvailableTicketWithTimer(TmxEventTicketsResponseBody.EventTicket ticketInfo,
                                              long countDownDuration) {
        final View view = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_available_soon, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();

        final AppCompatButton btnTicketDetails = view.findViewById(R.id.presence_sdk_view_caption_bar);
        this.mView.widgetsWithText.add(btnTicketDetails);
        btnTicketDetails.setOnClickListener(ButtonListener);

        final CountdownTimerView barcodeTimer = view.findViewById(R.id.presence_sdk_barcode_timer);
        // countDownDuration is passed to the timer as given; its unit and ticking behaviour are
        // defined by CountdownTimerView.
        barcodeTimer.setCountDownDuration(countDownDuration);
        barcodeTimer.setCountDownExpiredListener(this.mView);
        barcodeTimer.setVisibility(View.VISIBLE);

        // The view is added only after the button and timer are configured. The frame was cleared
        // above, so it stays empty between the two steps.
        this.mflTicketState.addView(view);

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows a non-mobile delivery state. The deliveryServiceType string, matched
     * case-insensitively, picks the icon, label, disclosure and entryType. A null or empty type
     * leaves the whole delivery block as inflated, adds no delivery texts and skips the typeface
     * pass.
     */
    @Override
    public void setupAvailableTicketForDeliveryType(String entryGate,
                                                    String deliveryServiceType) {
        final View view = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_available_with_delivery, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(view);

        final AppCompatTextView tvEntry = view.findViewById(R.id.presence_sdk_tv_entry_description);
        if (!TextUtils.isEmpty(entryGate)) {
            tvEntry.setText(entryGate);
        }
        this.mView.widgetsWithText.add(tvEntry);

        AppCompatButton btnTicketDetails = view.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        if (!TextUtils.isEmpty(deliveryServiceType)) {
            // The combined delivery row is clickable as a whole, so a tap anywhere on it reaches
            // ButtonListener.
            RelativeLayout btnComboDeliveryType = view.findViewById(R.id.presence_sdk_btn_combined_view_delivery_button);
            btnComboDeliveryType.setOnClickListener(ButtonListener);

            AppCompatImageView imgDeliveryTypeIcon = view.findViewById(R.id.presence_sdk_btn_combined_view_delivery_image);
            AppCompatTextView txtDeliveryTextType = view.findViewById(R.id.presence_sdk_btn_combined_view_non_mobile_delivery_text_type);
            AppCompatTextView txtDeliveryTextDisclosure = view.findViewById(R.id.presence_sdk_btn_combined_view_non_mobile_delivery_text_disclosure);

            // Each recognised type stores the chosen drawable id as the icon's tag as well, so the
            // shown icon can be read back with getTag. For example, "printer" matches the PRINTER
            // branch, shows the printer icon and sets PRINT_AT_HOME.
            if ("CREDITCARD".equalsIgnoreCase(deliveryServiceType)) {
                imgDeliveryTypeIcon.setImageResource(R.drawable.presence_sdk_icon_credit_card_btn);
                imgDeliveryTypeIcon.setTag(R.drawable.presence_sdk_icon_credit_card_btn);
                txtDeliveryTextType.setText(R.string.presence_sdk_ticket_view_delivery_type_name_credit_card_entry);
                txtDeliveryTextDisclosure.setText(R.string.presence_sdk_ticket_view_delivery_type_disclosure_not_ticket);
                this.entryType = EntryType.CREDIT_CARD;
            } else if ("PRINTER".equalsIgnoreCase(deliveryServiceType)) {
                imgDeliveryTypeIcon.setImageResource(R.drawable.presence_sdk_icon_printer_on_btn);
                imgDeliveryTypeIcon.setTag(R.drawable.presence_sdk_icon_printer_on_btn);
                txtDeliveryTextType.setText(R.string.presence_sdk_ticket_view_delivery_type_name_print_at_home);
                txtDeliveryTextDisclosure.setText(R.string.presence_sdk_ticket_view_delivery_type_disclosure_not_ticket);
                this.entryType = EntryType.PRINT_AT_HOME;
            } else if ("BOXOFFICE".equalsIgnoreCase(deliveryServiceType)) {
                imgDeliveryTypeIcon.setImageResource(R.drawable.presence_sdk_icon_will_call_btn);
                imgDeliveryTypeIcon.setTag(R.drawable.presence_sdk_icon_will_call_btn);
                txtDeliveryTextType.setText(R.string.presence_sdk_ticket_view_delivery_type_name_pickup_info);
                txtDeliveryTextDisclosure.setText(R.string.presence_sdk_ticket_view_delivery_type_disclosure_not_ticket);
                this.entryType = EntryType.PICK_UP_INFO;
            } else if ("MAIL".equalsIgnoreCase(deliveryServiceType)) {
                imgDeliveryTypeIcon.setImageResource(R.drawable.presence_sdk_envelope);
                imgDeliveryTypeIcon.setTag(R.drawable.presence_sdk_envelope);
                txtDeliveryTextType.setText(R.string.presence_sdk_ticket_view_delivery_type_name_mail);
                txtDeliveryTextDisclosure.setText(R.string.presence_sdk_ticket_view_delivery_type_disclosure_not_ticket);
                this.entryType = EntryType.SENT_BY_MAIL;
            } else if ("NONE".equalsIgnoreCase(deliveryServiceType)) {
                btnComboDeliveryType.setVisibility(View.INVISIBLE);
                imgDeliveryTypeIcon.setVisibility(View.INVISIBLE);
                txtDeliveryTextType.setVisibility(View.INVISIBLE);
                txtDeliveryTextDisclosure.setVisibility(View.INVISIBLE);
            }

            // These lines run for every non-empty type, including NONE, so hidden texts still join
            // the typeface list.
            this.mView.widgetsWithText.add(txtDeliveryTextType);
            this.mView.widgetsWithText.add(txtDeliveryTextDisclosure);
            TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
        }
    }

    /**
     * Lists voided order numbers one per line. Every occurrence of "cop-order-" is removed from
     * each id, and each id is followed by a newline. So ["cop-order-12", "34"] becomes "12\n34\n",
     * with a trailing newline, and an empty list gives empty text.
     */
    @Override
    public void setupVoidedOrder(List<String> voidedOrderIds) {
        final View voidedTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_voided, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(voidedTicketView);

        final TextView orderNumber = voidedTicketView.findViewById(R.id.presence_sdk_tv_voided_order_number);
        this.mView.widgetsWithText.add(orderNumber);

        StringBuilder stringBuilder = new StringBuilder();
        // The loop dereferences the list and each element, so neither the list nor its entries may
        // be null.
        for (String orderId : voidedOrderIds) {
            stringBuilder.append(orderId.replace("cop-order-", ""));
            stringBuilder.append('\n');
        }

        orderNumber.setText(stringBuilder);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Renders exactly like setupVoidedOrder, with the same prefix stripping and newline joining,
     * but on the fake-ticket layout and its own order-number view.
     */
    @Override
    public void setupFakeTicket(List<String> voidedOrderIds) {
        final View fakeTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_fake, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(fakeTicketView);

        final TextView orderNumber = fakeTicketView.findViewById(R.id.presence_sdk_tv_fake_ticket_order_number);
        this.mView.widgetsWithText.add(orderNumber);

        StringBuilder stringBuilder = new StringBuilder();
        for (String orderId : voidedOrderIds) {
            stringBuilder.append(orderId.replace("cop-order-", ""));
            stringBuilder.append('\n');
        }

        orderNumber.setText(stringBuilder);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows a finished transfer. Whether first and last name yield a non-empty string decides the
     * recipient line and the plural resource. transferClaimedCount both selects the plural form
     * and fills its placeholder.
     */
    @Override
    public void setupCompletedTransfer(@Nullable String orderId,
                                       String transferDate,
                                       @Nullable String firstName,
                                       @Nullable String lastName,
                                       int transferClaimedCount) {

        final View completedTransferView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_transfer_completed, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(completedTransferView);

        final AppCompatTextView tvTransferTicketTitle = completedTransferView.findViewById(R.id.presence_sdk_tv_claimed_ticket_title);
        final AppCompatTextView tvTransferTicketRecipient = completedTransferView.findViewById(R.id.presence_sdk_tv_claimed_recipient);

        // CommonUtils merges the two nullable names; only the emptiness of its result is tested
        // here.
        String nameString = CommonUtils.getNameString(firstName, lastName);

        int claimedStringResId;
        // With a name, the "claimed by" plural is used and the name is shown on its own line.
        // Without one, that line is GONE so no empty gap remains, and the plain "claimed" plural
        // is used.
        if (!TextUtils.isEmpty(nameString)) {
            tvTransferTicketRecipient.setText(nameString);
            tvTransferTicketRecipient.setVisibility(View.VISIBLE);
            claimedStringResId = R.plurals.presence_sdk_claimed_ticket_by;
        } else {
            tvTransferTicketRecipient.setVisibility(View.GONE);
            claimedStringResId = R.plurals.presence_sdk_claimed_ticket;
        }

        // getQuantityString takes the count twice: first to choose the plural category for the
        // current locale, then as the format argument. In English, 1 selects the "one" form and 3
        // the "other" form.
        tvTransferTicketTitle.setText(this.mView.getResources().getQuantityString(claimedStringResId,
                transferClaimedCount, transferClaimedCount));

        final AppCompatTextView tvOrderNumber = completedTransferView.findViewById(R.id.presence_sdk_tv_order_number_completed_transfer);
        // A null or empty order id leaves the layout text. Otherwise the "cop-order-" text is
        // removed before the id is formatted into the order-number string.
        if (!TextUtils.isEmpty(orderId)) {
            tvOrderNumber.setText(this.mView.getString(R.string.presence_sdk_tmx_order_number,
                    orderId.replace("cop-order-", "")));
        }

        final AppCompatTextView tvClaimedDate = completedTransferView.findViewById(R.id.presence_sdk_tv_claimed_date);
        // transferDate is parsed with ORIGINAL_FORMAT and printed again through dateFormat. A null
        // date makes parse throw NullPointerException and an unparsable one ParseException; both
        // fall back to the date-less "claimed" text.
        try {
            Date formattedDate = ORIGINAL_FORMAT.parse(transferDate);
            tvClaimedDate.setText(this.mView.getString(R.string.presence_sdk_claimed_on_date, dateFormat.format(formattedDate)));
        } catch (NullPointerException | ParseException ex) {
            Log.d(TAG, "setupCompletedTransfer: Error parsing date", ex);
            tvClaimedDate.setText(R.string.presence_sdk_claimed);
        }

        // The views are added after their text is set. Order does not matter, because the
        // following pass covers the whole list.
        this.mView.widgetsWithText.add(tvTransferTicketTitle);
        this.mView.widgetsWithText.add(tvTransferTicketRecipient);
        this.mView.widgetsWithText.add(tvOrderNumber);
        this.mView.widgetsWithText.add(tvClaimedDate);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows a transfer the recipient has not yet accepted. A cancel button is offered when a
     * transferId exists. transferSentCount drives the plural title the same way the claimed count
     * does in the completed state.
     */
    @Override
    public void setupPendingTransfer(@Nullable String orderId,
                                     boolean isLoading,
                                     @Nullable String transferId,
                                     String transferDate,
                                     @Nullable String firstName,
                                     @Nullable String lastName,
                                     int transferSentCount) {
        final View transferPendingView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_transfer_pending, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(transferPendingView);

        final AppCompatButton btnCancelTransfer = transferPendingView.findViewById(R.id.presence_sdk_btn_cancel_transfer);
        // With a transferId the button is shown, wired and enabled unless isLoading is true.
        // Without one it is only disabled, so its visibility stays as the layout sets it.
        if (transferId != null) {
            btnCancelTransfer.setEnabled(!isLoading);
            btnCancelTransfer.setVisibility(View.VISIBLE);
            btnCancelTransfer.setOnClickListener(ButtonListener);
        } else {
            btnCancelTransfer.setEnabled(false);
        }

        final AppCompatTextView tvPendingTransferTitle = transferPendingView.findViewById(R.id.presence_sdk_tv_transferred_ticket_title);
        final AppCompatTextView tvPendingTransferRecipient = transferPendingView.findViewById(R.id.presence_sdk_tv_transferred_ticket_recipient);

        String nameString = CommonUtils.getNameString(firstName, lastName);

        int sentStringResId;
        if (!TextUtils.isEmpty(nameString)) {
            tvPendingTransferRecipient.setText(nameString);
            tvPendingTransferRecipient.setVisibility(View.VISIBLE);
            sentStringResId = R.plurals.presence_sdk_sent_ticket_to;
        } else {
            tvPendingTransferRecipient.setVisibility(View.GONE);
            sentStringResId = R.plurals.presence_sdk_sent_ticket;
        }

        tvPendingTransferTitle.setText(this.mView.getResources().getQuantityString(sentStringResId,
                transferSentCount, transferSentCount));

        final AppCompatTextView tvPendingTransferDesc = transferPendingView.findViewById(R.id.presence_sdk_tv_transferred_ticket_desc);
        // The description is fixed text and does not depend on any argument.
        tvPendingTransferDesc.setText(this.mView.getString(R.string.presence_sdk_waiting_for_recipient));

        final AppCompatTextView tvOrderNumber = transferPendingView.findViewById(R.id.presence_sdk_tv_order_number);
        if (!TextUtils.isEmpty(orderId)) {
            tvOrderNumber.setText(this.mView.getString(R.string.presence_sdk_tmx_order_number,
                    orderId.replace("cop-order-", "")));
        }

        final AppCompatTextView tvTransferDate = transferPendingView.findViewById(R.id.presence_sdk_tv_transfer_date);
        // The date badge takes the branding colour as its background and the theme's colour for
        // its text, both looked up from the activity on each call.
        tvTransferDate.setBackgroundColor(PresenceSdkBrandingColor.getBrandingColor(this.mView.getActivity()));
        tvTransferDate.setTextColor(PresenceSdkThemeUtil.getTheme(this.mView.getActivity()).getColor());

        // Same parse-and-reformat as the completed transfer. A null or unparsable date falls back
        // to the plain "sent" text.
        try {
            Date formattedDate = ORIGINAL_FORMAT.parse(transferDate);
            tvTransferDate.setText(this.mView.getString(R.string.presence_sdk_sent_on_date, dateFormat.format(formattedDate)));
        } catch (NullPointerException | ParseException ex) {
            Log.d(TAG, "setupPendingTransfer: Error parsing date", ex);
            tvTransferDate.setText(R.string.presence_sdk_sent);
        }

        this.mView.widgetsWithText.add(tvPendingTransferTitle);
        this.mView.widgetsWithText.add(tvPendingTransferRecipient);
        this.mView.widgetsWithText.add(tvPendingTransferDesc);
        this.mView.widgetsWithText.add(tvOrderNumber);
        this.mView.widgetsWithText.add(tvTransferDate);

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }


    /**
     * Shows a resale listing. pendingState hides the cancel and edit buttons and replaces the
     * price line with a pending label. isLoading only disables the buttons, and isF2F removes the
     * whole edit area. The title is the plural listing text plus the optional date suffix from
     * tryParseDate.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void setupPostedTicket(@Nullable TmxPostingDetailsResponseBody.TmxPostingItem tmxPostingItem,
                                  @Nullable String orderId,
                                  boolean pendingState,
                                  boolean isLoading,
                                  int resaleListedCount,
                                  String postedDate,
                                  boolean isF2F) {
        final View postedTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_resale_posted, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(postedTicketView);

        final Button btnCancelPosting = postedTicketView.findViewById(R.id.presence_sdk_btn_cancel_posting);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not move when
        // the listing leaves the pending state.
        btnCancelPosting.setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
        btnCancelPosting.setEnabled(!isLoading);
        // The listener is attached even while the button is invisible; an invisible view gets no
        // touch events, so the listener only matters once the button is shown.
        btnCancelPosting.setOnClickListener(ButtonListener);
        this.mView.widgetsWithText.add(btnCancelPosting);

        Button btnEditPosting;
        final FrameLayout flEditListing;
        btnEditPosting = postedTicketView.findViewById(R.id.presence_sdk_btn_edit_posting);
        flEditListing = postedTicketView.findViewById(R.id.presence_sdk_fl_edit_listing);

        /*
        *   F2F listings hide the edit listing area;
        *   other listings show the edit listing button
        * */
        if (isF2F) {
            // GONE on the frame removes the edit area and its space. The edit button inside is
            // then neither configured nor added to the typeface list.
            flEditListing.setVisibility(View.GONE);
        } else {
            btnEditPosting.setVisibility(pendingState ? View.INVISIBLE : View.VISIBLE);
            btnEditPosting.setEnabled(!isLoading);
            btnEditPosting.setOnClickListener(ButtonListener);
            this.mView.widgetsWithText.add(btnEditPosting);
        }

        final AppCompatTextView tvPostedTitle = postedTicketView.findViewById(R.id.presence_sdk_tv_posted_ticket_title);
        this.mView.widgetsWithText.add(tvPostedTitle);
        // tryParseDate returns either "" or text that starts with a space. Appending it directly
        // gives either the bare plural title or the title followed by the date phrase, with no
        // further checks.
        String postedDateStr = tryParseDate(postedDate);
        tvPostedTitle.setText(this.mView.getResources().getQuantityString(R.plurals.presence_sdk_resale_pending_title,
                resaleListedCount, resaleListedCount) + postedDateStr);

        final AppCompatTextView tvOrderNumber = postedTicketView.findViewById(R.id.presence_sdk_tv_posted_ticket_order_number);
        if (!TextUtils.isEmpty(orderId)) {
            tvOrderNumber.setText(this.mView.getString(R.string.presence_sdk_tmx_order_number,
                    orderId.replace("cop-order-", "")));
        }
        this.mView.widgetsWithText.add(tvOrderNumber);

        final AppCompatTextView tvPostedDate = postedTicketView.findViewById(R.id.presence_sdk_tv_posted_ticket_date);
        tvPostedDate.setBackgroundColor(PresenceSdkBrandingColor.getBrandingColor(this.mView.getActivity()));
        tvPostedDate.setTextColor(PresenceSdkThemeUtil.getTheme(this.mView.getActivity()).getColor());
        this.mView.widgetsWithText.add(tvPostedDate);

        // A pending listing shows the pending label. Otherwise the line shows the listing price
        // when both the item and its ticket price exist, and the bare "listed" text when they do
        // not.
        if (pendingState) {
            tvPostedDate.setText(this.mView.getString(R.string.presence_sdk_listing_pending));
        } else {
            try {
                if (tmxPostingItem != null && tmxPostingItem.getTicketPrice() != null) {
                    tvPostedDate.setText(this.mView.getString(R.string.presence_sdk_listed_at_price,
                            CommonUtils.makePriceWithCurrency(tmxPostingItem.getTicketPrice())));
                } else {
                    tvPostedDate.setText(this.mView.getString(R.string.presence_sdk_listed));
                }
            } catch (NullPointerException ex) {
                Log.d(TAG, "setupPostedTicket: Error parsing date", ex);
                tvPostedDate.setText(this.mView.getString(R.string.presence_sdk_listed));
            }
        }

        final AppCompatTextView tvPostedDescr = postedTicketView.findViewById(R.id.presence_sdk_tv_posted_ticket_descr);
        this.mView.widgetsWithText.add(tvPostedDescr);

        // The payout description appears only when a payout price exists. Otherwise it is GONE and
        // takes no space.
        if (tmxPostingItem != null && tmxPostingItem.getPayoutPrice() != null) {
            tvPostedDescr.setText(this.mView.getResources().getString(R.string.presence_sdk_posted_ticket_description,
                    CommonUtils.makePriceWithCurrency(tmxPostingItem.getPayoutPrice())));
            tvPostedDescr.setVisibility(View.VISIBLE);
        } else {
            tvPostedDescr.setVisibility(View.GONE);
        }

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Turns a posted date into a suffix: a leading space plus the presence_sdk_on_date string
     * holding the reformatted date. It tries ORIGINAL_FORMAT first, then ADDITIONAL_FORMAT. Null
     * or empty input returns "" at once, and if both formats fail, both failures are logged and ""
     * is returned, so callers never receive null.
     */
    private String tryParseDate(String postedDate) {
        if (TextUtils.isEmpty(postedDate)) return "";
        String postedDateStr = "";
        try {
            Date formattedDate = ORIGINAL_FORMAT.parse(postedDate);
            postedDateStr = " " + this.mView.getResources().getString(R.string.presence_sdk_on_date,
                    dateFormat.format(formattedDate));
        } catch (Exception e) {
            Log.e(TAG, "the posting Date field does not comply format " + ORIGINAL_FORMAT);
            try {
                Date formattedDate = ADDITIONAL_FORMAT.parse(postedDate);
                postedDateStr = " " + this.mView.getResources().getString(R.string.presence_sdk_on_date,
                        dateFormat.format(formattedDate));
            } catch (Exception e1) {
                Log.e(TAG, "the posting Date field does not comply format " + ADDITIONAL_FORMAT);
            }
        }
        return postedDateStr;
    }

    /**
     * Shows a completed resale. Host tickets hide the title. Other tickets get a title and payout
     * description only when the posting item has a payout price; otherwise both keep the layout's
     * texts. The bottom line shows the buyer price when known and the plain "sold" text otherwise.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void setupResoldTicket(@Nullable TmxPostingDetailsResponseBody.TmxPostingItem tmxPostingItem,
                                  @Nullable String orderId,
                                  boolean isHostTicket,
                                  int resoldCount,
                                  String soldDate) {
        final View completedResaleView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_resale_completed, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(completedResaleView);

        final AppCompatTextView tvSoldTitle = completedResaleView.findViewById(R.id.presence_sdk_tv_sold_ticket_title);
        final AppCompatTextView tvSoldDescription = completedResaleView.findViewById(R.id.presence_sdk_tv_sold_ticket_desc);
        this.mView.widgetsWithText.add(tvSoldTitle);
        this.mView.widgetsWithText.add(tvSoldDescription);

        String soldDateStr;
        // INVISIBLE keeps the title's space for host tickets. The description is not touched on
        // this path, so it keeps its layout text.
        if (isHostTicket) {
            /*
                Host tickets hide the sold title
             */
            tvSoldTitle.setVisibility(View.INVISIBLE);
        } else if (tmxPostingItem != null && tmxPostingItem.getPayoutPrice() != null) {
            try {
                // Only ORIGINAL_FORMAT is tried here, unlike tryParseDate. An empty soldDate skips
                // parsing, and a parse failure is logged; in both cases the title is still set,
                // just without a date suffix.
                if (!TextUtils.isEmpty(soldDate)) {
                    Date formattedDate = ORIGINAL_FORMAT.parse(soldDate);
                    soldDateStr =
                            " " + this.mView
                                    .getResources()
                                    .getString(
                                            R.string.presence_sdk_on_date,
                                            dateFormat.format(formattedDate)
                                    );
                } else {
                    soldDateStr = "";
                }
            } catch (Exception e) {
                soldDateStr = "";
                Log.e(TAG, "the posting Date field is wrong or empty");
            }

            // The plural title and the date suffix are joined by plain concatenation. The suffix
            // carries its own leading space, so an empty suffix leaves no trailing blank.
            tvSoldTitle.setText(
                    this.mView
                            .getResources()
                            .getQuantityString(
                                    R.plurals.presence_sdk_resale_complete_title,
                                    resoldCount,
                                    resoldCount
                            ) + soldDateStr);
            if (tmxPostingItem.getPayoutPrice() != null) {
                tvSoldDescription.setText(this.mView.getResources().getString(R.string.presence_sdk_sold_ticket_description_with_price,
                        CommonUtils.makePriceWithCurrency(tmxPostingItem.getPayoutPrice())));
            } else {
                tvSoldDescription.setText(this.mView.getString(R.string.presence_sdk_sold_ticket_description));
            }
        }

        final AppCompatTextView tvOrderNumber = completedResaleView.findViewById(R.id.presence_sdk_tv_sold_ticket_order_number);
        this.mView.widgetsWithText.add(tvOrderNumber);
        // A null or empty order id leaves the layout text. The view joins the typeface list either
        // way.
        if (!TextUtils.isEmpty(orderId)) {
            tvOrderNumber.setText(this.mView.getString(R.string.presence_sdk_tmx_order_number,
                    orderId.replace("cop-order-", "")));
        }

        final AppCompatTextView tvSoldDate = completedResaleView.findViewById(R.id.presence_sdk_tv_sold_date);
        this.mView.widgetsWithText.add(tvSoldDate);

        try {
            // This line uses the buyer price, not the payout price used in the description. The
            // NullPointerException catch falls back to the plain "sold" text.
            if (tmxPostingItem != null && tmxPostingItem.getBuyerPrice() != null) {
                tvSoldDate.setText(this.mView.getString(R.string.presence_sdk_sold_at_price,
                        CommonUtils.makePriceWithCurrency(tmxPostingItem.getBuyerPrice())));
            } else {
                tvSoldDate.setText(this.mView.getString(R.string.presence_sdk_sold));
            }
        } catch (NullPointerException ex) {
            Log.d(TAG, "setupResoldTicket: Error parsing date", ex);
            tvSoldDate.setText(this.mView.getString(R.string.presence_sdk_sold));
        }

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows a ready-by calendar for a third-party ticket. Month and day are shown as given,
     * without parsing. If either is null or empty, the whole calendar block is GONE and
     * thirdPartySeatQty is not used.
     */
    @Override
    public void displayThirdPartyTicketReadyBy(int thirdPartySeatQty, String month, String day) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_ready_by,
                        this.mflTicketState, false);

        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView tvStateTitle = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        this.mView.widgetsWithText.add(tvStateTitle);

        AppCompatButton btnTicketDetails = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        // Both parts are required; a month without a day still hides the calendar.
        if (TextUtils.isEmpty(month) || TextUtils.isEmpty(day)) {
            RelativeLayout relativeLayout = thirdPartyTicketView.findViewById(R.id.presence_sdk_rlCalendar);
            relativeLayout.setVisibility(View.GONE);
        } else {
            AppCompatTextView tv_ConfirmedStateTitle = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_confirmed_state_message);
            // The seat quantity selects the plural form and fills its placeholder, as with the
            // transfer titles.
            tv_ConfirmedStateTitle.setText(this.mView.getResources().getQuantityString(
                    R.plurals.presence_sdk_third_party_confirmed_title,
                    thirdPartySeatQty, thirdPartySeatQty));

            AppCompatTextView tvMonth = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_month);
            tvMonth.setText(month);

            AppCompatTextView tvDay = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_day);
            tvDay.setText(day);

            this.mView.widgetsWithText.add(tv_ConfirmedStateTitle);
            this.mView.widgetsWithText.add(tvMonth);
            this.mView.widgetsWithText.add(tvDay);

            TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
        }

        // This pass runs on both branches, so the title ribbon gets the typeface even when the
        // calendar is hidden.
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Static in-progress state. Only the details button and the title ribbon are touched;
     * everything else comes from the layout.
     */
    @Override
    public void displayThirdPartyTicketInProgress() {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_in_progress,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        TextView titleRibbon = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        this.mView.widgetsWithText.add(titleRibbon);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows the generic third-party layout with a ready-date message built from the presenter
     * model's delivery date; ticketInfo is not read. A null delivery date sets the message to ""
     * rather than keeping the layout text.
     */
    @Override
    public void displayThirdPartyTicketInProgressFlashSeats(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_general,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView tvMessage =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_broken_state_message);
        this.mView.widgetsWithText.add(tvMessage);

        String readyDate;
        String messageStr = "";
        // The date comes from mView.mPresenter's model, not from ticketInfo, so the presenter must
        // return a model when this runs.
        Date deliveryDate = this.mView.mPresenter.getModel().getDeliveryDate();
        if (deliveryDate != null) {
            // MONTH_AND_DAY_FORMAT prints the date before it is inserted into the message
            // placeholder.
            readyDate = MONTH_AND_DAY_FORMAT.format(deliveryDate);
            messageStr =
                    this.mView
                            .getResources()
                            .getString(
                                    R.string.presence_sdk_view_ticket_third_party_in_progress_flash_seats_text,
                                    readyDate
                            );
        }
        // This runs on every path, so with no date the message view is set to empty text.
        tvMessage.setText(messageStr);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        AppCompatButton btnMoreInfo =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_more_info);
        btnMoreInfo.setVisibility(View.VISIBLE);
        btnMoreInfo.setOnClickListener(ButtonListener);

        TextView titleRibbon = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        // In this variant the ribbon text is replaced with the not-ready-yet string.
        titleRibbon.setText(R.string.presence_sdk_tickets_are_not_ready_yet);
        this.mView.widgetsWithText.add(titleRibbon);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }


    /**
     * Same flow as the previous date-based variant, with a different message string and no
     * more-info button. The ribbon is also switched to the not-ready-yet text.
     */
    @Override
    public void displayThirdPartyTicketInProgressUPS(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_general,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView tvMessage =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_broken_state_message);

        this.mView.widgetsWithText.add(tvMessage);

        String readyDate;
        String messageStr = "";
        Date deliveryDate = this.mView.mPresenter.getModel().getDeliveryDate();
        if (deliveryDate != null) {
            readyDate = MONTH_AND_DAY_FORMAT.format(deliveryDate);
            messageStr =
                    this.mView
                            .getResources()
                            .getString(
                                    R.string.presence_sdk_view_ticket_third_party_in_progress_ups_text,
                                    readyDate
                            );
        }
        tvMessage.setText(messageStr);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        TextView titleRibbon = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        titleRibbon.setText(R.string.presence_sdk_tickets_are_not_ready_yet);
        this.mView.widgetsWithText.add(titleRibbon);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Puts a fixed message in the generic layout and shows the more-info button. Unlike the two
     * date-based variants, the model is not consulted and the ribbon keeps its layout text.
     */
    @Override
    public void displayThirdPartyTicketInProgressSuperbowl(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_general,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView tvMessage =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_broken_state_message);
        tvMessage.setText(R.string.presence_sdk_view_ticket_third_party_in_progress_superbowl_text);
        this.mView.widgetsWithText.add(tvMessage);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        AppCompatButton btnMoreInfo = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_more_info);
        btnMoreInfo.setVisibility(View.VISIBLE);
        btnMoreInfo.setOnClickListener(ButtonListener);

        TextView titleRibbon = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        this.mView.widgetsWithText.add(titleRibbon);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }


    /**
     * Completed state on its own layout, with details, tracking and package-tracking buttons wired
     * to ButtonListener. No text widget is added here, so the typeface pass only touches widgets
     * already in the shared list.
     */
    @Override
    public void displayThirdPartyTicketCompletedUPS(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_ups_completed,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        AppCompatButton btnMoreInfo =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_tracking_info);
        btnMoreInfo.setOnClickListener(ButtonListener);

        AppCompatButton btnTrackTickets =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_ticket_track_package_btn);
        btnTrackTickets.setOnClickListener(ButtonListener);

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }


    /**
     * Reuses the generic layout with a visible more-info button and a fixed notification message.
     * The ribbon keeps its layout text and ticketInfo is not read.
     */
    @Override
    public void displayThirdPartyTicketDelayedUPS(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_general,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView tvTicketTypeRibbon =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        this.mView.widgetsWithText.add(tvTicketTypeRibbon);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        AppCompatButton btnMoreInfo =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_more_info);
        btnMoreInfo.setVisibility(View.VISIBLE);
        btnMoreInfo.setOnClickListener(ButtonListener);

        AppCompatTextView tvTicketNotificationStateMessage =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_broken_state_message);
        tvTicketNotificationStateMessage.setText(
                this.mView.getString(
                        R.string.presence_sdk_third_party_ticket_notification_state_message_flash_seats
                )
        );
        this.mView.widgetsWithText.add(tvTicketNotificationStateMessage);


        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows a notification message containing a tappable help link. The link text is formatted
     * into the first-part string, then located again with indexOf, so a URLSpan covers exactly
     * that range.
     */
    @Override
    public void setupThirdPartyNotificationTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_notification,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        AppCompatTextView tvTicketTypeRibbon =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        this.mView.widgetsWithText.add(tvTicketTypeRibbon);

        String ticket_notification_link = this.mView.getString(R.string.presence_sdk_third_party_ticket_notification_state_message_second_part);

        String ticket_notification_message = this.mView.getString(
                R.string.presence_sdk_third_party_ticket_notification_state_message_first_part,
                ticket_notification_link);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(ticket_notification_message);

        // indexOf returns the first occurrence. The first-part string must therefore place the
        // link text through its placeholder; if the text were missing, indexStart would be -1 and
        // setSpan would throw.
        int indexStart = ticket_notification_message.indexOf(ticket_notification_link);
        int indexEnd = indexStart + ticket_notification_link.length();
        URLSpan span = new URLSpan("http://support.example/h/customer-service.html?link=help_nav_4_contact") {
            // Keeps the link text without an underline
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from spreading onto text inserted at either
        // edge.
        spannableStringBuilder.setSpan(span, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AppCompatTextView tvTicketNotificationStateMessage =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_broken_state_message);
        // LinkMovementMethod makes the URLSpan react to taps; without it the link would be drawn
        // but would do nothing.
        tvTicketNotificationStateMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvTicketNotificationStateMessage.setText(spannableStringBuilder);
        // The link colour is a fixed SDK colour resource, not the branding colour used by the
        // badges above.
        tvTicketNotificationStateMessage.setLinkTextColor(ContextCompat.getColor(this.mView.getActivity(), R.color.presence_sdk_tm_brand_blue));
        this.mView.widgetsWithText.add(tvTicketNotificationStateMessage);


        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Same shape as the delayed variant: generic layout, visible more-info button and a fixed
     * notification message, with the ribbon left at its layout text.
     */
    @Override
    public void setupThirdPartyNotificationFlashSeatsTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_general,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView tvTicketTypeRibbon =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        this.mView.widgetsWithText.add(tvTicketTypeRibbon);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        AppCompatButton btnMoreInfo =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_more_info);
        btnMoreInfo.setVisibility(View.VISIBLE);
        btnMoreInfo.setOnClickListener(ButtonListener);

        AppCompatTextView tvTicketNotificationStateMessage =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_broken_state_message);
        tvTicketNotificationStateMessage.setText(
                this.mView.getString(
                        R.string.presence_sdk_third_party_ticket_notification_state_message_flash_seats
                )
        );
        this.mView.widgetsWithText.add(tvTicketNotificationStateMessage);

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows a completed third-party ticket with a gate line and a view-tickets button. ticketInfo
     * must not be null, because getEntryGate is called on it. A null or empty gate shows the
     * no-info string.
     */
    @Override
    public void displayThirdPartyTicketCompletedFlashSeats(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_completed_flash_seats,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView gateText = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_gate);
        Button btViewTickets = thirdPartyTicketView.findViewById(R.id.presence_sdk_ticket_view_flash_seats_btn);
        btViewTickets.setOnClickListener(ButtonListener);

        if (!TextUtils.isEmpty(ticketInfo.getEntryGate())) {
            gateText.setText(ticketInfo.getEntryGate());
        } else {
            gateText.setText(R.string.presence_sdk_no_info);
        }

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        AppCompatButton btnMoreInfo =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_more_info);
        btnMoreInfo.setVisibility(View.VISIBLE);
        btnMoreInfo.setOnClickListener(ButtonListener);

        this.mView.widgetsWithText.add(gateText);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows the PDF download control tinted with the branding colour and sets entryType to PDF.
     * Nothing is added to the text list and no typeface pass runs here.
     */
    @Override
    public void displayThirdPartyTicketPDF() {
        // Get and set the view.
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext()).inflate(R.layout.presence_sdk_view_ticket_third_party_pdf,
                this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        RelativeLayout btnComboDeliveryType = thirdPartyTicketView.findViewById(R.id.presence_sdk_btn_download_pdf);
        btnComboDeliveryType.setOnClickListener(ButtonListener);

        // SRC_ATOP draws the tint only over the background's opaque pixels, so the control keeps
        // its shape while taking the branding colour.
        btnComboDeliveryType.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        btnComboDeliveryType.setBackgroundTintList(ColorStateList.valueOf(PresenceSdkBrandingColor.getBrandingColor(this.mView.getContext())));

        AppCompatTextView viewPdfText = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_pdf_title);
        // The title is forced to white for contrast on the tinted control, and the subtitle is
        // hidden, so only the PDF-only title remains.
        viewPdfText.setTextColor(this.mView.getContext().getResources().getColor(R.color.presence_sdk_white));
        viewPdfText.setText(R.string.presence_sdk_view_pdf_tickets_only);

        View viewPdfSubtitle = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_pdf_subtitle);
        viewPdfSubtitle.setVisibility(View.GONE);

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        // MULTIPLY blends the spinner drawable with the branding colour while keeping its
        // transparent areas transparent.
        ProgressBar pbDownloadingPdf = thirdPartyTicketView.findViewById(R.id.presence_sdk_pb_downloading_pdf);
        pbDownloadingPdf.getIndeterminateDrawable().setColorFilter(
                PresenceSdkBrandingColor.getBrandingColor(this.mView.getContext()),
                android.graphics.PorterDuff.Mode.MULTIPLY);

        this.entryType = EntryType.PDF;
    }

    /**
     * Fallback for tickets with no matching state: the ribbon shows ticketInfo.mOrderStatus
     * verbatim. A null status gives empty text, but ticketInfo itself must not be null.
     */
    @Override
    public void setupUnknownTicketPlaceholder(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(
                this.mView.getContext()).inflate(
                R.layout.presence_sdk_view_ticket_third_party_general,
                this.mflTicketState, false
        );
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView titleRibbon =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        this.mView.widgetsWithText.add(titleRibbon);

        titleRibbon.setText(ticketInfo.mOrderStatus);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Same gate and view-tickets pattern as the completed variant above, on its own layout and
     * button id. An empty gate again falls back to the no-info string.
     */
    @Override
    public void displayThirdPartyTicketParkwhiz(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_parkwhiz,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        AppCompatTextView gateText = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_gate);
        Button btViewTickets = thirdPartyTicketView.findViewById(R.id.presence_sdk_ticket_view_parkwhiz_btn);
        btViewTickets.setOnClickListener(ButtonListener);

        if (!TextUtils.isEmpty(ticketInfo.getEntryGate())) {
            gateText.setText(ticketInfo.getEntryGate());
        } else {
            gateText.setText(R.string.presence_sdk_no_info);
        }

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        AppCompatButton btnMoreInfo =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_more_info);
        btnMoreInfo.setVisibility(View.VISIBLE);
        btnMoreInfo.setOnClickListener(ButtonListener);

        this.mView.widgetsWithText.add(gateText);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows delivery location text. Each delivery description line replaces the layout text only
     * when it is non-empty, and a null delivery leaves both lines as inflated.
     */
    @Override
    public void displayThirdPartyTicketSuperbowl(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        // Get and set the view.
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_superbowl,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        // Get the needed variables.
        AppCompatTextView addressLabel = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_location_label);
        AppCompatTextView locationText = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_location);
        View btViewTickets = thirdPartyTicketView.findViewById(R.id.presence_sdk_ticket_view_superbowl_btn);
        btViewTickets.setOnClickListener(ButtonListener);

        // Set the message.
        if (ticketInfo.getDelivery() != null) {
            if (!TextUtils.isEmpty(ticketInfo.getDelivery().descriptionLine1)) {
                addressLabel.setText(ticketInfo.getDelivery().descriptionLine1);
            }
            if (!TextUtils.isEmpty(ticketInfo.getDelivery().descriptionLine2)) {
                locationText.setText(ticketInfo.getDelivery().descriptionLine2);
            }
        }

        AppCompatButton btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        this.mView.widgetsWithText.add(addressLabel);
        this.mView.widgetsWithText.add(locationText);

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows an in-progress mobile transfer with the date from ticketInfo.mDelivery. The date is
     * parsed with TmxConstants.DATE_TIME_FORMAT and printed with a trailing period; when no usable
     * date is present, the no-date message is chosen instead.
     */
    @Override
    public void displayThirdPartyMobileTransferTicketInProgress(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_mobile_transfer_in_progress,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        // Handle the formatting of the date to display.
        TextView progressTextView = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_in_progress_message);
        String dateString = "";
        // A null delivery or a null date leaves dateString empty, which selects the no-date text.
        // If parsing throws, dateString still holds the raw delivery string, and that raw value
        // goes into the dated message.
        if (ticketInfo.mDelivery != null) {
            dateString = ticketInfo.mDelivery.mDeliveryDate;
            try {
                if (dateString != null) {
                    Date date = TmxConstants.DATE_TIME_FORMAT.parse(dateString);
                    // A new formatter is built on each call with the current default locale,
                    // unlike the static MONTH_AND_DAY_FORMAT. The period at the end of its pattern
                    // appears in the output.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy.", Locale.getDefault());
                    dateString = dateFormat.format(date);
                } else {
                    dateString = "";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Display the dates using the proper text.  If none, just show a message saying it is in progress.
        if (dateString.isEmpty()) {
            progressTextView.setText(this.mView.getString(R.string.presence_sdk_view_ticket_third_party_in_progress_flash_seats_text_no_date));
        } else {
            progressTextView.setText(this.mView.getString(R.string.presence_sdk_view_ticket_third_party_in_progress_flash_seats_text, dateString));
        }

        Button btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        Button btnMoreInfo =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_more_info);
        btnMoreInfo.setOnClickListener(ButtonListener);


        TextView titleRibbon = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        this.mView.widgetsWithText.add(titleRibbon);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Shows the completed mobile transfer with the entry gate and a get-tickets button. The entry
     * text joins the shared list, but this method runs no typeface pass, so that text gets the
     * typeface only if another method runs the pass later.
     */
    @Override
    public void displayThirdPartyMobileTransferTicketCompleted(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        /*
         * The main view.
         */
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_mobile_transfer_completed,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        TextView tvEntry = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_entry_description);
        this.mView.widgetsWithText.add(tvEntry);

        String entryGate = ticketInfo.getEntryGate();
        if (!TextUtils.isEmpty(entryGate)) {
            tvEntry.setText(entryGate);
        }

        Button getTickets = thirdPartyTicketView.findViewById(R.id.presence_sdk_btn_get_tickets);
        getTickets.setOnClickListener(ButtonListener);

        Button btnTicketDetails =
                thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);
    }

    /**
     * Reuses the in-progress mobile transfer layout and overwrites both the ribbon and the message
     * with the delayed texts; no date is shown and ticketInfo is not read.
     */
    @Override
    public void displayThirdPartyMobileTransferTicketDelayed(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        final View thirdPartyTicketView = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_ticket_third_party_mobile_transfer_in_progress,
                        this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(thirdPartyTicketView);

        TextView titleRibbon = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_ticket_state);
        titleRibbon.setText(this.mView.getString(R.string.presence_sdk_order_delayed));

        TextView statusTextView = thirdPartyTicketView.findViewById(R.id.presence_sdk_tv_third_party_in_progress_message);
        statusTextView.setText(this.mView.getString(R.string.presence_sdk_third_party_mobile_transfer_ticket_delayed_text));

        Button btnTicketDetails = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_caption_bar);
        btnTicketDetails.setOnClickListener(ButtonListener);

        Button btnMoreInfo = thirdPartyTicketView.findViewById(R.id.presence_sdk_view_more_info);
        btnMoreInfo.setOnClickListener(ButtonListener);

        this.mView.widgetsWithText.add(titleRibbon);
        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }


    /**
     * Streaming Tickets
     */


    @Override
    public void setupStreamingTicketWithTimer(long countDownDuration) {

        // Shows a countdown before a stream can be watched, in the same order as
        // setupAvailableTicketWithTimer. The frame is cleared, the timer is configured with mView
        // as its expiry listener, and only then is the view added.
        final View view = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_streaming_ticket_with_timer, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();

        final Button btnTicketDetails = view.findViewById(R.id.presence_sdk_btn_details);
        this.mView.widgetsWithText.add(btnTicketDetails);
        btnTicketDetails.setOnClickListener(ButtonListener);

        final CountdownTimerView liveStreamTimer = view.findViewById(R.id.presence_sdk_cdt_watch_on);
        liveStreamTimer.setCountDownDuration(countDownDuration);
        liveStreamTimer.setCountDownExpiredListener(this.mView);
        liveStreamTimer.setVisibility(View.VISIBLE);

        this.mflTicketState.addView(view);

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }

    /**
     * Builds the streaming state. An optional title, the details button and a watch button are
     * shown. The watch button appears only when the model has a live-stream link, and it can be
     * recoloured from promoterBranding.
     */
    @Override
    public void setupStreamingAvailableTicket(String aboveButtonText,
                                              TmxEventListResponseBody.PromoterBranding promoterBranding) {
        final View view = LayoutInflater.from(this.mView.getContext())
                .inflate(R.layout.presence_sdk_view_streaming_ticket, this.mflTicketState, false);
        this.mflTicketState.removeAllViews();
        this.mflTicketState.addView(view);

        /*
            Title text before the buttons
         */
        TextView tvEntry = view.findViewById(R.id.presence_sdk_tv_title);
        // The title joins the typeface list only when it is shown. With null or empty text it is
        // GONE and takes no space.
        if (!TextUtils.isEmpty(aboveButtonText)) {
            tvEntry.setVisibility(View.VISIBLE);
            this.mView.widgetsWithText.add(tvEntry);
            tvEntry.setText(aboveButtonText);
        } else {
            tvEntry.setVisibility(View.GONE);
        }

        /*
            Details Button
         */
        Button btnTicketDetails = view.findViewById(R.id.presence_sdk_btn_details);
        this.mView.widgetsWithText.add(btnTicketDetails);
        btnTicketDetails.setOnClickListener(ButtonListener);

        /*
            Watch Live Stream Button
         */
        Button btnWatchOnLN = view.findViewById(R.id.presence_sdk_btn_watch_live_stream);

        // Whether the watch button shows depends on the presenter model's live-stream link, not on
        // the arguments. With no link the button is GONE, and the promoter colour is ignored.
        if (!TextUtils.isEmpty(this.mView.mPresenter.getModel().getLinkForLiveStream())) {
            btnWatchOnLN.setVisibility(View.VISIBLE);
            this.mView.widgetsWithText.add(btnWatchOnLN);

            // change color
            if (promoterBranding != null && promoterBranding.color != null) {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a known colour name; anything
                // else leaves the button's colour.
                try {
                    btnWatchOnLN.setBackgroundColor(Color.parseColor(promoterBranding.color));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Invalid promoter branding color: " + promoterBranding.color);
                }
            }

            // The listener is attached only in the visible branch, so a hidden watch button is
            // never wired.
            btnWatchOnLN.setOnClickListener(ButtonListener);
        } else {
            btnWatchOnLN.setVisibility(View.GONE);
        }

        TypeFaceUtil.setTypeFace(this.mView.widgetsWithText);
    }
}
