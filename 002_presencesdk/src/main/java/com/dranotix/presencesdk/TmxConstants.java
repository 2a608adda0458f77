/*
 * Central store of the string keys, service URLs, date patterns and numbers that the rest of the
 * SDK reads by name; constants are grouped into nested classes by feature (login, transfer,
 * events, tickets, resale), so a caller reaches them as TmxConstants.Resale.Payment.X and the
 * like. Most values are compile-time strings, but the DateFormat fields are single shared mutable
 * instances, and isPresenceEnabledDevice is a non-final static flag that any code can flip, so
 * every reader sees the last write. Values that the server sends back, such as status and delivery
 * strings, must match its text exactly, because Java string equality is case- and space-sensitive.
 */
package com.dranotix.presencesdk;

import android.annotation.SuppressLint;
import android.content.Intent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A class contain the Constants for used by all packages in tmx SDK.
 */
@SuppressLint("SimpleDateFormat" )
public final class TmxConstants {

  /**
   * Name of the HTTP header that carries the UID value, kept as the exact header spelling.
   */
  public static final String TMX_HEADER_UWD_KEY = "X-SSL-CERT-UID";
  /**
   * Pattern has no zone field, so text is read and written in the formatter's own time zone, the
   * JVM default unless setTimeZone is called on this shared instance; such a call changes it for
   * every other user of the constant.
   */
  public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * The quoted 'Z' is a literal character, not a zone designator, so this formatter does not
   * switch to UTC by itself; the instant is still computed in the formatter's time zone unless
   * that is set to UTC.
   */
  public static final DateFormat DATE_TIME_UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
  /**
   * Unquoted Z is the RFC 822 offset field, so output ends in a sign and four digits such as
   * +0100, with no colon between hours and minutes.
   */
  public static final DateFormat DATE_TIME_OFFSET_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  /**
   * Date-only and time-only patterns; parsing a full timestamp with one of these reads just its
   * leading part, because SimpleDateFormat stops at the end of the pattern.
   */
  public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
  /**
   * Extension appended to names of files written with Java serialization; names such as
   * EVENTLIST_SER_FILENAME already include it.
   */
  public static final String SERIALIZED_FILE_EXTENSION = ".ser";
  /**
   * Name of the SharedPreferences file; the keys on the following lines are entries inside it.
   */
  public static final String PSDK_SHARED_PREFERENCES_FILE = "psdk_shared_preferences_file";
  public static final String PSDK_SHARED_PREF_PDF_DIALOG_NEED_TO_SHOW = "psdk_shared_preferences_pdf_dialog_need_to_show";
  public static final String PSDK_SHARED_TRANSER_POPUP_NEED_TO_SHOW = "psdk_shared_transfer_popup_need_to_show";
  public static final String PSDK_SHARED_PREF_PASS_TUTORIAL_VIEWED = "psdk_shared_preferences_pass_tutorial_viewed";
  public static final String PSDK_SHARED_PREF_SECRET = "psdk_shared_preferences_secret";
  /**
   * A second, separate preferences file for event-ticket state; the barcode key below belongs to
   * this file, not the one above.
   */
  public static final String EVENT_TICKETS_SHARED_PREFERENCES_FILE = "presence_sdk_event_tickets_prefs";
  public static final String EVENT_TICKETS_FTUE_ROTATING_BARCODE_VISITED_PREF = "barcode_pdf417_visited";
  /**
   * Help page opened from the first-use barcode screen.
   */
  public static final String FTUE_BARCODE_URL_HOW_TO_USE = "https://help.dranotix.com/s/article/MobileEntry";

  /**
   * Whether to launch the tmx app instead of the presence sdk mode.
   * Value: false
   */
  public static final boolean FORCE_TM_APP = false;

  /**
   * A Boolean global variable. It will set to true when we need to showing the presence sdk home screen
   * Default value: false
   */
  public static boolean isPresenceEnabledDevice = false;

  /**
   * Global constants
   */
  public static final class Global {
    /**
     * Same string as Login.HOST_ACCESS_TOKEN_KEY, so storing under one name and reading under the
     * other hits the same entry.
     */
    public static final String HOST_ACCESS_TOKEN = "host_access_token";
    public static final String ARCHTICS_ACCESS_TOKEN = "archtics_access_token";
  }

