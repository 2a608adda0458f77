/*
 * Builds the ordered label-value rows for the ticket details screen from one EventTicket.
 * getTicketData calls one builder per row in a fixed order; each builder returns a pair or null,
 * and addResult drops the nulls, so missing data removes its row. Values are Strings, except that
 * the price row can hold a list of BreakdownPrice ending in a computed total. setVenueInfo can add
 * its row to the list directly, and setPriceCodes appends one row per code, so where those calls
 * sit decides where their rows appear.
 */
package com.dranotix.presencesdk.event_tickets.details;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Pair;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.BreakdownPrice;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.login.UserInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@VisibleForTesting
final class TmxTicketDetailsHelper {

    /**
     * The order of the calls below is the on-screen order of rows. Host tickets show an order
     * number where other tickets show the account number.
     */
    static List<Pair<String, ?>> getTicketData(@NonNull Context context,
                                               @NonNull EventTicket ticketDetails) {
        List<Pair<String, ?>> ticketData = new ArrayList<>();
        // Section Seat Row/Location
        addResult(ticketData, setSeatLocation(context, ticketDetails));
        // Get Event name.
        addResult(ticketData, setEventName(context, ticketDetails));
        // Get Entry info
        addResult(ticketData, setEntryInfo(context, ticketDetails));
        // Get Ticket info.
        addResult(ticketData, setTicketInfo(context, ticketDetails));
        //Get Barcode number
        addResult(ticketData, setBarcodeNumber(context, ticketDetails));
        // Add Venue & Address.
        addResult(ticketData, setVenueInfo(context,
                ticketDetails,
                ticketData));
        //Get account/order number
        if (ticketDetails.mIsHostTicket) {
            addResult(ticketData, setOrderId(context, ticketDetails));
        } else {
            addResult(ticketData, setAccountNumber(context));
        }
        //Get ticket price
        addResult(ticketData, setTicketPrice(context, ticketDetails, ticketData));

        // The ticket type and terms rows are added only when their text is non-empty, with the
        // price-code rows placed between them.
        if (!TextUtils.isEmpty(ticketDetails.mTicketType)) {
            ticketData.add(Pair.create(context.getString(R.string.presence_sdk_ticket_details_page_ticket_type),
                    ticketDetails.mTicketType));
        }

        setPriceCodes(ticketData, ticketDetails);

        if (!TextUtils.isEmpty(ticketDetails.mTerms)) {
            ticketData.add(Pair.create(context.getString(R.string.presence_sdk_ticket_details_page_terms_and_conditions),
                    ticketDetails.mTerms));
        }
        return ticketData;
    }

