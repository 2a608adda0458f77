/*
 * Defines the action strings and key names for SDK analytic events and delivers those events as
 * in-process broadcasts through LocalBroadcastManager. Action holds one intent action per tracked
 * screen or user step, grouped by flow. Data holds string keys for event details such as event,
 * venue, artist, transfer and resale values. An instance wraps a Context, and both send methods
 * end in the same LocalBroadcastManager call, so any receiver registered with that manager for a
 * matching action gets the intent. Nothing is queued or kept, so an event sent while no receiver
 * is registered is not seen by anyone.
 */
package com.dranotix.presencesdk.eventanalytic;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressWarnings({"unused"})
public final class PresenceEventAnalytics {

    // Receivers match on the full string value, not the constant name, so changing a value breaks
    // any filter built on the old one. The screen actions put the bare name after the shared
    // prefix, while the federated login, game day, wallet and health check values repeat ACTION_
    // after it.
    public static final class Action {

        // Manage Ticket Screen Analytic Action
        public static final String ACTION_MYTICKETSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.MYTICKETSCREENSHOWED";
        public static final String ACTION_MANAGETICKETSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.MANAGETICKETSCREENSHOWED";
        public static final String ACTION_ADDPAYMENTINFOSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.ADDPAYMENTINFOSCREENSHOWED";
        public static final String ACTION_REVIEWPOSTINGSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.REVIEWPOSTINGSCREENSHOWED";
        public static final String ACTION_POSTINGCONFIRMATIONSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.POSTINGCONFIRMATIONSCREENSHOWED";
        public static final String ACTION_CANCELPOSTINGSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.CANCELPOSTINGSCREENSHOWED";
        public static final String ACTION_CANCELPOSTINGCONFIRMSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.CANCELPOSTINGCONFIRMSCREENSHOWED";
        public static final String ACTION_MYTICKETBARCODESCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.MYTICKETBARCODESCREENSHOWED";
        public static final String ACTION_TICKETDETAILSSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.TICKETDETAILSSCREENSHOWED";

        // Federated Login Analytic Action
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_SHOWED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_SHOWED";
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED";
        public static final String ACTION_FED_LOGIN_SCREEN_DISMISSED_AFTER_SUCCESS_LOGIN_NO_LINK = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_SCREEN_DISMISSED_AFTER_SUCCESS_LOGIN_NO_LINK";
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED";
        public static final String ACTION_FED_LOGIN_NO_THANKS_BUTTON_PRESSED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_NO_THANKS_BUTTON_PRESSED";

        //Game day flow Analytic Action
        public static final String ACTION_GAME_DAY_MODAL_SHOWED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_MODAL_SHOWED";
        public static final String ACTION_GAME_DAY_FLOW_ACCEPTED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_FLOW_ACCEPTED";
        public static final String ACTION_GAME_DAY_FLOW_REJECTED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_FLOW_REJECTED";

        // Add to wallet Initiate
        public static final String ACTION_ADD_TO_WALLET_INITIATE = "com.dranotix.presencesdk.eventanalytic.action.ACTION_ADD_TO_WALLET_INITIATE";

        // Health Questions flow actions
        public static final String ACTION_HEALTH_CHECK_MORE_INFO_CLICK = "com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_MORE_INFO_CLICK";
        public static final String ACTION_HEALTH_CHECK_LEARN_MORE_CLICK = "com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_LEARN_MORE_CLICK";
        public static final String ACTION_HEALTH_CHECK_GOT_IT_CLICK = "com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_GOT_IT_CLICK";

        // My Tickets Help
        public static final String ACTION_MY_TICKETS_HELP = "com.dranotix.presencesdk.eventanalytic.action.MYTICKETSHELP";

        // Ticket Transfer
        public static final String ACTION_TRANSFERINITIATED = "com.dranotix.presencesdk.eventanalytic.action.TRANSFERINITIATED";
        public static final String ACTION_TRANSFERCANCELLED = "com.dranotix.presencesdk.eventanalytic.action.TRANSFERCANCELLED";
        public static final String ACTION_TRANSFERACCEPTED = "com.dranotix.presencesdk.eventanalytic.action.TRANSFERACCEPTED";
        