  /**
   * Constants for Login
   */
  public static final class Login {
    /**
     * Keys under which the login configuration values are stored or passed, not the values
     * themselves.
     */
    public static final String CONSUMER_KEY = "consumer_key";
    public static final String CONSUMER_SECRET = "consumer_secret";
    public static final String CALLBACK_URL = "callback_url";
    /**
     * Base name with no extension of its own, unlike the event list file name, which carries
     * ".ser" already.
     */
    public static final String APIGEE_SERIALIZED_FILE_NAME = "ApigeeConfig";
    public static final String HOST_ACCESS_TOKEN_KEY = "host_access_token";
    public static final String ARCHTICS_ACCESS_TOKEN_KEY = "archtics_access_token";
    public final static String GET_TERMS_URL =  "https://uapi.dranotix.com/tmx/v1/member/account/termsOfUse.json";
    public final static String POST_ACCEPT_TERMS_URL =  "https://uapi.dranotix.com/tmx/v1/member/account/termsOfUse/accept";
    /**
     * Form field name sent with the accept-terms request to name the accepted terms version.
     */
    public final static String POST_ACCEPT_TERMS_VERSION_FIELD = "version";
    public static final String FEDERATED_LOGIN_URL = "https://uapi.dranotix.com/tmx/v1/member/login";
  }

  /**
   * Constants for Ticket transfer flow
   */
  public final static class Transfer {

    /**
     * Constants for Action and URI from @dranotix.com domain.
     */
    public static final String TM_ACTION = "tm_action";
    /**
     * Intent and bundle keys used to hand transfer details between screens.
     */
    public static final String TM_URI = "tm_uri";
    public static final String KEY_EVENT_ID = "event_id";
    public static final String TM_ORDER_ID = "order_id";
    public static final String TM_IS_HOST_TICKET = "is_host_ticket";
    public static final String TM_TRANSFER_ID = "transfer_id";
    public static final String KEY_TRANSFER_URL = "transfer_url";
    public static final String KEY_TRANSFER_TICKETS = "transfer_tickets";
    public static final String KEY_TRANSFER_EVENT_NAME = "transfer_event_name";
    public static final String KEY_TRANSFER_QUANTITY = "transfer_quantity";
    /**
     * Constants for status of the transfer details
     */
    public static final String DETAIL_STATUS_COMPLETE = "complete";
    public static final String DETAIL_STATUS_PENDING = "pending";
    /**
     * Constants for Transfer Status
     */
    public static final String TRANSFER_STATUS_AVAILABLE = "AVAILABLE";
    /**
     * These values contain spaces, e.g. "NOT AVAILABLE", so they must be compared as whole
     * strings.
     */
    public static final String TRANSFER_STATUS_NOT_AVAILABLE = "NOT AVAILABLE";
    public static final String TRANSFER_STATUS_PENDING = "TRANSFER PENDING";
    public static final String TRANSFER_STATUS_COMPLETE = "TRANSFER COMPLETE";
    /**
     * Constant for API URLs
     */
    public static final String TRANSFER_DETAILS_URL = "https://uapi.dranotix.com/tmx/v1/transfers.json";
    /**
     * The %s placeholder takes the transfer id through String.format; for an id of 42 the result
     * ends in "/transfers/42.json".
     */
    public static final String TRANSFER_URL = "https://uapi.dranotix.com/tmx/v1/transfers/%s.json";

    /**
     * Constants for Url parameters for getting transfer details
     */
    public static final class Params {
      /**
       * Query parameter names; the "[]" suffix marks an array parameter that is repeated once per
       * value.
       */
      public final static String EVENT_ID = "eventId";
      public final static String ORDER_ID = "orderId";
      public final static String ORDER_IDS = "orderIds[]";

      /**
       * Private constructor keeps this holder from being instantiated.
       */
      private Params(){}
    }

    /**
     * Error code from the transfer service that signals the account must be linked before the
     * transfer can go on.
     */
    public static final int NEED_TO_LINK_ACCOUNT_ERROR_CODE = 5001;

    /**
     * Private constructor keeps this holder from being instantiated.
     */
    private Transfer(){}
  }

  /**
   * Constants for Events and EventList
   */
  public final class Events {

