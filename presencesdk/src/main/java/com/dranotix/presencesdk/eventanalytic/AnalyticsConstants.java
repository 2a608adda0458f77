/*
 * Names, property keys and payload classes for analytics events. Grouped string constants give
 * event names and parameter labels. The enums map each constant to a display label through
 * getValue. AccountDetails, EventDetails and PostingDetails extend AnalyticProperties and carry
 * Gson @SerializedName keys, so serializing them with Gson writes these labels as JSON keys, and
 * for annotated enum constants as values. AnalyticsQueue takes its starting batch size and cache
 * cap from the defaults here.
 */
package com.dranotix.presencesdk.eventanalytic;

import com.google.gson.annotations.SerializedName;

public class AnalyticsConstants {
    /**
     * Log tag, visible only within this package.
     */
    static final String ANALYTICS_TAG = "TMXAnalytics";
    /**
     * Starting batchSize of AnalyticsQueue. With 1, putEvent sends as soon as a single event is
     * queued, provided an API key is set, the device is connected and sending is not blocked.
     */
    static final int DEFAULT_BATCH_SIZE = 1;
    /**
     * Starting maxCacheSize of AnalyticsQueue. When an event is queued without being sent and the
     * queue grows past this, the oldest events are polled off, so the 501st event drops the first
     * one.
     */
    static final int DEFAULT_MAX_CACHE_SIZE = 500;

    /**
     * Parameter labels for the device event, which reports SDK and OS version, OS type, resolution
     * and NFC state.
     */
    static final class Device {
        static final String EVENT_NAME_DEVICE = "PSDK: Device";

        static final String EVENT_PARAM_SDK_VERSION = "SDK Version";
        static final String EVENT_PARAM_OSVER = "OS Version";
        static final String EVENT_PARAM_OSTYPE = "OS Type";
        static final String EVENT_PARAM_SCREENSIZE = "Resolution";
        static final String EVENT_PARAM_NFC = "NFC Enabled";
    }

    /**
     * The login and logout event names share the parameter keys below.
     */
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

    /**
     * EVENT_PARAM_POSTING_ID is also the Gson key of PostingDetails.postingId, so changing it
     * changes the serialized payload.
     */
    public static final class Posting {
        static final String EVENT_NAME_POSTING_INITIATED = "PSDK: Posting Initiated";
        static final String EVENT_NAME_POSTING_EDITED = "PSDK: Posting Edit";
        static final String EVENT_NAME_POSTING_CANCELLED = "PSDK: Posting Cancelled";

        static final String EVENT_PARAM_POSTING_ID = "Posting ID";
    }

    static final String EVENT_NAME_ACCOUNT_DETAILS = "PSDK: Account Details";
    static final String EVENT_NAME_EVENT_DETAILS = "PSDK: Event Details";
    static final String EVENT_NAME_WALLET = "PSDK: Add To Wallet";
    static final String EVENT_NAME_ENTRY_METHOD = "PSDK: Entry Method";

    static final String EVENT_NAME_TICKET_DETAILS = "PSDK: Ticket Details";

    /**
     * Reused as the Gson key for PostingDetails.ticketsNumber.
     */
    static final String EVENT_PARAM_TICKETSNUMBER = "Ticket Count";
    static final String EVENT_PARAM_EVENT_ID = "Event ID";
    static final String EVENT_PARAM_TYPE = "Type";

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
     * getValue gives the label used for the entry method, for example PICK_UP_INFO gives "Pick-up
     * Info".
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