    @VisibleForTesting
    protected static Pair<String, ?> setTicketPrice(final Context context, final EventTicket ticketDetails, List<Pair<String, ?>> ticketData) {
        // With a breakdown, the row value is a copy of the list plus a computed total. For amounts
        // 50.0 and 7.5, the total is 57.5 and the list holds three entries, the last being the
        // total.
        if (ticketDetails.getTicketPriceBreakdown() != null && !ticketDetails.getTicketPriceBreakdown().isEmpty()) {
            double totalPriceValue = 0;
            for(BreakdownPrice price : ticketDetails.getTicketPriceBreakdown()) {
                totalPriceValue += price.getAmount();
            }

            List<BreakdownPrice> priceList = new ArrayList<>(ticketDetails.getTicketPriceBreakdown());
            BreakdownPrice totalPrice = new BreakdownPrice(
                    totalPriceValue,
                    context.getString(R.string.presence_sdk_ticket_details_page_ticket_price_total));
            priceList.add(totalPrice);
            priceList.get(0).setDescription(context.getString(R.string.presence_sdk_ticket_details_price_face_value));
            return new Pair<>(context.getString(R.string.presence_sdk_ticket_details_page_ticket_price), priceList);
        } else if (ticketDetails.mIsHostTicket || ticketDetails.getTicketPrice() != 0) {
            String ticketPrice = String.valueOf(ticketDetails.getTicketPrice());
            String currencySymbol = "$";
            String ticketPriceWithUnit = String.format("%s%s", currencySymbol, ticketPrice);
            return new Pair<>(context.getString(R.string.presence_sdk_ticket_details_page_ticket_price), ticketPriceWithUnit);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setAccountNumber(Context context) {
        // The account id is derived from the stored member id. This row is returned every time,
        // even when that id is empty.
        String accNumber = UserInfoManager.getArchticsAccountId(UserInfoManager.getInstance(context).getMemberId());
        return Pair.create(context.getString(R.string.presence_sdk_ticket_details_page_account_number),
                accNumber);
    }

    protected static Pair<String, String> setOrderId(Context context, final EventTicket ticketDetails) {
        String orderNumber;
        // An empty order id falls back to the event id. Otherwise every occurrence of cop-order-
        // is removed, so cop-order-12345 becomes 12345.
        if (TextUtils.isEmpty(ticketDetails.mOrderId)) {
            orderNumber = ticketDetails.mEventId;
        } else {
            orderNumber = ticketDetails.mOrderId.replace("cop-order-", "");
        }

        // There is no row when both the order id and the event id are empty.
        if (!TextUtils.isEmpty(orderNumber)) {
            return Pair.create(context.getString(R.string.presence_sdk_ticket_details_page_order_number),
                    orderNumber);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setVenueInfo(final Context context, final EventTicket ticketDetails,
                                                       List<Pair<String, ?>> ticketData) {
        String venueName = ticketDetails.mVenue;
        String venueDetails = ticketDetails.mVenueDetails;

        // With both a name and details, the row is added here directly, using the venue name as
        // its label, and null is returned so addResult adds nothing more. With only a name, a
        // labelled row is returned. With no name, there is no row.
        if (!TextUtils.isEmpty(venueName) && !TextUtils.isEmpty(venueDetails)) {
            ticketData.add(Pair.create(venueName, venueDetails));
        } else if (!TextUtils.isEmpty(venueName)) {
            return Pair.create(context.getString(R.string.presence_sdk_ticket_details_page_venue_name),
                    venueName);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setBarcodeNumber(final Context context, final EventTicket ticketDetails) {
        String barcodeNumber;
        boolean showCountDownTimer = false;
        // The barcode is hidden while a delivery date is set and the remaining duration to it is
        // positive. It is also hidden for CREDITCARD delivery, matched without regard to case.
        if (ticketDetails.getDelivery() != null && !TextUtils.isEmpty(ticketDetails.getDelivery().getDeliveryDate())) {
            long countDownDuration = ticketDetails.getDurationToDeliveryDate();
            showCountDownTimer = countDownDuration > 0;
        }

        if (showCountDownTimer || "CREDITCARD".equalsIgnoreCase(ticketDetails.mDeliveryServiceType)) {
            barcodeNumber = "";
        } else {
            barcodeNumber = ticketDetails.getBarcode();
        }

        if (!TextUtils.isEmpty(barcodeNumber)) {
            return Pair.create(context.getString(R.string.presence_sdk_ticket_details_page_barcode_number),
                    barcodeNumber);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setTicketInfo(Context context, final EventTicket ticketDetails) {
        String ticketInfoValue = "";
        // Text comes from the first non-empty source: VIP text, then, for host tickets, the ticket
        // lines, then the ticket description, then the event description.
        if (!TextUtils.isEmpty(ticketDetails.getVipText())) {
            ticketInfoValue = ticketDetails.getVipText();
        } else {
            if (ticketDetails.mIsHostTicket && ticketDetails.getTicketLines() != null) {
                final StringBuilder sb = new StringBuilder();
                for (String s : ticketDetails.getTicketLines()) {
                    // CRLF goes only between lines, so two lines a and b give a, CRLF, b, with no
                    // trailing break.
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append(s);
                }
                ticketInfoValue = sb.toString();
            }
            if (TextUtils.isEmpty(ticketInfoValue)) {
                ticketInfoValue = ticketDetails.getTicketDescription();
            }
            if (TextUtils.isEmpty(ticketInfoValue)) {
                ticketInfoValue = ticketDetails.mEventDescription;
            }
        }

        if (!TextUtils.isEmpty(ticketInfoValue)) {
            return Pair.create(context.getString(R.string.presence_sdk_ticket_info),
                    ticketInfoValue);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setEntryInfo(final Context context, final EventTicket ticketDetails) {
        String gateText = ticketDetails.getEntryGate();
        if (!TextUtils.isEmpty(gateText)) {
            return Pair.create(context.getString(R.string.presence_sdk_entry_info),
                    gateText);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setEventName(final Context context, final EventTicket ticketDetails) {
        // The label is the event name, or a default title when the name is empty. The value is the
        // event description; when it is empty, the adapter shows only the label.
        String eventName = ticketDetails.mEventName;
        String eventDatetime = ticketDetails.mEventDescription;

        if (TextUtils.isEmpty(eventName)) {
            eventName = context.getString(R.string.title_event_default);
        }

        return Pair.create(eventName, eventDatetime);
    }

    @VisibleForTesting
    protected static Pair<String, String> setSeatLocation(final Context context, final EventTicket ticketDetails) {
        // Empty parts become dashes, so section 101, no row and seat 5 give 101/-/5.
        String section = TextUtils.isEmpty(ticketDetails.mSectionLabel) ? "-" : ticketDetails.mSectionLabel;
        String row = TextUtils.isEmpty(ticketDetails.mRowLabel) ? "-" : ticketDetails.mRowLabel;
        String seat = getSeatInfo(ticketDetails);
        String seatText = String.format("%s/%s/%s", section, row, seat);
        return Pair.create(context.getString(R.string.presence_sdk_ticket_details_page_seat_location),
                seatText);
    }

    /**
     * A null result means no row and is skipped.
     */
    @VisibleForTesting
    protected static void addResult(List<Pair<String, ?>> ticketData, Pair<String, ?> data) {
        if (data != null) {
            ticketData.add(data);
        }
    }

    /**
     * For RANGE seats, matched without regard to case, the quantity decides the text: one seat
     * shows the start seat, several show start and end such as 4-6, and zero or less shows a dash.
     * Other seats show a dash for general admission, or else the seat label, or a dash when the
     * label is empty.
     */
    private static String getSeatInfo(final EventTicket ticketInfo) {
        String seatInfo;
        if(ticketInfo.mSeatType != null && ticketInfo.mSeatType.equalsIgnoreCase("RANGE")) {
            if(ticketInfo.mThirdPartySeatQty == 1) {
                seatInfo = TextUtils.isEmpty(ticketInfo.mThirdPartySeatFrom)? "-" : ticketInfo.mThirdPartySeatFrom;
            }else if(ticketInfo.mThirdPartySeatQty > 1) {
                seatInfo = String.format(Locale.getDefault(),"%s-%s",ticketInfo.mThirdPartySeatFrom, ticketInfo.mThirdPartySeatThru);
            } else {
                seatInfo = "-";
            }
        }
        else {
            if(isGeneralAdmission(ticketInfo)) {
                seatInfo = "-";
            } else {
                seatInfo = (ticketInfo.mSeatLabel != null && ticketInfo.mSeatLabel.length() != 0) ? ticketInfo.mSeatLabel : "-";
            }
        }

        return seatInfo;
    }

    @VisibleForTesting
    static void setPriceCodes(List<Pair<String, ?>> ticketData,
                              EventTicket ticketDetails) {
        // Each non-empty code becomes its own row, with the code as label and an empty value, so
        // the adapter hides the value view.
        if (ticketDetails.getPriceCodes() != null && ticketDetails.getPriceCodes().size() > 0) {
            for (final String priceCode : ticketDetails.getPriceCodes()) {
                if ((priceCode != null) && (priceCode.length() != 0)) {
                    addResult(ticketData, Pair.create(priceCode, ""));
                }
            }
        }
    }

    /**
     * A null ticket counts as not general admission.
     */
    private static boolean isGeneralAdmission(EventTicket ticketInfo) {

        return ticketInfo != null && ticketInfo.isGeneralAdmission();
    }
}
