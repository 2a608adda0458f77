package com.dranotix.presencesdk.network;

/**
 * The tag for each network request, used to find and cancel requests in the queue.
 */
public enum RequestTag {
    /**
     * TmxNetworkRequestQueue groups GET_EVENT_ORDER, GET_TRANSFER_INFO, GET_RESELL_INFO and
     * POST_DELIVERY_TICKETS as ticket info requests.
     */
    GET_ALL_EVENTS,
    GET_EVENT_ORDER,
    GET_TRANSFER_INFO,
    GET_RESELL_INFO,
    GET_PAYMENT_CERT,
    GET_ALL_PAYMENT_INFO,
    GET_RESELL_POLICY,
    GET_ALL_TICKETS,
    POST_DELIVERY_TICKETS,
    MEMBER_SECRET,
    ADD_BANK_ACCOUNT,
    EDIT_BANK_ACCOUNT,
    DELETE_BANK_ACCOUNT,
    ADD_CARD_ACCOUNT,
    EDIT_CARD_ACCOUNT,
    REMOVE_CARD_ACCOUNT,
    START_RESELL,
    UPDATE_RESELL_PRICE,
    CANCEL_RESELL,
    GET_LISTING_PRICE,
    START_TRANSFER,
    ACCEPT_TRANSFER,
    CANCEL_TRANSFER,
    GET_TERMS_OF_USE,
    ACCEPT_TERMS_OF_USE,
    RESEND_VERIFICATION_CODE,
    SUBMIT_VERIFICATION_CODE;
}
