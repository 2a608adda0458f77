/*
 * Sends analytics events as broadcasts through LocalBroadcastManager, so they are delivered only
 * to receivers registered with the local manager in the same app. A caller builds an Intent whose
 * action is one of the Action constants, puts extras under the Data keys, and passes it to
 * sendAnalyticEvent. The String overload wraps a bare action in a new Intent that has no extras.
 * The Context given at construction is the only state, and every send depends on it.
 */
package com.dranotix.presencesdk.eventanalytic;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class PresenceEventAnalytics {

    /**
     * Held for the object's lifetime; when it is null, every send is dropped silently instead of
     * throwing.
     */
    private final Context mContext;

    /**
     * Stores the context as given, without checking it; the null check runs on each send instead.
     */
    public PresenceEventAnalytics (Context context)
    {
        mContext = context;
    }

    public void sendAnalyticEvent (Intent intent)
    {
        // This guard turns a missing context into a no-op, so callers never need to check before
        // sending.
        if (null != mContext) {
            // LocalBroadcastManager queues the intent and dispatches it on the main thread, so
            // receivers run after this returns. The boolean result, which says whether any
            // receiver matched, is ignored here.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * For example, sendAnalyticEvent(Action.ACTION_TRANSFERINITIATED) broadcasts an intent that
     * carries only that action, so receivers find no Data extras on it.
     */
    public void sendAnalyticEvent (String eventAction)
    {   sendAnalyticEvent (new Intent (eventAction));
    }

    /**
     * Event data broadcast by the presence sdk
     */
    public static final class Action
    {
        /**
         * Receivers must filter on these exact values. Some values repeat an ACTION_ prefix inside
         * the string and some do not, so compare against the constants rather than composing
         * strings by hand.
         */
        public static final String ACTION_MYTICKETSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.MYTICKETSCREENSHOWED";
        public static final String ACTION_MANAGETICKETSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.MANAGETICKETSCREENSHOWED";
        public static final String ACTION_ADDPAYMENTINFOSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.ADDPAYMENTINFOSCREENSHOWED";
        public static final String ACTION_REVIEWPOSTINGSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.REVIEWPOSTINGSCREENSHOWED";
        public static final String ACTION_POSTINGCONFIRMATIONSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.POSTINGCONFIRMATIONSCREENSHOWED";
        public static final String ACTION_CANCELPOSTINGSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.CANCELPOSTINGSCREENSHOWED";
        public static final String ACTION_CANCELPOSTINGCONFIRMSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.CANCELPOSTINGCONFIRMSCREENSHOWED";
        public static final String ACTION_MYTICKETBARCODESCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.MYTICKETBARCODESCREENSHOWED";
        public static final String ACTION_TICKETDETAILSSCREENSHOWED = "com.dranotix.presencesdk.eventanalytic.action.TICKETDETAILSSCREENSHOWED";
        /**
         * In this group the value ends with the full constant name, ACTION_ prefix included,
         * unlike the screen actions above.
         */
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_SHOWED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_SHOWED";
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED";
        public static final String ACTION_FED_LOGIN_SCREEN_DISMISSED_AFTER_SUCCESS_LOGIN_NO_LINK = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_SCREEN_DISMISSED_AFTER_SUCCESS_LOGIN_NO_LINK";
        public static final String ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED";
        public static final String ACTION_FED_LOGIN_NO_THANKS_BUTTON_PRESSED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_NO_THANKS_BUTTON_PRESSED";
        public static final String ACTION_GAME_DAY_MODAL_SHOWED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_MODAL_SHOWED";
        public static final String ACTION_GAME_DAY_FLOW_ACCEPTED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_FLOW_ACCEPTED";
        public static final String ACTION_GAME_DAY_FLOW_REJECTED = "com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_FLOW_REJECTED";
        public static final String ACTION_ADD_TO_WALLET_INITIATE = "com.dranotix.presencesdk.eventanalytic.action.ACTION_ADD_TO_WALLET_INITIATE";
        public static final String ACTION_HEALTH_CHECK_MORE_INFO_CLICK = "com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_MORE_INFO_CLICK";
        public static final String ACTION_HEALTH_CHECK_LEARN_MORE_CLICK = "com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_LEARN_MORE_CLICK";
        public static final String ACTION_HEALTH_CHECK_GOT_IT_CLICK = "com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_GOT_IT_CLICK";
        /**
         * Transfer and resale lifecycle actions; whatever extras go with them are attached by the
         * sender, not here.
         */
        public static final String ACTION_TRANSFERINITIATED = "com.dranotix.presencesdk.eventanalytic.action.TRANSFERINITIATED";
        public static final String ACTION_TRANSFERCANCELLED = "com.dranotix.presencesdk.eventanalytic.action.TRANSFERCANCELLED";
        public static final String ACTION_TRANSFERACCEPTED = "com.dranotix.presencesdk.eventanalytic.action.TRANSFERACCEPTED";
        public static final String ACTION_RESALEINITIATED = "com.dranotix.presencesdk.eventanalytic.action.RESALEINITIATED";
        public static final String ACTION_RESALECANCELLED = "com.dranotix.presencesdk.eventanalytic.action.RESALECANCELLED";
        /**
         * The constant name says UPDATED but its value ends in RESALEEDITED, so a receiver
         * matching on the string must use that value.
         */
        public static final String ACTION_RESALEUPDATED = "com.dranotix.presencesdk.eventanalytic.action.RESALEEDITED";
    }

    /**
     * List of keys in put extra data in event intent
     */
    public static final class Data {

        /**
         * These are extra keys. The value type stored under each key is chosen by the sender, so
         * receivers must read it with the matching Intent getter.
         */
        public static final String EVENT_ID = "event_id";
        public static final String EVENT_NAME = "event_name";
        public static final String EVENT_DATE = "event_date";
        public static final String EVENT_IMAGE_URL = "event_image_url";
        public static final String EVENT_ORDER_ID = "event_order_id";
        public static final String VENUE_NAME = "venue_name";
        /**
         * The value is "venu_id", not "venue_id"; use the constant so that sender and receiver
         * keys match.
         */
        public static final String VENUE_ID = "venu_id";
        public static final String CURRENT_TICKET_COUNT = "current_ticket_count";
        public static final String EVENT_ARTIST_NAME = "artist_name";
        public static final String EVENT_ARTIST_ID = "artist_id";
        public static final String INITIATE_TRANSFER_TICKET_COUNT = "initiate_transfer_ticket_count";
        public static final String INITIATE_TRANSFER_TICKET_FACEVALUE = "initiate_transfer_ticket_facevalue";
        public static final String INITIATE_TRANSFER_TICKET_SERIALIZABLE = "initiate_transfer_ticket_serializable";
        public static final String CANCEL_TRANSFER_ID = "cancel_transfer_id";
        public static final String CANCEL_TRANSFER_ORDER_ID = "cancel_transfer_order_id";
        public static final String INITIATE_RESALE_TICKET_COUNT = "initiate_resale_ticket_count";
        public static final String INITIATE_RESALE_PRICE = "initiate_resale_price";
        public static final String INITIATE_RESALE_TICKET_SERIALIZABLE = "initiate_resale_ticket_serializable";
        public static final String UPDATE_RESALE_PRICE = "update_resale_price";
        public static final String UPDATE_RESALE_POSTING_ID = "update_resale_posting_id";

        /**
         * The resale fee, face value and payout keys form a separate group that is not tied by
         * name to one action.
         */
        public static final String RESALE_BUYER_FEES = "resale_buyer_fees";
        public static final String RESALE_ORIGINAL_FACE_VALUE = "resale_original_face_value";
        public static final String RESALE_SELLER_PAYOUT = "resale_seller_payout";
        public static final String RESALE_SELLER_FEES = "resale_seller_fees";
        public static final String CANCEL_RESALE_POSTING_ID = "cancel_resale_posting_id";
    }

}
