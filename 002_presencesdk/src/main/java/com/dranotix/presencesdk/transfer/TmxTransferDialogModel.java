/*
 * Sends a ticket transfer request for the selected tickets, then looks up the transfer ids it
 * produced. initiateTransfer builds a JSON body and a URL from the tickets and from the recipient,
 * note and recipient type set beforehand. It queues a POST whose outcome arrives through
 * onResponse or onError. A successful response starts a details lookup through
 * TmxTransferDetailsPresenter, whose callbacks copy transfer ids onto the sent tickets and then
 * call notifyTransferCompleted. That method hides progress, dismisses the dialog and hands the
 * tickets and the parsed response to the listener, while transferringTickets carries the sent
 * tickets across these calls.
 */
package com.dranotix.presencesdk.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TmxTransferDialogModel implements TmxNetworkRequestListener, TmxTransferDetailsListener {
    private TmxTransferDialogPresenter mPresenter;
    private TmxNetworkRequestQueue mRequestQueue;
    private Context mContext;
    private TmxInitiateTransferListener mListener;
    private String mNote;
    private TmxInitiateTransferPostBody.TransferRecipient mRecipient;
    @Nullable private TmxInitiateTransferResponseBody tmxInitiateTransferResponseBody;
    /**
     * Chosen by the presenter from the contact field: EMAIL when it is a valid e-mail, SMS
     * otherwise. SMS makes createPostBody swap in the default address.
     */
    private TransferRecipientType mTransferRecipientType;
    /**
     * Set while createPostBody walks the tickets, so it ends up holding the kind of the last
     * ticket, true for non-host tickets. initiateTransfer and onError read it afterwards.
     */
    private boolean mIsArchticsRequest;
    private TmxTransferDetailsPresenter transferDetailsPresenter;
    /**
     * Tickets actually placed in the last request body. createPostBody fills it, onResponse and
     * the details callbacks read it, and onError and notifyTransferCompleted reset it to null.
     */
    private ArrayList<TmxEventTicketsResponseBody.EventTicket> transferringTickets;

    /**
     * Address sent in place of the phone number when the recipient type is SMS.
     */
    private static final String TRANSFER_DEFAULT_EMAIL = "noreply@mail.example";

    TmxTransferDialogModel(TmxTransferDialogPresenter presenter, Context context, List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        this.mPresenter = presenter;
        this.mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
        this.mContext = context;
        // A null list skips the grouping, and nothing else in the constructor depends on it.
        if (tickets != null) {
            createTicketMap(tickets);
        }
    }

    /**
     * Groups tickets under a key made of the order id (host tickets) or the event id (others)
     * joined with the section and row labels. Only tickets whose transfer status is AVAILABLE, in
     * any letter case, are kept, and groups left empty are then removed. For example, host tickets
     * with order 7, section 101 and row A share the key "7101A".
     */
    private void createTicketMap(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        Map<String, List<TmxEventTicketsResponseBody.EventTicket>> mTicketsMap = new HashMap<>();

        for (int i = 0; i < eventTickets.size(); i++) {
            TmxEventTicketsResponseBody.EventTicket eventTicket = eventTickets.get(i);
            String key;
            if (eventTicket.mIsHostTicket) {
                key = eventTicket.mOrderId + eventTicket.mSectionLabel + eventTicket.mRowLabel;
            } else {
                key = eventTicket.mEventId + eventTicket.mSectionLabel + eventTicket.mRowLabel;
            }
            if (mTicketsMap.get(key) == null) {
                mTicketsMap.put(key, new ArrayList<TmxEventTicketsResponseBody.EventTicket>());
            }
            List<TmxEventTicketsResponseBody.EventTicket> tickets = mTicketsMap.get(key);
            if (!TextUtils.isEmpty(eventTicket.mTransferStatus)
                    && eventTicket.mTransferStatus.equalsIgnoreCase("AVAILABLE")) {
                tickets.add(eventTicket);
            }
        }

        // The keys are copied to an array first so that entries can be removed without changing
        // the key set being iterated.
        Object[] eventIds = mTicketsMap.keySet().toArray();

        for (int i=0;i<eventIds.length;i++) {
            List<TmxEventTicketsResponseBody.EventTicket> tickets = mTicketsMap.get(eventIds[i]);
            if (tickets != null && tickets.size() < 1) {
                mTicketsMap.remove(eventIds[i]);
            }
        }
    }

    void setListener(TmxInitiateTransferListener listener) {
        this.mListener = listener;
    }

    void initiateTransfer(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        // A null or empty selection shows no progress and sends nothing.
        if (tickets == null || tickets.isEmpty()) {
            return;
        }
        mPresenter.showProgress();

        // The body must be built before the request flags below are set, because createPostBody
        // sets mIsArchticsRequest and transferringTickets.
        String requestBody = createPostBody(tickets);
        // Only the first ticket chooses the query id, and createPostBody likewise keeps only the
        // tickets that share that id.
        String url = createUrl(tickets.get(0));
        @SuppressWarnings("ConstantConditions") TmxNetworkRequest initiateTransferRequest = new TmxNetworkRequest(mContext, Request.Method.POST,
                url,
                requestBody,
                new TmxNetworkResponseListener(this), new TmxNetworkResponseErrorListener(this)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each token header is added only when that backend's token is non-empty, so a
                // request may carry one, both or neither.
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }
                if (!TextUtils.isEmpty(mPresenter.getHostAccessToken())) {
                    params.put("Access-Token-Host", mPresenter.getHostAccessToken());
                }
                if (!TextUtils.isEmpty(mPresenter.getArchticsAccessToken())) {
                    params.put("Access-Token-Archtics", mPresenter.getArchticsAccessToken());
                }

                return params;
            }
        };
        // The Archtics flag follows whether an Archtics token exists, while the host flag follows
        // the ticket kind that createPostBody found.
        initiateTransferRequest.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.getArchticsAccessToken()));
        initiateTransferRequest.enableHostRequest(!mIsArchticsRequest);
        initiateTransferRequest.setTag(RequestTag.START_TRANSFER);
        mRequestQueue.addNewRequest(initiateTransferRequest);
        // The listener is told right after the request is queued, with the body parsed back from
        // the same JSON that was sent.
        if (mListener != null) {
            mListener.onTransferInitiateStarted(TmxInitiateTransferPostBody.fromJson(requestBody));
        }
    }

    /**
     * Appends an orderId query parameter holding the order id for host tickets, or the event id
     * otherwise. A host ticket with order id 123 gives the base URL followed by ?orderId=123.
     */
    private String createUrl(TmxEventTicketsResponseBody.EventTicket ticket) {
        @SuppressWarnings("StringBufferMayBeStringBuilder") StringBuilder stringBuilder = new StringBuilder("https://api.example/tmx/v1/transfers.json");
        stringBuilder.append("?")
                .append("orderId")
                .append("=");
        if (ticket.mIsHostTicket) {
            stringBuilder.append(ticket.mOrderId);
        } else {
            stringBuilder.append(ticket.mEventId);
        }
        return stringBuilder.toString();
    }

    private String createPostBody(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        // Returns null when there are no tickets; initiateTransfer has already returned in that
        // case.
        if (tickets == null || tickets.size() <= 0) {
            return null;
        }
        transferringTickets = new ArrayList<>();
        TmxInitiateTransferPostBody tmxInitiateTransferPostBody = new TmxInitiateTransferPostBody();
        tmxInitiateTransferPostBody.mEventId = tickets.get(0).mEventId;
        tmxInitiateTransferPostBody.mSeatTransferIds = new ArrayList<>();
        tmxInitiateTransferPostBody.mTicketIds = new ArrayList<>();
        // The first ticket's order id (host) or event id (others) becomes the id that every ticket
        // must match, ignoring case, to be included.
        String mOrderId = "";
        if(tickets.get(0).mIsHostTicket) {
            mOrderId = tickets.get(0).mOrderId;
        } else {
            mOrderId = tickets.get(0).mEventId;
        }

        for (int i = 0; i < tickets.size(); i++) {
            TmxEventTicketsResponseBody.EventTicket eventTicket = tickets.get(i);
            if (eventTicket.mIsHostTicket) {
                mIsArchticsRequest = false;
                // Host tickets contribute their seat transfer id and other tickets their ticket
                // id. A ticket with a null or non-matching id is left out of both the body and
                // transferringTickets.
                if (eventTicket.mOrderId != null
                        && tmxInitiateTransferPostBody.mSeatTransferIds.size() < tickets.size()
                        && eventTicket.mOrderId.equalsIgnoreCase(mOrderId)) {
                    tmxInitiateTransferPostBody.mSeatTransferIds.add(eventTicket.mSeatTransferId);
                    transferringTickets.add(eventTicket);
                }
            } else {
                mIsArchticsRequest = true;
                if (eventTicket.mEventId != null
                        && tmxInitiateTransferPostBody.mTicketIds.size() < tickets.size()
                        && eventTicket.mEventId.equalsIgnoreCase(mOrderId)) {
                    tmxInitiateTransferPostBody.mTicketIds.add(eventTicket.mTicketId);
                    transferringTickets.add(eventTicket);
                }
            }
        }

        // Only one id list is sent. Non-host requests drop the seat transfer ids and set the
        // display-price flag. Host requests clear the display-price flag and send an empty ticket
        // id list.
        if (mIsArchticsRequest) {
            tmxInitiateTransferPostBody.mSeatTransferIds = null;
            tmxInitiateTransferPostBody.mIsDisplayPrice = true;
        } else {
            tmxInitiateTransferPostBody.mIsDisplayPrice = null;
            tmxInitiateTransferPostBody.mTicketIds = new ArrayList<>();
        }

        tmxInitiateTransferPostBody.mRecipient = mRecipient;

        // SMS recipients are sent with the default e-mail address instead of the phone number
        if(mTransferRecipientType == TransferRecipientType.RECIPIENT_TYPE_SMS && mRecipient != null) {
            tmxInitiateTransferPostBody.mRecipient = new TmxInitiateTransferPostBody.TransferRecipient(mRecipient.firstName, mRecipient.lastName, TRANSFER_DEFAULT_EMAIL);
        }
        tmxInitiateTransferPostBody.mNote = mNote;
        return TmxInitiateTransferPostBody.toJson(tmxInitiateTransferPostBody);
    }

    @Override
    public void onError(int statusCode, String error) {
        Log.e(ContentValues.TAG, "Transfer failed:" + error);
        if (mPresenter != null) {
            mPresenter.hideProgress();
            mPresenter.showErrorMessageToRetry();
        }

        transferringTickets = null;

        // A 400 whose message contains Unauthorized asks TokenManager to refresh the token for the
        // backend of the last request: Archtics when mIsArchticsRequest is true, host otherwise.
        if (statusCode == 400 && !TextUtils.isEmpty(error) && error.contains("Unauthorized")) {
            TokenManager.getInstance(mContext).refreshAccessToken(mIsArchticsRequest ? TMLoginApi.BackendName.ARCHTICS : TMLoginApi.BackendName.HOST);
        }
    }

    @Override
    public void onResponse(String response) {
        // The parsed body is tagged with the recipient, type and note used for the request. If
        // parsing fails it stays null, and notifyTransferCompleted then never calls the listener.
        tmxInitiateTransferResponseBody = TmxInitiateTransferResponseBody.fromJson(response);
        if (tmxInitiateTransferResponseBody != null) {
            tmxInitiateTransferResponseBody.recipient = mRecipient;
            tmxInitiateTransferResponseBody.transferType = mTransferRecipientType;
            tmxInitiateTransferResponseBody.note = mNote;
        }

        // Without sent tickets there is nothing to look up.
        if (transferringTickets == null) {
            return;
        }

        Bundle args = new Bundle();
        // The first sent ticket decides which backend token is passed, under which argument key,
        // and which details call is made.
        boolean isHost = transferringTickets.get(0).mIsHostTicket;
        String token = TokenManager.getInstance(mContext).getAccessToken(isHost ? TMLoginApi.BackendName.HOST : TMLoginApi.BackendName.ARCHTICS);
        args.putString(isHost ? "host_access_token" : "archtics_access_token", token);

        transferDetailsPresenter = new TmxTransferDetailsPresenter(mContext, args);
        transferDetailsPresenter.setListener(this);
        if (isHost) {
            // Host lookups take the order id of every sent ticket, while Archtics lookups take
            // only the first ticket's event id.
            transferDetailsPresenter.getTransferDetailsHost(getOrdersId(transferringTickets));
        } else {
            transferDetailsPresenter.getTransferDetailsArchtics(transferringTickets.get(0).mEventId);
        }
    }

    /**
     * Returns one order id per ticket in list order, duplicates included.
     */
    private List<String> getOrdersId(ArrayList<TmxEventTicketsResponseBody.EventTicket> transferTickets) {
        List<String> orderIdList = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : transferTickets) {
            orderIdList.add(eventTicket.mOrderId);
        }
        return orderIdList;
    }

    /**
     * Reached from both details callbacks, so the dialog closes and the listener is told even when
     * the details lookup fails.
     */
    private void notifyTransferCompleted() {
        if (mPresenter != null) {
            mPresenter.hideProgress();
            mPresenter.dismissDialog();
        }

        if (mListener != null && tmxInitiateTransferResponseBody != null) {
            mListener.onTransferInitiateResponse(transferringTickets, tmxInitiateTransferResponseBody);
        }
        transferringTickets = null;
    }

    /**
     * Detaches from the details presenter and drops the listener, context and presenter. The
     * mPresenter null checks in onError and notifyTransferCompleted then skip their UI calls.
     */
    public void clearState() {
        if (transferDetailsPresenter != null) {
            transferDetailsPresenter.removeListener();
            transferDetailsPresenter = null;
        }
        setListener(null);
        mContext = null;
        mPresenter = null;
    }

    @Override
    public void onDetailsError(int responseCode, String message) {
        Log.e(TmxTransferDialogModel.class.getSimpleName(), "Unable to get transfer details: " + message);

        // The listener is removed first so the details presenter sends no further callbacks for
        // this lookup.
        if (transferDetailsPresenter != null) {
            transferDetailsPresenter.removeListener();
        }
        notifyTransferCompleted();
    }

    @Override
    public void onDetailsResponse(List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> tmxTransferDetailItems) {
        if (transferDetailsPresenter != null) {
            transferDetailsPresenter.removeListener();
        }

        if (transferringTickets != null) {
            for (TmxTransferDetailsResponseBody.TmxTransferDetailItem transferItem : tmxTransferDetailItems) {
                List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> tickets = transferItem.getTickets();
                if (tickets != null) {
                    for (TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket ticket : tickets) {
                        for (TmxEventTicketsResponseBody.EventTicket canceledTicket : transferringTickets) {
                            // Tickets are matched by their seat, section and row labels joined
                            // with dashes, ignoring case. Seat 5, section 101 and row A give
                            // 5-101-A on both sides, and a match copies that transfer id onto the
                            // sent ticket.
                            String ticketLabel = String.format("%s-%s-%s", canceledTicket.mSeatLabel, canceledTicket.mSectionLabel, canceledTicket.mRowLabel);
                            String transferTicketLabel = String.format("%s-%s-%s",
                                    ticket.getSeatLabel(),
                                    ticket.getSectionLabel(),
                                    ticket.getRowLabel());
                            if (ticketLabel.equalsIgnoreCase(transferTicketLabel)) {
                                canceledTicket.mTransferId = transferItem.getTransferId();
                            }
                        }
                    }
                }
            }
        }
        notifyTransferCompleted();
    }

    /**
     * Stored here and read by createPostBody and onResponse, so it must be set before
     * initiateTransfer.
     */
    void setTransferParameters(TmxInitiateTransferPostBody.TransferRecipient recipient) {
        this.mRecipient = recipient;
    }

    void setTransferNote(String transferNote) {
        this.mNote = transferNote;
    }

    void setTransferRecipientType(TransferRecipientType transferRecipientType) {
        this.mTransferRecipientType = transferRecipientType;
    }
}