    /**
     * Written as a full literal, while ALL_TICKETS_URL below is built from
     * TmxGlobalConstants.TMX_BASE_URL, so a change of host has to be made in both places.
     */
    public final static String TMX_EVENTLIST_URL = "https://uapi.dranotix.com/tmx/v1/events.json";
    public final static String EVENTLIST_SER_FILENAME = "TmxEventList.ser";
    /**
     * Both operands are compile-time constants, so the concatenation is folded at compile time
     * into the base URL plus "/tmx/v1/events/tickets.json".
     */
    public final static String ALL_TICKETS_URL = TmxGlobalConstants.TMX_BASE_URL + "/tmx/v1/events/tickets.json";
    /**
     * Same string as Transfer.Params.ORDER_IDS; the tap variants below carry ids for a second kind
     * of order in the same request.
     */
    public final static String TICKETS_URL_PARAM_ORDER_IDS = "orderIds[]";
    public final static String TICKETS_URL_PARAM_TAPORDER_IDS = "tapOrderIds[]";
    public final static String TICKETS_URL_PARAM_EVENT_IDS = "eventIds[]";
    public final static String TICKETS_URL_TAP_EVENT_IDS = "tapEventIds[]";
    /**
     * Query flag telling the tickets service whether the device can use NFC.
     */
    public final static String TICKETS_URL_PARAM_NFC_CAPABLE_DEVICE = "nfcCapableDevice";
    /**
     * Parameter name under which a polling URL is passed.
     */
    public final static String POLLING_URL_PARAM = "pollingUrl";
    /**
     * Bundle key marking whether an event belongs to the host backend.
     */
    public final static String IS_HOST_EVENT = "is_host_event";

    /**
     * Event statuses
     */
    public final class EventStatus {
      /**
       * Event status values as the service spells them, compared by exact string.
       */
      public static final String ONSALE = "ONSALE";
      public static final String OFFSALE = "OFFSALE";
      public static final String CANCELLED = "CANCELLED";
      public static final String POSTPONED = "POSTPONED";
      public static final String RESCHEDULED = "RESCHEDULED";
      public static final String ACTIVE = "ACTIVE";
    }

  }

  /**
   * Constants for tickets
   */
  public final class Tickets {

    /**
     * Tickets Type
     */
    public final static String TICKET_TYPE_VIP = "VIP";

    /**
     * Render status keys
     */
    public static final String RENDER_STATUS_AVAILABLE = "AVAILABLE";
    /**
     * Same strings as the transfer AVAILABLE and NOT AVAILABLE statuses, so a value from one set
     * also equals its match in the other.
     */
    public static final String RENDER_STATUS_NOT_AVAILABLE = "NOT AVAILABLE";

    /**
     * URL of the service
     */
    public static final String TMX_EVENTTICKET_URL = "https://uapi.dranotix.com/tmx/v1/events";

    /**
     * Delivery validation service URL
     */
    public static final String TMX_OTP_TICKETS_URL = "https://uapi.dranotix.com/tmx/v1/events/tickets/deliveries";

    /**
     * Member secret key creation URL
     */
    public static final String TMX_MEMBER_SECRET_URL = "https://uapi.dranotix.com/tmx/v1/member/createSecretKey";

    /**
     * Keys for the selected event
     */
    public final static String SELECTED_EVENT_KEY = "selected_event";
    /**
     * Bundle keys that carry the chosen event's fields between screens.
     */
    public final static String SELECTED_EVENT_NAME_KEY = "selected_event_name_key";
    public final static String SELECTED_EVENT_DESCRIPTION_KEY = "selected_event_description_key";
    public final static String SELECTED_EVENT_ID = "selected_event_id_key";
    public final static String SELECTED_EVENT_IMAGE_URL = "selected_event_image_url";
    public final static String SELECTED_HOST_ORDER_IDS = "selected_host_order_id_key";

    /**
     * Keys for passing ticket objects and their serialized files
     */
    public final static String TICKET_INFOS = "ticket_infos";
    /**
     * Keys for passing ticket collections and for naming their stored copies.
     */
    public final static String EVENT_TICKETS = "event_tickets";
    public final static String CANCELLED_EVENT_TICKET = "cancelled_event_ticket";
    public final static String RESELLABLE_TICKETS = "resellable_tickets";
    public final static String TRANSFERRABLE_TICKETS = "transferrable_tickets";
    /**
     * Complete file name, extension included, for the prefetched ticket data.
     */
    public final static String PREFETCH_TICKETS_SERIALIZED_FILE = "prefetch_tickets.ser";
    public final static String VOIDED_ORDERS = "voided_orders";

    /**
     * Argument keys for the selected tickets
     */
    public final static String SELECTED_TICKETS = "selected_tickets";
    /**
     * Argument key for one ticket info object, as opposed to SELECTED_TICKETS, which names a set
     * of tickets.
     */
    public final static String TICKET_INFO_OBJECT_KEY = "ticket_info_object_key";

