/*
 * Defines the action strings and extra keys for analytics intents raised during the presence flow,
 * and sends those intents within the app. The nested Action class holds intent action names
 * grouped by screen or flow, and Data holds the keys under which event details travel as intent
 * extras. A caller builds an Intent with one Action value, puts extras keyed by Data constants,
 * and passes it to sendAnalyticEvent, which posts it through LocalBroadcastManager so only
 * receivers registered with that manager in the same process get it. The String overload covers
 * events that carry no extras.
 */
package com.dranotix.presencesdk.eventanalytic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Intents for the events of app in presence flow.
 */
public final class PresenceEventAnalytics {
    /**
     * Receivers match these values exactly through an IntentFilter, so each string must stay
     * stable once shipped; they share the eventanalytic.action prefix to keep them apart from
     * other apps' actions.
     */
    public final static class Action {

        /**
         * The + only splits the source line: the value is one continuous string with no space or
         * separator inserted at the break.
         */
        public static final String ACTION_MYTICKETSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action" +
                ".MYTICKETSCREENSHOWED";
        //Manage tickets screen.
        public static final String ACTION_MANAGETICKETSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic" +
                ".action.MANAGETICKETSCREENSHOWED";

        //Manage tickets -> resale screen
        public static final String ACTION_ADDPAYMENTINFOSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic" +
                ".action.ADDPAYMENTINFOSCREENSHOWED";
        public static final String ACTION_REVIEWPOSTINGSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic" +
                ".action.REVIEWPOSTINGSCREENSHOWED";
        public static final String ACTION_POSTINGCONFIRMATIONSCREENSHOWED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.POSTINGCONFIRMATIONSCREENSHOWED";

        public static final String ACTION_CANCELPOSTINGSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic" +
                ".action.CANCELPOSTINGSCREENSHOWED";
        public static final String ACTION_CANCELPOSTINGCONFIRMSCREENSHOWED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.CANCELPOSTINGCONFIRMSCREENSHOWED";

        public static final String ACTION_MYTICKETBARCODESCREENSHOWED = "com.dranotix.presencesdk.eventanalytic" +
                ".action.MYTICKETBARCODESCREENSHOWED";
        public static final String ACTION_TICKETDETAILSSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic" +
                ".action.TICKETDETAILSSCREENSHOWED";
        public static final String ACTION_TICKETSTUBIMAGESHARED = "com.dranotix.presencesdk.eventanalytic" +
                ".action.TICKETSTUBIMAGESHARED";


        //Federated login and linking
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_SHOWED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_SHOWED";
        /**
         * Unlike the screen actions above, the values in this group repeat the ACTION_ prefix
         * after the action segment, so a receiver typing the string by hand must include it.
         */
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED";
        public static final String ACTION_FED_LOGIN_SCREEN_DISMISSED_AFTER_SUCCESS_LOGIN_NO_LINK = "com.dranotix" +
                ".presencesdk.eventanalytic.action.ACTION_FED_LOGIN_SCREEN_DISMISSED_AFTER_SUCCESS_LOGIN_NO_LINK";
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED";
        public static final String ACTION_FED_LOGIN_NO_THANKS_BUTTON_PRESSED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.ACTION_FED_LOGIN_NO_THANKS_BUTTON_PRESSED";


        //Game Day
        public static final String ACTION_GAME_DAY_MODAL_SHOWED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.ACTION_GAME_DAY_MODAL_SHOWED";
        /**
         * Accepted and rejected are separate actions rather than one action with a result extra,
         * so a receiver interested in both must add both to its filter.
         */
        public static final String ACTION_GAME_DAY_FLOW_ACCEPTED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.ACTION_GAME_DAY_FLOW_ACCEPTED";
        public static final String ACTION_GAME_DAY_FLOW_REJECTED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.ACTION_GAME_DAY_FLOW_REJECTED";

        /**
         * This value also keeps the ACTION_ prefix inside the string, like the federated login and
         * Game Day actions.
         */
        public static final String ACTION_ADD_TO_WALLET_INITIATE = "com.dranotix.presencesdk" +
                ".eventanalytic.action.ACTION_ADD_TO_WALLET_INITIATE";

        //Transfer Tickets
        public static final String ACTION_TRANSFERINITIATED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.TRANSFERINITIATED";
        /**
         * Transfer actions carry no prefix inside the value, matching the screen actions at the
         * top rather than the groups just above.
         */
        public static final String ACTION_TRANSFERCANCELLED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.TRANSFERCANCELLED";
        public static final String ACTION_TRANSFERACCEPTED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.TRANSFERACCEPTED";

