/*
 * Collects the event names and parameter keys sent as analytics, plus enums and property classes
 * that carry those parameters. Property fields are mapped to keys with Gson's SerializedName, and
 * several keys reuse the parameter constants so that a serialized object's keys match the event
 * parameter names. Nested classes group the names by area (device, login, transfer, posting), and
 * all the string constants are package-private.
 */
package com.dranotix.presencesdk.eventanalytic;

import com.google.gson.annotations.SerializedName;

/**
 * Class defines String constants for Analytic
 */
public class AnalyticsConstants {
    /**
     * Constants at this level are shared by several events; EVENT_PARAM_TICKETSNUMBER,
     * EVENT_PARAM_EVENT_ID and EVENT_PARAM_TYPE also serve as JSON keys in the property classes
     * below.
     */
    static final String EVENT_NAME_ACCOUNT_DETAILS = "PSDK: Account Details";
    static final String EVENT_NAME_EVENT_DETAILS = "PSDK: Event Details";
    static final String EVENT_NAME_WALLET = "PSDK: Add To Wallet";
    static final String EVENT_NAME_ENTRY_METHOD = "PSDK: Entry Method";
    static final String EVENT_PARAM_TICKETSNUMBER = "Ticket Count";
    static final String EVENT_PARAM_EVENT_ID = "Event ID";
    static final String EVENT_NAME_TICKET_DETAILS = "PSDK: Ticket Details";
    static final String EVENT_PARAM_TYPE = "Type";

    /**
     * Unlike the other groups this class is package-private, though every group's constants are
     * package-private anyway.
     */
    static final class Device {
        static final String EVENT_NAME_DEVICE = "PSDK: Device";
        static final String EVENT_PARAM_SDK_VERSION = "SDK Version";
        static final String EVENT_PARAM_OSVER = "OS Version";
        static final String EVENT_PARAM_OSTYPE = "OS Type";
        static final String EVENT_PARAM_SCREENSIZE = "Resolution";
        static final String EVENT_PARAM_NFC = "NFC Enabled";
    }

    public static final class Login {
        static final String EVENT_NAME_LOGIN = "PSDK: Login";
        static final String EVENT_NAME_LOGOUT = "PSDK: Logout";
        static final String EVENT_PARAM_TEAM_CLIENT_ID = "Team Client Id";
        static final String EVENT_PARAM_RESULT = "Result";
        static final String EVENT_PARAM_EMAIL = "Email";
    }

    public static final class Transfer {
        static final String EVENT_NAME_TRANSFER_INIT = "PSDK: Transfer Initiated";
        static final String EVENT_NAME_TRANSFER_CANCEL = "PSDK: Transfer Cancelled";
    }

    public static final class Posting {
        static final String EVENT_NAME_POSTING_INITIATED = "PSDK: Posting Initiated";
        static final String EVENT_NAME_POSTING_EDITED = "PSDK: Posting Edit";
        static final String EVENT_NAME_POSTING_CANCELLED = "PSDK: Posting Cancelled";
        static final String EVENT_PARAM_POSTING_ID = "Posting ID";
    }

    /**
     * Each constant has two equal spellings: the Gson name from SerializedName and the string from
     * getValue; for example, THIRDPARTY gives "3PE" both ways.
     */
    public enum Type {
        @SerializedName("Host")
        HOST("Host"),
        @SerializedName("Archtics")
        ARCHTICS("Archtics"),
        @SerializedName("3PE")
        THIRDPARTY("3PE");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * These constants carry no SerializedName, so Gson writes the constant name (for example
     * PICK_UP_INFO), while getValue gives the display text "Pick-up Info".
     */
    public enum EntryType {
        BARCODE("Barcode"),
        CREDIT_CARD("Credit Card"),
        PICK_UP_INFO("Pick-up Info"),
        PRINT_AT_HOME("Print At Home"),
        SENT_BY_MAIL("Sent by Mail"),
        PRESENCE("Presence"),
        PDF("PDF");

        private String value;