    /**
     * Key of the secret key
     */
    public static final String SECRET_KEY = "SECRET_KEY";

    /**
     * Dialog fragment tags
     */
    public static final String TICKET_DETAILS_DIALOG_FRAGMENT_TAG = "ticket_details_dialog";

    /**
     * DELIVERY METHODS
     */
    // Tickets Delivery methods from service
    public static final String TICKET_DELIVERY_CREDIT_CARD = "CREDITCARD";
    /**
     * Delivery method codes as returned by the service; each differs from its constant name, e.g.
     * pickup is "BOXOFFICE".
     */
    public static final String TICKET_DELIVERY_PRINT_AT_HOME = "PRINTER";
    public static final String TICKET_DELIVERY_PICKUP_INFO = "BOXOFFICE";
    public static final String TICKET_DELIVERY_MAIL = "MAIL";
    public static final String TICKET_DELIVERY_NONE = "NONE";

    /**
     * For serialize and deserialize the postingDetails (host and archtics)
     */
    public final static String HOST_POSTING_DETAILS_FILE_NAME_MARKER = "host_postingdetails";
    /**
     * Markers that form part of serialized file names, keeping host and archtics posting and
     * transfer data in separate files.
     */
    public final static String ARCHTICS_POSTING_DETAILS_FILE_NAME_MARKER = "archtics_postingdetails";
    public final static String HOST_TRANSFER_DETAILS_FILE_NAME_MARKER = "host_transferdetails";
    public final static String ARCHTICS_TRANSFER_DETAILS_FILE_NAME_MARKER = "archtics_transferdetails";
    /**
     * Complete file name, unlike the markers above, which are only parts of names.
     */
    public final static String VOIDED_ORDER_SERIALIZED_FILE = "VOIDED_ORDERS.ser";

    /**
     * Bundle flags for past events and series child events.
     */
    public final static String IS_PAST_EVENT = "is_past_event";
    public final static String IS_SERIES_CHILD = "is_series_child";

    /**
     * Keys for the loading state of ticket fetching and the action tied to it.
     */
    public final static String IS_TICKETS_LOADING = "is_loading";
    public final static String IS_TICKETS_LOADING_ACTION = "is_loading_action";
    /**
     * Seat type value for general admission.
     */
    public static final String SEAT_TYPE_GA = "GA";

    //constants used for JumpToOrder
    public static final String COP_ORDER_PREFIX = "cop-order-";
    /**
     * Key for the flag on whether a ticket stub may be shared.
     */
    public static final String TMX_ALLOW_TICKETSTUB_SHARE = "allow_ticketstub_share";

    // JumpToOrder intent action
    public static final String JUMPTOORDER_INTENT_ACTION = Intent.ACTION_VIEW;

    // JumpToEvent intent action
    public static final String JUMPTOEVENT_INTENT_ACTION = "android.intent.action.VIEW_EVENT";

    // JumpTo URI scheme
    public static final String JTO_URI_SCHEME = "https";

    // JumpTo URI authority
    public static final String JTO_URI_AUTHORITY = "www.dranotix.com";

    /**
     * Intent extras for the jump-to-event flow: the search text and the kind of id it holds.
     */
    public static final String EXTRA_JUMPTOEVENT_SEARCH_STRING = "JUMPTOEVENT_search_string";
    public static final String EXTRA_JUMPTOEVENT_ID_TYPE = "JUMPTOEVENT_id_type";

    /**
     * Key naming the ticket to preselect on arrival.
     */
    public static final String TICKET_TO_SELECT = "ticket_to_select";

    /**
     * Flag key telling a screen that it is running inside the posting flow.
     */
    public static final String IS_POSTING_FLOW = "is_posting_flow";

    /**
     * Account link url
     */
    public static final String VERIFICARION_CODE_URL = TmxGlobalConstants.TMX_BASE_URL + "/tmx/v1/postings/accountlink";
    /**
     * External page for saving a pass to the Android Pay wallet.
     */
    public static final String SAVE_TO_ANDROID_PAY_URL = "https://www.android.com/payapp/savetoandroidpay/";
    /**
     * Message text for the posting error that asks the user to link an account, matched as the
     * exact string.
     */
    public static final String POSTING_VERIFICATION_ERROR = "customer need to link account";

