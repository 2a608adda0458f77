/*
 * Turns one EventTicket into the ordered label/value Pair rows that the details adapter displays.
 * getTicketData calls the builders in a fixed order: seat, event name, entry gate, ticket info,
 * barcode, venue, then order id or account number, price, optional purchase date, ticket type,
 * price codes and terms. addResult drops any builder's null result. setVenueInfo, setPurchaseDate
 * and setPriceCodes can append to the passed list themselves, so their rows land wherever the list
 * stands at that call. The price row holds either a "$"-prefixed string or a list of
 * BreakdownPrice ending in a computed total, and the adapter renders the two differently.
 */
package com.dranotix.presencesdk.event_tickets.details;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Pair;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@VisibleForTesting
 final class TmxTicketDetailsHelper {
    /**
     * Transforms the ticket data into a list of label/value pairs
     *
     * @return a list of pairs representing ticket data
     */
    static List<Pair<String, ?>> getTicketData(
            @NonNull Context context,
            @NonNull TmxEventTicketsResponseBody.EventTicket ticketDetails,
            boolean shouldShowPurchaseDate) {

        // Build a list of all the fields that are present for a ticket
        final List<Pair<String, ?>> ticketData = new ArrayList<>();

        // setSeatLocation and setEventName never return null, so every result starts with these
        // two rows.
        addResult(ticketData, setSeatLocation(context, ticketDetails));

        addResult(ticketData, setEventName(context, ticketDetails));

        addResult(ticketData, setEntryInfo(context, ticketDetails));

        addResult(ticketData, setTicketInfo(context, ticketDetails));

        addResult(ticketData, setBarcodeNumber(context, ticketDetails));

        // When the venue has both a name and details, setVenueInfo appends the row itself and
        // returns null, so addResult adds nothing twice.
        addResult(ticketData, setVenueInfo(context, ticketDetails, ticketData));

        // Host tickets show an order number. Other tickets show the account number, which
        // setAccountNumber always wraps in a non-null Pair, so its value is checked here instead.
        if(ticketDetails.mIsHostTicket){
            addResult(ticketData, setOrderId(context, ticketDetails));
        } else {
            Pair<String, String> accountNumber = setAccountNumber(context);
            if(accountNumber.second != null && !accountNumber.second.isEmpty())
                addResult(ticketData, accountNumber);
        }

        addResult(ticketData, setTicketPrice(context, ticketDetails, ticketData));

        // A purchase date that fails to parse is logged and skipped, and the rows after it are
        // still built.
        if(shouldShowPurchaseDate){
            try {
                setPurchaseDate(context, ticketData, ticketDetails);
            } catch (ParseException e) {
                Log.e(TmxTicketDetailsHelper.class.getSimpleName(), e.toString());
            }
        }
        if(!TextUtils.isEmpty(ticketDetails.mTicketType)) {
            ticketData.add(new Pair(context.getString(R.string.presence_sdk_ticket_details_page_ticket_type),
                                ticketDetails.mTicketType));
        }
        // Price codes come after ticket type and before terms because each code is appended in
        // place.
        setPriceCodes(ticketData, ticketDetails);
        if(!TextUtils.isEmpty(ticketDetails.mTerms)) {
            ticketData.add(new Pair(context.getString(R.string.presence_sdk_ticket_details_page_terms_and_conditions),
                    ticketDetails.mTerms));
        }
        return ticketData;
    }

    /**
     * Builds the price row. With a breakdown, it copies the list into a new ArrayList so the
     * ticket's own list is not modified, then appends a total entry. For amounts 40.0 and 5.5, it
     * appends 45.5 under the "total" label. Without a breakdown, a host ticket or a non-zero price
     * becomes a string row.
     */
    @VisibleForTesting
    protected static Pair<String, ?> setTicketPrice(Context context,
                                                  TmxEventTicketsResponseBody.EventTicket ticketDetails,
                                                  List<Pair<String, ?>> ticketData) {

        // Only add the ticket price row if there is a price
        if(ticketDetails.getTicketPriceBreakdown() != null &&
                         ticketDetails.getTicketPriceBreakdown().isEmpty() == false) {

            double totalPriceValue = 0.0D;
            for(TmxEventTicketsResponseBody.BreakdownPrice price :
                            ticketDetails.getTicketPriceBreakdown()) {
                totalPriceValue+=price.getAmount();
            }

            List<TmxEventTicketsResponseBody.BreakdownPrice> priceList =
                    new ArrayList<>(ticketDetails.getTicketPriceBreakdown());

            TmxEventTicketsResponseBody.BreakdownPrice totalPrice =
                    new TmxEventTicketsResponseBody.BreakdownPrice(
                            totalPriceValue,
                            context.getString(
                                    R.string.presence_sdk_ticket_details_page_ticket_price_total));

            // Add the total
            priceList.add(totalPrice);

            // Build the custom line item
            return new Pair(
                    context.getString(R.string.presence_sdk_ticket_details_page_ticket_price),
                    priceList);

        } else if (ticketDetails.mIsHostTicket || ticketDetails.getTicketPrice() != 0.0F) {
            // String.valueOf does no currency formatting, so a price of 25.0 shows as "$25.0", and
            // a host ticket priced 0 shows as "$0.0".
            final String ticketPrice = String.valueOf(ticketDetails.getTicketPrice());
            final String currencySymbol = "$";
            final String ticketPriceWithUnit = String.format("%s%s", currencySymbol, ticketPrice);
            return new Pair(
                    context.getString(R.string.presence_sdk_ticket_details_page_ticket_price),
                    ticketPriceWithUnit);
        }
        // No breakdown, not a host ticket and a zero price: no price row.
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setAccountNumber(Context context) {
        // The account id is looked up from the stored member id and may come back null or empty;
        // getTicketData only adds it when it is non-empty.
        String accNumber = UserInfoManager.getArchticsAccountId(UserInfoManager.getInstance(context).getMemberId());
        return new Pair(context.getString(R.string.presence_sdk_ticket_details_page_account_number), accNumber);
    }

    protected static Pair<String, String> setOrderId(Context context,
                                                   TmxEventTicketsResponseBody.EventTicket ticketDetails) {
        String orderNumber;
        if(TextUtils.isEmpty(ticketDetails.mOrderId)) {
            orderNumber = ticketDetails.mEventId;
        } else {
            // Every occurrence of the "cop-order-" prefix is removed, so "cop-order-123" shows as
            // "123". An empty order id falls back to the event id.
            orderNumber = ticketDetails.mOrderId.replace("cop-order-","");
        }
        if(!TextUtils.isEmpty(orderNumber)) {
           return new Pair(context.getString(R.string.presence_sdk_ticket_details_page_order_number),
                    orderNumber);
        }
        return null;
    }

    @VisibleForTesting
    protected static
    Pair<String, String> setVenueInfo(
            Context context,
            TmxEventTicketsResponseBody.EventTicket ticketDetails,
            List<Pair<String, ?>> ticketData) {
        final String venueName = ticketDetails.mVenue;
        final String venueDetails = ticketDetails.mVenueDetails;

        // With both values present, the venue name itself becomes the label and the details become
        // the value. With only a name, it uses the standard venue label instead.
        if(!TextUtils.isEmpty(venueName) && !TextUtils.isEmpty(venueDetails)){
            ticketData.add(new Pair(venueName, venueDetails));
        } else if(!TextUtils.isEmpty(venueName)) {
            return new Pair(context.getString(R.string.presence_sdk_ticket_details_page_venue_name),
                                venueName);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String,String> setBarcodeNumber(Context context,
                                                         TmxEventTicketsResponseBody.EventTicket ticketDetails) {
        // Stays empty unless the checks below pass, so a blocked barcode yields no row.
        String barcodeNumber = "";
        /*
        Display the barcode if ALL of the following conditions are met:
        1. Event has a barcode
        2. No delivery countdown is running (no delivery date, or the
        delivery date has been reached)
        3. Delivery service type is not CREDITCARD
        */
        boolean showCountDownTimer = false;
        if (ticketDetails.getDelivery() != null &&
                !TextUtils.isEmpty(ticketDetails.getDelivery().getDeliveryDate())) {
            // A positive duration means the delivery date has not been reached yet, so the barcode
            // is withheld.
            long countDownDuration = ticketDetails.getDurationToDeliveryDate();
            showCountDownTimer = countDownDuration > 0;
        }
        // Calling equalsIgnoreCase on the literal lets a null service type pass the check.
        if (!showCountDownTimer && !"CREDITCARD".equalsIgnoreCase(ticketDetails.mDeliveryServiceType)) {
            barcodeNumber = ticketDetails.getBarcode();
        }

        if(!TextUtils.isEmpty(barcodeNumber)) {
            return new Pair(context.getString(R.string.presence_sdk_ticket_details_page_barcode_number),
                                barcodeNumber);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setTicketInfo(Context context,
                                                       TmxEventTicketsResponseBody.EventTicket ticketDetails) {
        String ticketInfoValue = "";

        // VIP text takes priority. Otherwise the value falls back in order: joined host ticket
        // lines, the ticket description, then the event description.
        if(!TextUtils.isEmpty(ticketDetails.getVipText())) {
            ticketInfoValue = ticketDetails.getVipText();
        } else {
            if (ticketDetails.mIsHostTicket && ticketDetails.getTicketLines() != null) {
                final StringBuilder sb = new StringBuilder();
                for (final String s : ticketDetails.getTicketLines()) {
                    // The separator goes only between lines, so ["A","B"] becomes "A\r\nB".
                    if (sb.length() > 0) sb.append("\r\n");

                    sb.append(s);
                }

                ticketInfoValue = sb.toString();
            }

            // Check and set sec description for null tkt line cases
            if (TextUtils.isEmpty(ticketInfoValue))
                ticketInfoValue = ticketDetails.getTicketDescription();
            if (TextUtils.isEmpty(ticketInfoValue))
                ticketInfoValue = ticketDetails.mEventDescription;
        }

        if(!TextUtils.isEmpty(ticketInfoValue)) {
            return new Pair(context.getString(R.string.presence_sdk_ticket_info),
                                ticketInfoValue);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String, String> setEntryInfo(Context context,
                                                      TmxEventTicketsResponseBody.EventTicket ticketDetails) {
        String gateText = ticketDetails.getEntryGate();
        if(!TextUtils.isEmpty(gateText)){
            return new Pair(context.getString(R.string.presence_sdk_entry_info),
                                gateText);
        }
        return null;
    }

    @VisibleForTesting
    protected static Pair<String,String> setEventName(Context context,
                                         TmxEventTicketsResponseBody.EventTicket ticketDetails) {
        // The event name is the label, or a default title when the name is empty. The description
        // is the value and may be null, in which case the adapter hides it.
        final String eventName = ticketDetails.mEventName;
        final String eventDatetime = ticketDetails.mEventDescription;
        return new Pair(
                (!TextUtils.isEmpty(eventName)) ? eventName : context.getString(R.string.title_event_default),
                eventDatetime);
    }

    @VisibleForTesting
    protected static Pair<String, String> setSeatLocation(Context context,
            TmxEventTicketsResponseBody.EventTicket ticketDetails) {
        // A missing part shows as "-". For example, section "101", an empty row and seat "5" give
        // "101/-/5".
        final String section = TextUtils.isEmpty(ticketDetails.mSectionLabel) ? "-" :
                ticketDetails.mSectionLabel;
        final String row = TextUtils.isEmpty(ticketDetails.mRowLabel) ? "-" :
                ticketDetails.mRowLabel;
        final String seat = getSeatInfo(ticketDetails);
        final String seatText = String.format("%s/%s/%s", section, row, seat);

        return new Pair(context.getString(R.string.presence_sdk_ticket_details_page_seat_location),
                seatText);
    }

    @VisibleForTesting
    protected static void addResult(List<Pair<String, ?>> ticketData, Pair<String, ?> data) {
        if (data != null) {
            ticketData.add(data);
        }
    }

    private static String getSeatInfo(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        // For RANGE seats, a quantity of 1 shows the first seat. A larger quantity shows
        // "from-thru", so from "3" and thru "6" give "3-6". A quantity of 0 or less shows "-".
        if (ticketInfo.mSeatType != null && ticketInfo.mSeatType.equalsIgnoreCase("RANGE")) {
            if (ticketInfo.mThirdPartySeatQty == 1) {
                return TextUtils.isEmpty(ticketInfo.mThirdPartySeatFrom) ? "-"
                        : ticketInfo.mThirdPartySeatFrom;
            } else if (ticketInfo.mThirdPartySeatQty > 1) {
                return String.format(
                        Locale.getDefault(),
                        "%s-%s",
                        ticketInfo.mThirdPartySeatFrom,
                        ticketInfo.mThirdPartySeatThru);
            } else {
                return "-";
            }
        } else if (!isGeneralAdmission(ticketInfo) &&
                !(ticketInfo.mSeatLabel == null || ticketInfo.mSeatLabel.length() == 0)) {
            return ticketInfo.mSeatLabel;
        }

        return "-";
    }

    @VisibleForTesting
    static void setPriceCodes(List<Pair<String, ?>> ticketData,
                              TmxEventTicketsResponseBody.EventTicket ticketDetails) {
        if (ticketDetails.getPriceCodes() != null && ticketDetails.getPriceCodes().size() > 0) {
            for (String priceCode : ticketDetails.getPriceCodes()) {
                // Each non-empty code becomes its own row, with the code as the label and "" as
                // the value, so the adapter shows only the code. Duplicate codes each get a row.
                if (priceCode == null || priceCode.length() == 0) continue;
                addResult(ticketData, Pair.create(priceCode, ""));
            }
        }
    }

    private static boolean isGeneralAdmission(TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        return ticketInfo != null && ticketInfo.isGeneralAdmission();
    }

    @VisibleForTesting
    protected static void setPurchaseDate(Context context,
                                          List<Pair<String, ?>> ticketData,
                                TmxEventTicketsResponseBody.EventTicket ticketDetails) throws ParseException {

        // With no purchase date string, no row is added. A malformed string throws ParseException
        // to getTicketData, which logs it.
        if(ticketDetails.mPurchaseDate != null) {
            // The quoted 'Z' is matched as literal text, not as a zone, so the formatter's zone is
            // set to UTC. A new formatter is made per call.
            DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date purchaseDate = dateFormat.parse(ticketDetails.mPurchaseDate);

            String purchaseDateLabel = context.getString(R.string.presence_sdk_purchase_date_label);
            // The parsed Date is passed as the format argument of the date string resource, so
            // that resource decides how the date is shown.
            String purchaseDateValue = context.getString(R.string.presence_sdk_date_format, purchaseDate);

            addResult(ticketData, Pair.create(purchaseDateLabel, purchaseDateValue));
        }
    }

}