        EntryType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Result {
        SUCCESS("Success"),
        FAILURE("Failure");

        private String value;

        Result(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Every property class inherits this field, so each serialized object can carry a "token" key.
     */
    public static abstract class AnalyticProperties {
        @SerializedName("token")
        public String token;
    }

    public static class PostingDetails extends AnalyticProperties {
        /**
         * Keys come from the shared constants, so this field serializes as "Posting ID" and the
         * ticket count as "Ticket Count".
         */
        @SerializedName(Posting.EVENT_PARAM_POSTING_ID)
        public String postingId;
        @SerializedName(AnalyticsConstants.EVENT_PARAM_TICKETSNUMBER)
        public int ticketsNumber;
        @SerializedName("Listing Price")
        public String listingPrice;
        @SerializedName("Payment Method")
        public PaymentMethod paymentMethod;
        @SerializedName("Refund Method")
        public RefundMethod refundMethod;

        /**
         * Gson writes the annotated strings, for example SELLER_CREDIT as "Seller Credit".
         */
        public enum PaymentMethod {
            @SerializedName("Debit Card")
            DEBIT_CARD,
            @SerializedName("ACH")
            ACH,
            @SerializedName("Seller Credit")
            SELLER_CREDIT,
            @SerializedName("Personal Check")
            PERSONAL_CHECK
        }

        /**
         * With no annotations, Gson writes these under their constant names, such as AMEX.
         */
        public enum RefundMethod {
            VISA,
            AMEX,
            MC,
            DINERS,
            DISCOVER;

            /**
             * Matches constant names case-insensitively, so "visa" gives VISA; an unknown code
             * gives null, and a null code throws NullPointerException when equalsIgnoreCase is
             * called on it.
             */
            public static RefundMethod getEnumByString(String code) {
                for (RefundMethod e : RefundMethod.values()) {
                    if (code.equalsIgnoreCase(e.name())) return e;
                }
                return null;
            }
        }

        /**
         * Payment and refund methods stay null unless set afterwards; Gson's default settings
         * leave null fields out of the output.
         */
        public PostingDetails(int ticketsNumber, String postingId, String listingPrice) {
            this.ticketsNumber = ticketsNumber;
            this.postingId = postingId;
            this.listingPrice = listingPrice;
        }

        public PostingDetails() {
        }
    }

    public static class EventDetails extends AnalyticProperties {
        @SerializedName(AnalyticsConstants.EVENT_PARAM_EVENT_ID)
        public String eventId;
        @SerializedName(AnalyticsConstants.EVENT_PARAM_TYPE)
        public Type type;
        @SerializedName(AnalyticsConstants.EVENT_PARAM_TICKETSNUMBER)
        public int ticketCount;
        @SerializedName("Days To Event")
        public int daysToEvent;
        @SerializedName("Posted Ticket Count")
        public int postedTicketCount;
        @SerializedName("Sold Ticket Count")
        public int soldTicketCount;
        @SerializedName("Transferred Ticket Count")
        public int transferredTicketCount;
        @SerializedName("Claimed Ticked Count")
        public int claimedTicketCount;
        @SerializedName("Voided Order Count")
        public int voidedOrderCount;
        @SerializedName("VIP Ticket Count")
        public int vipTicketCount;
        @SerializedName("Credit Card Entry Ticket Count")
        public int creditCardEntryCount;
        @SerializedName("Print At Home Ticket Count")
        public int printAtHomeCount;
        /**
         * Gson uses the key, not the field name, so this count is sent as "Pick-up Info Ticket
         * Count".
         */
        @SerializedName("Pick-up Info Ticket Count")
        public int willCallCount;
        @SerializedName("Sent by Mail Ticket Count")
        public int sentByMailCount;
        @SerializedName("Barcode Entry Ticket Count")
        public int barcodeEntryTicketCount;
        @SerializedName("Delayed Entry Ticket Count")
        public int delayedEntryTicketCount;

        /**
         * Only the event id is set; the type stays null and every count starts at 0 until the
         * caller fills it in.
         */
        public EventDetails(String eventId) {
            this.eventId = eventId;
        }
    }

    /**
     * With no explicit constructor, every count starts at 0 and the token at null.
     */
    public static class AccountDetails extends AnalyticProperties {
        @SerializedName("Event Count")
        public int eventCount;
        @SerializedName("Archtics Event Count")
        public int archticsEventCount;
        @SerializedName("Host Event Count")
        public int hostEventCount;
        @SerializedName("Order Count")
        public int orderCount;
        @SerializedName(EVENT_PARAM_TICKETSNUMBER)
        public int ticketCount;
        @SerializedName("Posted Ticket Count")
        public int postedTicketCount;
        @SerializedName("Sold Ticket Count")
        public int soldTicketCount;
        @SerializedName("Transferred Ticket Count")
        public int transferredTicketCount;
        @SerializedName("Claimed Ticked Count")
        public int claimedTicketCount;
        @SerializedName("3PE Event Count")
        public int thirdPartyEventCount;
        @SerializedName("VIP Ticket Count")
        public int vipTicketCount;
    }
}