      /**
       * Constants for the Third party ticket flow
       */
    public final class ThirdPartyTickets {
      public final class OrderStatus {
        /**
         * Key under which a third-party order status is passed.
         */
        public static final String ORDER_STATUS_KEY = "third_party_order_status_key";
        /**
         * Plain http link to the contact page shown for ticket notifications.
         */
        public static final String TICKET_NOTIFICATION_CONTACT_US_URL = "http://www.dranotix.com/h/customer-service.html?tm_link=help_nav_4_contact";
        /**
         * Third-party order status values, compared by exact string.
         */
        public static final String COMPLETED = "COMPLETED";
        public static final String CONFIRMED = "CONFIRMED";
        public static final String TICKET_NOTIFICATION= "TICKET_NOTIFICATION";
        public static final String FAILED="FAILED";
        public static final String REFUNDED="REFUNDED";
        //Number of hours that separates two ticket delivery dates.
        public static final int DELIVERY_DATE_DIFF_HOURS = 72;
      }

    }
  }

  /**
   * Constants for Resale flows
   */
  public final class Resale {

    //Posting flow
    public static final String POSTING_STATUS_AVAILABLE = "AVAILABLE";
    /**
     * Posting status strings; the pending-cancel value is spelled "CANCELED" with one L, so it
     * must be matched as written.
     */
    public static final String POSTING_STATUS_NOT_AVAILABLE = "NOT AVAILABLE";
    public static final String POSTING_STATUS_POSTED = "POSTED";
    public static final String POSTING_STATUS_PENDING_POSTED = "PENDING POSTED";
    public static final String POSTING_STATUS_PENDING_CANCELLED = "PENDING CANCELED";
    public static final String POSTING_STATUS_SOLD = "SOLD";

    /**
     * Constants for resale payments
     */
    public final class Payment {
      /**
       * Base wallet URL; the three path constants below are relative pieces that a caller joins
       * onto it.
       */
      public final static String TMX_RESALE_PAYMENT_URL = "https://uapi.dranotix.com/tmx/v1/member/wallet";
      public final static String TMX_RESALE_PAYMENT_ACH_PATH = "achAccounts.json";
      public final static String TMX_RESALE_PAYMENT_CREDIT_CARD_PATH = "creditCards.json";
      public final static String TMX_RESALE_PAYMENT_DEBIT_CARD_PATH = "debitCards.json";
      /**
       * Complete URL for fetching all payment methods at once, as opposed to the per-type paths
       * above.
       */
      public final static String TMX_RESALE_ALL_PAYMENT_INFO_URL = "https://uapi.dranotix.com/tmx/v1/member/wallet.json";
      /**
       * Name of the serialized file holding the full payment info.
       */
      public final static String TMX_RESALE_ALL_PAYMENT_SER_FILE = "tmx_all_payments.ser";
      public final static String TMX_RESALE_PAYMENT_ACCOUNT_DETAILS = "payment_account_details";
      /**
       * The delete and edit ACH constants hold the same URL string, as do the credit card delete
       * and edit ones.
       */
      public final static String TMX_RESALE_DELETE_ACH_URL_PATH = "https://uapi.dranotix.com/tmx/v1/member/wallet/achAccounts";
      public final static String TMX_RESALE_EDIT_ACH_URL_PATH = "https://uapi.dranotix.com/tmx/v1/member/wallet/achAccounts";
      public final static String TMX_RESALE_DELETE_DEBIT_URL_PATH = "https://uapi.dranotix.com/tmx/v1/member/wallet/debitCards";
      public final static String TMX_RESALE_DELETE_CREDIT_URL_PATH = "https://uapi.dranotix.com/tmx/v1/member/wallet/creditCards";
      public final static String TMX_RESALE_EDIT_CREDIT_URL_PATH = "https://uapi.dranotix.com/tmx/v1/member/wallet/creditCards";
      /**
       * Payout method values; CHOSEN_PAYOUT_METHOD is the key that carries the selected one.
       */
      public final static String PAYOUT_METHOD_BANK_ACCOUNT = "bank_account";
      public final static String PAYOUT_METHOD_CHECK = "check";
      public final static String PAYOUT_METHOD_ACCOUNT_CREDIT = "account_credit";
      public final static String CHOSEN_PAYOUT_METHOD = "payout_method";

      /**
       * Constants for the payment encryption certificate
       */
      public final class Certificate {
        /**
         * Certificate base URL and the path joined onto it to fetch the payment encryption
         * certificate.
         */
        public final static String TMX_RESALE_PAYMENT_CERT_URL = "https://uapi.dranotix.com/tmx/v1/member/wallet/certificates";
        public final static String TMX_RESALE_PAYMENT_CERT_PATH = "paymentEncryption.json";
      }
    }