        // Ticket Resale
        public static final String ACTION_RESALEINITIATED = "com.dranotix.presencesdk.eventanalytic.action.RESALEINITIATED";
        public static final String ACTION_RESALECANCELLED = "com.dranotix.presencesdk.eventanalytic.action.RESALECANCELLED";
        /**
         * The value ends in RESALEEDITED rather than RESALEUPDATED, so an IntentFilter must use
         * this constant or that exact string to receive resale edits.
         */
        public static final String ACTION_RESALEUPDATED = "com.dranotix.presencesdk.eventanalytic.action.RESALEEDITED";
    }
    
    // Plain string keys with no type attached, so whoever puts a value under a key and whoever
    // reads it must agree on that value's type.
    public static final class Data {

        // general event data
        public static final String EVENT_ID = "event_id";
        public static final String EVENT_NAME = "event_name";
        public static final String EVENT_DATE = "event_date";
        public static final String EVENT_IMAGE_URL = "event_image_url";
        public static final String EVENT_ORDER_ID = "event_order_id";
        public static final String VENUE_NAME = "venue_name";
        /**
         * The stored key is spelled venu_id, so readers must look it up through this constant or
         * that exact spelling.
         */
        public static final String VENUE_ID = "venu_id";
        public static final String CURRENT_TICKET_COUNT = "current_ticket_count";

        // artist data
        public static final String EVENT_ARTIST_NAME = "artist_name";
        public static final String EVENT_ARTIST_ID = "artist_id";

        // ticket transfer
        public static final String INITIATE_TRANSFER_TICKET_COUNT = "initiate_transfer_ticket_count";
        public static final String INITIATE_TRANSFER_TICKET_FACEVALUE = "initiate_transfer_ticket_facevalue";
        public static final String INITIATE_TRANSFER_TICKET_SERIALIZABLE = "initiate_transfer_ticket_serializable";
        public static final String CANCEL_TRANSFER_ID = "cancel_transfer_id";
        public static final String CANCEL_TRANSFER_ORDER_ID = "cancel_transfer_order_id";
        
        // ticket resale
        public static final String INITIATE_RESALE_TICKET_COUNT = "initiate_resale_ticket_count";
        public static final String INITIATE_RESALE_PRICE = "initiate_resale_price";
        public static final String INITIATE_RESALE_TICKET_SERIALIZABLE = "initiate_resale_ticket_serializable";
        public static final String UPDATE_RESALE_PRICE = "update_resale_price";
        public static final String UPDATE_RESALE_POSTING_ID = "update_resale_posting_id";
        public static final String RESALE_BUYER_FEES = "resale_buyer_fees";
        public static final String RESALE_ORIGINAL_FACE_VALUE = "resale_original_face_value";
        public static final String RESALE_SELLER_PAYOUT = "resale_seller_payout";
        public static final String RESALE_SELLER_FEES = "resale_seller_fees";
        public static final String CANCEL_RESALE_POSTING_ID = "cancel_resale_posting_id";
    }


    // May be null, in which case both send methods do nothing.
    private final Context mContext;

    // The context is held for the lifetime of the instance. Passing null is accepted and turns
    // every send into a no-op rather than an error.
    public PresenceEventAnalytics(Context context){
        mContext = context;
    }

    // Sends the intent unchanged, with whatever action and extras the caller set. Delivery is
    // limited to receivers registered with LocalBroadcastManager in this app process, and a null
    // context drops the event silently instead of throwing.
    public void sendAnalyticEvent(final Intent intent) {
        if(mContext != null)
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    // Wraps the action in a bare Intent with no extras, so receivers get only the action. For
    // example, sendAnalyticEvent(Action.ACTION_TRANSFERINITIATED) delivers an intent whose
    // getAction() equals that string.
    public void sendAnalyticEvent(String action) {
        sendAnalyticEvent(new Intent(action));
    }
}
