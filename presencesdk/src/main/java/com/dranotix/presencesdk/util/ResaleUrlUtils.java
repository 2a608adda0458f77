/*
 * Builds resale and seller-wallet endpoint URLs, all rooted at TMX_BASE_URL plus TMX_URL_CONFIG.
 * Most methods return a fixed path or insert one id into a path. The posting policy URL is the
 * involved one: for host events it lists order ids and seat posting ids, while for other events
 * getUnbundledTicketIds expands multi-seat listings into one ticket id per seat. Card URLs pick a
 * debitCards or creditCards path from the PaymentCard value.
 */
package com.dranotix.presencesdk.util;

import android.text.TextUtils;

import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.resale.TmxSetupPaymentAccountView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ResaleUrlUtils {

    private static final String TAG = ResaleUrlUtils.class.getSimpleName();

    private ResaleUrlUtils() {
        // Private Constructor to prevent instantiation.
    }

    public static String getSellerProfileInfoUrl() {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/postings/profile";
    }

    public static String getPaymentCertificateUrl() {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +"/member/wallet/certificates/paymentEncryption.json";
    }

    /**
     * Same path as getUpdatePostingUrl below but under the "/mfa" prefix; neither adds a ".json"
     * suffix.
     */
    public static String getUpdatePostingUrlForMFA(String mPostingId) {
        return TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG
                + "/mfa/postings/"
                + mPostingId;
    }

    public static String getUpdatePostingUrl(String mPostingId) {
        return TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG
                + "/postings/"
                + mPostingId;
    }

    public static String getInitiateListingMfaUrl() {
        return TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG
                + "/mfa/postings.json";
    }

    public static String getInitiatePostingUrl() {
        return TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG
                + "/postings.json";
    }

    /**
     * Reads the event id, and in the non-host branch also the section label, from the first ticket
     * only, so the list must be non-empty and its tickets are treated as sharing one event.
     */
    public static String getPostingPolicyUrl(boolean isHostEvent, List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        StringBuilder postingPolicyBuilder = new StringBuilder(TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG + "/postings/policy");
        if (isHostEvent || null == eventTickets) {
            postingPolicyBuilder.append("?event_id=");
            postingPolicyBuilder.append(eventTickets.get(0).mEventId);
            // A HashSet drops repeated order ids, so several tickets from one order add a single
            // order_id; the set's iteration order, and so the order of these parameters, is not
            // fixed.
            Set<String> orderIds = new HashSet<String>();
            for (int i = 0; i < eventTickets.size(); ++i) {
                orderIds.add(eventTickets.get(i).mOrderId);
            }

            for (String orderId : orderIds) {
                postingPolicyBuilder.append("&order_id=");
                postingPolicyBuilder.append(orderId);
            }

            // Unlike order ids, seat posting ids are not deduplicated: each ticket adds one pair.
            for (TmxEventTicketsResponseBody.EventTicket eventTicket: eventTickets) {
                postingPolicyBuilder.append("&seat_posting_ids[]=");
                postingPolicyBuilder.append(eventTicket.mSeatPostingId);
            }
        } else {
            // For example, with ids x and y, event E and section S, the query becomes
            // "?ticket_ids[]=x&ticket_ids[]=y&event_id=E&section=S".
            List<String> ticketIds = getUnbundledTicketIds(eventTickets);
            boolean questionMarkIncluded = false;
            for (String ticketId : ticketIds) {
                if (!questionMarkIncluded) {
                    questionMarkIncluded = true;
                    postingPolicyBuilder.append('?');
                } else {
                    postingPolicyBuilder.append('&');
                }
                postingPolicyBuilder.append(String.format("%s=%s", "ticket_ids[]", ticketId));
            }
            postingPolicyBuilder
                    .append(String.format("&%s=%s", "event_id", eventTickets.get(0).mEventId))
                    .append(String.format("&%s=%s", "section", eventTickets.get(0).mSectionLabel));
        }

        Log.d("Posting Policy", "Url "+postingPolicyBuilder.toString());
        return postingPolicyBuilder.toString();

    }

    private static List<String> getUnbundledTicketIds(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        ArrayList<String> ticketIds = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket ticket : tickets) {
            if (ticket.mResaleListedCount > 1) {
                int resaleCount = ticket.mResaleListedCount;
                String[] seatLocation = null;
                if (ticket.mTicketId != null) {
                    // Pattern.quote is needed because split takes a regex, where a bare "." would
                    // match every character.
                    seatLocation = ticket.mTicketId.split(Pattern.quote("."));
                }
                if (seatLocation != null && seatLocation.length == 4) {
                    for (int i = 0; i < resaleCount; i++) {
                        // A last part that is not an integer makes parseInt throw
                        // NumberFormatException, which propagates out of the URL builder.
                        int seat = Integer.parseInt(seatLocation[3]) + i;
                        // Keeps everything up to and including the last dot and appends the
                        // incremented number, so leading zeros in the seat part are lost: "07"
                        // becomes 7.
                        String ticketId = ticket.mTicketId.substring(0, ticket.mTicketId.lastIndexOf(".") + 1) + seat;
                        ticketIds.add(ticketId);
                    }
                } else {
                    ticketIds.add(ticket.mTicketId);
                }
            } else {
                ticketIds.add(ticket.mTicketId);
            }
        }

        return ticketIds;
    }

    public static String getCancelPostingsUrl(TmxEventTicketsResponseBody.EventTicket mEventTicket) {
        StringBuilder stringBuilder = new StringBuilder(
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/postings/");
        // Returns an empty string instead of a URL when the posting id is null or empty, so
        // callers must check the result before making a request.
        if(TextUtils.isEmpty(mEventTicket.mPostingId)) {
            Log.e(TAG, "Posting id is missing for a cancel posting endpoint call.");
            return "";
        }
        stringBuilder.append(mEventTicket.mPostingId);
        return stringBuilder.toString();
    }

    public static String getEditCreditCardUrl(String walletId) {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/wallet"
                + "/creditCards/" + walletId + ".json";
    }

    /**
     * Only DEBIT selects the debit path; CREDIT and any other value, null included, use the credit
     * card path, which is the same URL getEditCreditCardUrl builds.
     */
    public static String constructDeleteCardUrl(TmxSetupPaymentAccountView.PaymentCard paymentCard, String walletId) {
        String url;
        if (paymentCard == TmxSetupPaymentAccountView.PaymentCard.DEBIT) {
            url = getDeleteDebitCardUrl(walletId);
        } else {
            url = getDeleteCreditCardUrl(walletId);
        }
        return url;
    }

    private static String getDeleteDebitCardUrl(String walletId) {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/wallet"
                + "/debitCards/" + walletId + ".json";
    }

    private static String getDeleteCreditCardUrl(String walletId) {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/wallet"
                + "/creditCards/" + walletId + ".json";
    }

    public static String constructAddNewCardRequestUrl(TmxSetupPaymentAccountView.PaymentCard paymentCard) {
        String cardPath = "";
        // Switching on a null value throws NullPointerException. A constant other than CREDIT or
        // DEBIT leaves cardPath empty, and the result then ends in "/member/wallet/".
        switch (paymentCard) {
            case CREDIT:
                cardPath = "creditCards.json";
                break;
            case DEBIT:
                cardPath = "debitCards.json";
                break;
        }

        return String.format("%s/%s",
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/wallet",
                cardPath);
    }

    public static String getAddBankAccountUrl() {
        return String.format("%s/%s",
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/wallet",
                "achAccounts.json");
    }

    /**
     * Edit and delete build the same ".../member/wallet/achAccounts/{walletId}.json" URL.
     */
    public static String getEditBankAccountUrl(String walletId) {
        return String.format(TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +
                        "/member/wallet/achAccounts/%s.json", walletId);
    }

    public static String getDeleteBankAccountUrl(String walletId) {
        String deleteAchUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +"/member/wallet/achAccounts";
        return String.format("%s/%s.json", deleteAchUrl, walletId);
    }

    public static String getFanWalletTokenUrl() {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/wallet"
                + "/token.json";
    }
}