    /**
     * Constants for resale postings
     */
    public final class Posting {
      /**
       * Flags telling the resale screen whether it creates a posting or edits an existing one,
       * plus the price bounds for editing.
       */
      public final static String TMX_IS_RESALE = "is_resale";
      public final static String TMX_IS_RESALE_EDIT = "is_resale_edit";
      public final static String TMX_RESALE_EDIT_MAX_PRICE = "resale_edit_max_price";
      public final static String TMX_RESALE_EDIT_MIN_PRICE = "resale_edit_min_price";
      /**
       * Endpoints for the posting policy and the listing price.
       */
      public final static String TMX_POSTING_POLICY = "https://uapi.dranotix.com/tmx/v1/postings/policy";
      public final static String TMX_POSTING_LISTING_PRICE = "https://uapi.dranotix.com/tmx/v1/postings/price";
      /**
       * Keys for the tickets, price and currency of a posting.
       */
      public final static String RESALE_TICKETS = "resale_tickets";
      public final static String POSTING_PRICE = "posting_price";
      public final static String LISTING_PRICE = "listing_price";
      public final static String POSTING_CURRENCY = "posting_currency";
      /**
       * The key string is "clawback_option_id", not a wallet id name, so it must be used as
       * written.
       */
      public final static String POSTING_WALLET_ID = "clawback_option_id";
      /**
       * Base URL for updating postings, while the next constant, with ".json", starts a new one.
       */
      public final static String POSTING_RESALE_UPDATE_URL = "https://uapi.dranotix.com/tmx/v1/postings";
      public final static String TMX_RESALE_INITIATE_URL = "https://uapi.dranotix.com/tmx/v1/postings.json";

      //Keys for the posting object JSON creation
      public final static String TMX_RESALE_EVENT_ID_KEY = "event_id";
      public final static String TMX_RESALE_ORDER_ID_KEY = "order_id";
      public final static String TMX_RESALE_SECTION_KEY = "section";
      public final static String TMX_RESALE_POSTING_SEAT_IDS_KEY = "seat_posting_ids[]";
      public final static String TMX_RESALE_SEAT_IDS_KEY = "ticket_ids[]";

      /**
       * Keys for the deposit and refund accounts chosen for a posting.
       */
      public final static String TMX_RESALE_DEPOSIT_ACCOUNT_LAST_DIGITS_KEY = "deposit_account_last_digits_key";
      public final static String TMX_RESALE_REFUND_ACCOUNT_LAST_DIGITS_KEY = "refund_account_last_digits_key";
      public final static String TMX_RESALE_DEPOSIT_ACCOUNT_TYPE_KEY = "deposit_account_type_key";
      public final static String TMX_RESALE_DEPOSIT_ACH_ACCOUNT_KEY = "deposit_ach_account_key";
      public final static String TMX_RESALE_DEPOSIT_DEBIT_ACCOUNT_KEY = "deposit_debit_account_key";
      public final static String TMX_RESALE_REFUND_ACCOUNT_KEY = "refund_account_key";

      //Key for sending the posting policy to update the posting
      public final static String TMX_RESALE_POSTING_POLICY = "posting_policy";
      /**
       * Keys for the ticket quantity and the action applied to it.
       */
      public final static String TMX_TICKET_QUANTITY_COUNT = "quantity_count";
      public final static String TMX_TICKET_QUANTITY_ACTION = "quantity_action";

      /**
       * Ends in a slash so a posting id can be appended directly to form the delete URL.
       */
      public final static String POSTING_DELETE = "https://uapi.dranotix.com/tmx/v1/postings/";
      public final static String POSTING_ID = "posting_id";
      /**
       * URL for reading postings; POSTINGS_ORDER_IDS_PARAM names the repeated order id parameter.
       */
      public final static String POSTINGS_GET = "https://uapi.dranotix.com/tmx/v1/postings/postings";
      public final static String POSTINGS_ORDER_IDS_PARAM = "order_ids[]";
      /**
       * Field names for a price amount and its currency.
       */
      public final static String AMOUNT_NAME = "amount";
      public final static String CURRENCY_NAME = "currency";
      /**
       * Name of the rounding strategy that rounds prices up to a whole dollar.
       */
      public final static String STRATEGY_ROUND_UP_DOLLAR = "round_up_dollar";


    }

  }

}
