/*
 * Builds the ordered rows of title and value for the ticket details screen. onTakeView reads the
 * ticket from the view's arguments, rebuilds mData, wraps it in a new TmxTicketDetailsAdapter and
 * gives that adapter back to the view. onDestroy drops the view, after which refreshView and the
 * resource-based addBlock overloads do nothing. Each row's title is title-cased, and its value is
 * either a String or a list of price breakdown entries. A row is added only when its data is
 * present, and the rows appear in the order the steps run in prepareDataForAdapter.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

final class TmxTicketDetailsPresenter {
    /**
     * Row values have mixed types (String or List of BreakdownPrice), so the adapter has to check
     * which kind each row holds.
     */
    private List<Pair<String, ?>> mData = new ArrayList<>();
    private TmxEventTicketsResponseBody.EventTicket mTicketDetails;
    private TmxTicketDetailsAdapter mAdapter;
    @Nullable private TmxTicketDetailsView mView;

    /**
     * Order matters: the ticket must be read before rows are built, and the rows must be built
     * before the adapter is made from mData.
     */
    void onTakeView(TmxTicketDetailsView view) {
        mView = view;
        if (mView != null) {
            extractDataFromView();
            prepareDataForAdapter();
            mAdapter = new TmxTicketDetailsAdapter(mData);
            refreshView();
        }
    }

    void onDestroy() {
        mView = null;
    }

    private void extractDataFromView() {
        // If the argument is missing this is null, and prepareDataForAdapter then fails on its
        // first field access.
        mTicketDetails = (TmxEventTicketsResponseBody.EventTicket)
                mView.getArguments().getSerializable(TmxTicketDetailsView.TICKET_DETAILS_INFO_KEY);
    }

    private void prepareDataForAdapter() {
        // Clearing first stops a repeated onTakeView from duplicating every row.
        if (!mData.isEmpty()) {
            mData.clear();
        }

        if (mView == null) {
            return;
        }
        Context context = mView.getContext();
        if (context == null) {
            return;
        }

        // Seat, section and row are joined in that order, for example "12/101/C".
        String seatInfo =
                String.format(
                        "%s/%s/%s",
                        mTicketDetails.mSeatLabel,
                        mTicketDetails.mSectionLabel,
                        mTicketDetails.mRowLabel);
        addBlock(R.string.presence_sdk_ticket_details_page_seat_location, seatInfo);

        String eventName = mTicketDetails.mEventName;
        // The event row uses the event name itself as its title and the formatted date as its
        // value, with a default title when the name is empty.
        String eventDate = DateUtil.getFormattedDate(mTicketDetails.mEventDate);
        if (TextUtils.isEmpty(eventName)) {
            eventName = context.getString(R.string.title_event_default);
        }
        addBlock(eventName, eventDate);

        String entryGate = mTicketDetails.mEntryGate;
        if (!TextUtils.isEmpty(entryGate)) {
            addBlock(R.string.presence_sdk_entry_info, entryGate);
        }

        // Precedence runs VIP text, then the host ticket lines joined with CRLF, then the ticket
        // description, then the event description. For example, a non-host ticket with no VIP text
        // goes straight to the ticket description.
        String ticketInfo = "";
        if (!TextUtils.isEmpty(mTicketDetails.vipText)){
            ticketInfo = mTicketDetails.vipText;
        } else {
            if (mTicketDetails.mIsHostTicket && mTicketDetails.mTicketLines != null) {
                StringBuilder ticketInfoToken = new StringBuilder();
                for(String token: mTicketDetails.mTicketLines) {
                    if (ticketInfoToken.length() > 0) {
                        ticketInfoToken.append("\r\n");
                    }
                    ticketInfoToken.append(token);
                }
                ticketInfo = ticketInfoToken.toString();
            }
            if (TextUtils.isEmpty(ticketInfo)) {
                ticketInfo = mTicketDetails.mTicketDescription;
            }
            if (TextUtils.isEmpty(ticketInfo)) {
                ticketInfo = mTicketDetails.mEventDescription;
            }
        }
        if (!TextUtils.isEmpty(ticketInfo)) {
            addBlock(R.string.presence_sdk_ticket_info, ticketInfo);
        }

        boolean isCountDownTimerVisible = false;

        // A countdown counts as visible only when a delivery date is set and the time left until
        // it is positive.
        if (mTicketDetails.mDelivery != null
                && !TextUtils.isEmpty(mTicketDetails.mDelivery.mDeliveryDate)) {
            long millis = mTicketDetails.getDurationToDeliveryDate();
            isCountDownTimerVisible = millis > 0;
        }
        String resolvedBarcode = "";
        // No barcode number is shown while the countdown is visible, or when the delivery service
        // type is CREDITCARD in any letter case.
        if (!isCountDownTimerVisible &&
                !"CREDITCARD".equalsIgnoreCase(mTicketDetails.mDeliveryServiceType)) {
            resolvedBarcode = mTicketDetails.getBarcode();
        }
        if (!TextUtils.isEmpty(resolvedBarcode)) {
            // With barcode v2 off, any resolved barcode is listed. With it on, the barcode is
            // listed only when the delivery segment type is BARCODE or ROTATING_SYMBOLOGY.
            if (!ConfigManager.getInstance(context).mBarcodeV2Enabled
                    || (mTicketDetails.mDelivery != null && (TmxTicketBarcodeModel.SegmentType.BARCODE.name().equalsIgnoreCase(mTicketDetails.mDelivery.segmentType)
                    || TmxTicketBarcodeModel.SegmentType.ROTATING_SYMBOLOGY.name().equalsIgnoreCase(mTicketDetails.mDelivery.segmentType)))) {
                addBlock(R.string.presence_sdk_ticket_details_page_barcode_number, resolvedBarcode);
            }
        }

        String venueName = mTicketDetails.mVenue;
        String venueDetails = mTicketDetails.mVenueDetails;
        // With both name and details, the venue name becomes the title. With only a name, a
        // generic title is used. Details without a name add no row.
        if (!TextUtils.isEmpty(venueName) && !TextUtils.isEmpty(venueDetails)) {
            addBlock(venueName, venueDetails);
        }
        else if (!TextUtils.isEmpty(venueName)) {
            addBlock(R.string.presence_sdk_ticket_details_page_venue_name, venueName);
        }

        if (mTicketDetails.mIsHostTicket) {
            String orderNumber;
            // Host tickets show the order id without its "cop-order-" prefix, so "cop-order-12345"
            // becomes "12345". The event id is used when there is no order id.
            if (TextUtils.isEmpty(mTicketDetails.mOrderId)) {
                orderNumber = mTicketDetails.mEventId;
            }
            else {
                orderNumber = mTicketDetails.mOrderId.replace("cop-order-","");
            }
            if (!TextUtils.isEmpty(orderNumber)) {
                addBlock(R.string.presence_sdk_ticket_details_page_order_number, orderNumber);
            }
        }
        else {
            // get archtics account number
            String accountNumber = UserInfoManager.getArchticsAccountId(UserInfoManager.getInstance (context).getMemberId());
            addBlock(R.string.presence_sdk_ticket_details_page_account_number, accountNumber);
        }

        if(!TextUtils.isEmpty(mTicketDetails.mTicketType)) {
            addBlock(R.string.presence_sdk_ticket_details_page_ticket_type, mTicketDetails.mTicketType);
        }

        if (mTicketDetails.mTicketPriceBreakdown != null && !mTicketDetails.mTicketPriceBreakdown.isEmpty()) {
            // All breakdown amounts are summed for the total row; a face value of 50 plus a fee of
            // 7.5 gives 57.5, which is appended as the last entry.
            double totalAmount = 0;
            for (TmxEventTicketsResponseBody.BreakdownPrice price : mTicketDetails.mTicketPriceBreakdown) {
                totalAmount += price.amount;
            }
            // The new list keeps the total row out of the ticket's own list, but the entries are
            // the same objects, so the description set on the first entry below is also seen
            // through the ticket.
            List<TmxEventTicketsResponseBody.BreakdownPrice> faceValueAndFees = new ArrayList<>(mTicketDetails.mTicketPriceBreakdown);
            TmxEventTicketsResponseBody.BreakdownPrice totalPrice = new TmxEventTicketsResponseBody.BreakdownPrice(totalAmount, context.getString(R.string.presence_sdk_ticket_details_page_ticket_price_total));
            faceValueAndFees.add(totalPrice);
            // The first breakdown entry is relabelled as the face value.
            faceValueAndFees.get(0).description = context.getString(R.string.presence_sdk_ticket_details_price_face_value);
            addBlock(R.string.presence_sdk_ticket_details_page_ticket_price, faceValueAndFees);

        } else if (mTicketDetails.mIsHostTicket || mTicketDetails.mTicketPrice != 0) {
            String ticketPriceValue =  String.valueOf(mTicketDetails.mTicketPrice);
            String ticketPriceCurrency = "$";
            String ticketPriceInfo = String.format("%s%s", ticketPriceCurrency, ticketPriceValue);
            addBlock(R.string.presence_sdk_ticket_details_page_ticket_price, ticketPriceInfo);
        }

        if (!TextUtils.isEmpty(mTicketDetails.mTerms)) {
            addBlock(R.string.presence_sdk_ticket_details_page_terms_and_conditions, mTicketDetails.mTerms);
        }
    }

    /**
     * Resource titles need the view's context, so while no view is attached the row is dropped
     * silently.
     */
    private void addBlock(int titleResource, String desc) {
        if (mView == null) {
            return;
        }
        Context context = mView.getContext();
        if (context == null) {
            return;
        }

        addBlock(context.getString(titleResource), desc);
    }

    /**
     * Both the String-title and the list-title overloads apply the same title casing, so resource
     * titles and data-driven titles look alike.
     */
    private void addBlock(String title, String desc) {
        mData.add(new Pair<>(CommonUtils.toTitleCase(title), desc));
    }

    private void addBlock(int titleResource, List<TmxEventTicketsResponseBody.BreakdownPrice> breakdownData) {
        if (mView == null) {
            return;
        }
        Context context = mView.getContext();
        if (context == null) {
            return;
        }

        addBlock(context.getString(titleResource), breakdownData);
    }

    private void addBlock(String title, List<TmxEventTicketsResponseBody.BreakdownPrice> breakdownData) {
        mData.add(new Pair<>(CommonUtils.toTitleCase(title), breakdownData));
    }

    /**
     * Skipped once onDestroy has cleared the view.
     */
    private void refreshView() {
        if (mView != null) {
            mView.populateEventList(mAdapter);
        }
    }
}