        //Resell Tickets
        public static final String ACTION_RESALEINITIATED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.RESALEINITIATED";
        public static final String ACTION_RESALECANCELLED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.RESALECANCELLED";
        /**
         * The value ends in RESALEEDITED, not RESALEUPDATED, so a receiver that writes the string
         * by hand must use that spelling; referencing the constant avoids depending on it.
         */
        public static final String ACTION_RESALEUPDATED = "com.dranotix.presencesdk" +
                ".eventanalytic.action.RESALEEDITED";
    }

    /**
     * Extra keys are short strings with no package prefix; a reader must use the same constant the
     * sender used to get the extra back, since lookup is by exact key.
     */
    public final static class Data {

        public static final String EVENT_ID = "event_id";
        public static final String EVENT_NAME = "event_name";
        public static final String EVENT_DATE = "event_date";
        public static final String EVENT_IMAGE_URL = "event_image_url";
        public static final String EVENT_ORDER_ID = "event_order_id";
        public static final String VENUE_NAME = "venue_name";
        /**
         * The key string is spelled venu_id; code reading this extra must use this constant or
         * that exact spelling.
         */
        public static final String VENUE_ID = "venu_id";
        public static final String CURRENT_TICKET_COUNT = "current_ticket_count";
        public static final String EVENT_ARTIST_NAME = "artist_name";
        public static final String EVENT_ARTIST_ID = "artist_id";

        //initiate transfer flow
        public static final String INITIATE_TRANSFER_TICKET_COUNT = "initiate_transfer_ticket_count";
        public static final String INITIATE_TRANSFER_TICKET_FACEVALUE = "initiate_transfer_ticket_facevalue";
        public static final String INITIATE_TRANSFER_TICKET_SERIALIZABLE = "initiate_transfer_ticket_serializable";

        // cancel transfer flow
        public static final String CANCEL_TRANSFER_ID = "cancel_transfer_id";
        /**
         * Transfers are identified by two separate extras, the transfer id and its order id.
         */
        public static final String CANCEL_TRANSFER_ORDER_ID = "cancel_transfer_order_id";

        // --- resale flow data keys ---/
        // initiate resale flow
        public static final String INITIATE_RESALE_TICKET_COUNT = "initiate_resale_ticket_count";
        public static final String INITIATE_RESALE_PRICE = "initiate_resale_price";
        public static final String INITIATE_RESALE_TICKET_SERIALIZABLE = "initiate_resale_ticket_serializable";

        // update resale flow
        public static final String UPDATE_RESALE_PRICE = "update_resale_price";
        public static final String UPDATE_RESALE_POSTING_ID = "update_resale_posting_id";
        /**
         * The fee, face value and payout keys sit under the update heading but are not tied to one
         * action by any code here.
         */
        public static final String RESALE_BUYER_FEES = "resale_buyer_fees";
        public static final String RESALE_ORIGINAL_FACE_VALUE = "resale_original_face_value";
        public static final String RESALE_SELLER_PAYOUT = "resale_seller_payout";
        public static final String RESALE_SELLER_FEES = "resale_seller_fees";

        // cancel resale flow
        public static final String CANCEL_RESALE_POSTING_ID = "cancel_resale_posting_id";

        //share ticket flow
        public static final String SHARE_TICKET_IMAGE_DIR = "share_ticket_image_path";
        /**
         * The directory key above is stored as share_ticket_image_path, and the file name travels
         * under this separate key.
         */
        public static final String SHARE_TICKET_IMAGE_FILENAME = "share_ticket_image_filename";
        public static final String SHARE_TICKET_EVENT_ID = "share_ticket_event_id";
        public static final String SHARE_TICKET_EVENT_NAME = "share_ticket_event_name";
    }

    /**
     * A null context turns the call into a silent no-op, so an event raised after its screen has
     * gone away is dropped instead of reaching LocalBroadcastManager.getInstance with null.
     * Delivery goes only to receivers registered through LocalBroadcastManager, not to receivers
     * declared for global broadcasts.
     */
    public static void sendAnalyticEvent(Context context, Intent analyticEvent) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(analyticEvent);
        }
    }

    /**
     * Wraps the action in a new Intent with no extras and delegates to the Intent overload, so the
     * null-context check applies here as well.
     */
    public static void sendAnalyticEvent(Context context, String action) {
        Intent analyticEvent = new Intent(action);
        sendAnalyticEvent(context, analyticEvent);
    }

}