        EntryType(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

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
     * Base for every payload class, so each serialized payload gets a "token" key. Nothing in this
     * class sets the token.
     */
    public abstract static class AnalyticProperties {
        @SerializedName("token")
        public String token;
    }

    /**
     * Every count is an int that defaults to 0, so any count a caller leaves unset is serialized
     * as 0.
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
        @SerializedName("Ticket Count")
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

    /**
     * This class provides data set for the <i>View Event Details</i> event.
     */
    public static class EventDetails extends AnalyticProperties {
        /**
         * The event ID.
         */
        @SerializedName("Event ID")
        public String eventId;

        /**
         * The event type (Host, Archtics or 3PE).
         */
        @SerializedName("Type")
        public Type type;

        /**
         * Number of days to the event.
         */
        @SerializedName("Days To Event")
        public int daysToEvent;

        /**
         * The number of tickets.
         */
        @SerializedName("Ticket Count")
        public int ticketCount;

        /**
         * Serialized under "Posted Ticket Count", the same key that AccountDetails uses.
         */
        @SerializedName("Posted Ticket Count")
        public int postedTicketCount;

        /**
         * The number of tickets sold.
         */
        @SerializedName("Sold Ticket Count")
        public int soldTicketCount;

        /**
         * The number of tickets transferred.
         */
        @SerializedName("Transferred Ticket Count")
        public int transferredTicketCount;

        /**
         * The number of tickets claimed.
         */
        @SerializedName("Claimed Ticked Count")
        public int claimedTicketCount;

        /**
         * The number of orders voided.
         */
        @SerializedName("Voided Order Count")
        public int voidedOrderCount;

        /**
         * The number of VIP tickets.
         */
        @SerializedName("VIP Ticket Count")
        public int vipTicketCount;

        /**
         * The number of times Credit Card was used as entry method.
         */
        @SerializedName("Credit Card Entry Ticket Count")
        public int creditCardEntryCount;

        /**
         * The number of times Print at Home option is available.
         */
        @SerializedName("Print At Home Ticket Count")
        public int printAtHomeCount;

        /**
         * The number of times Will Call is available for the ticket.
         */
        @SerializedName("Pick-up Info Ticket Count")
        public int willCallCount;

        /**
         * The number of times Sent by Mail is available for the ticket.
         */
        @SerializedName("Sent by Mail Ticket Count")
        public int sentByMailCount;

        /**
         * The number of times ticket was used for barcode entry method.
         */
        @SerializedName("Barcode Entry Ticket Count")
        public int barcodeEntryTicketCount;

        /**
         * The number of times ticket was used with delayed entry delivery method.
         */
        @SerializedName("Delayed Entry Ticket Count")
        public int delayedEntryTicketCount;

        /**
         * Creates Event Details analytics event object.
         * @param eventId The event ID.
         */
        public EventDetails(String eventId) {
            // Only eventId is set here. type stays null and every count stays 0 until the caller
            // assigns them.
            this.eventId = eventId;
        }
    }

    public static class PostingDetails extends AnalyticProperties {
        /**
         * Gson writes the annotated labels, for example SELLER_CREDIT becomes "Seller Credit".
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

        public enum RefundMethod {
            VISA,
            AMEX,
            MC,
            DINERS,
            DISCOVER;

            /**
             * Matches the constant name ignoring case, so "amex" gives AMEX and an unknown code
             * such as "jcb" gives null. code must be non-null, because equalsIgnoreCase is called
             * on it.
             */
            public static RefundMethod getEnumByString(String code){
                for(RefundMethod e : RefundMethod.values()){
                    if(code.equalsIgnoreCase(e.name())) return e;
                }
                return null;
            }
        }

        @SerializedName(Posting.EVENT_PARAM_POSTING_ID)
        public String postingId;

        @SerializedName(EVENT_PARAM_TICKETSNUMBER)
        public int ticketsNumber;

        @SerializedName("Payment Method")
        public PaymentMethod paymentMethod;

        @SerializedName("Refund Method")
        public RefundMethod refundMethod;

        @SerializedName("Listing Price")
        public String listingPrice;

        /**
         * paymentMethod and refundMethod are left null for the caller to fill in.
         */
        public PostingDetails(int ticketsNumber, String postingId, String listingPrice) {
            this.ticketsNumber = ticketsNumber;
            this.postingId = postingId;
            this.listingPrice = listingPrice;
        }

        /**
         * Leaves every field at its default: null strings and enums, and a zero ticket count.
         */
        public PostingDetails() {}
    }

}
