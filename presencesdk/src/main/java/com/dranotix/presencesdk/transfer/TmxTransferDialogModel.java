/*
 * Holds the state of a ticket-transfer dialog, and builds and sends the transfer request. The
 * recipient comes in through setEmailOrPhone and setContactName, and the tickets through
 * setSelectedTickets. initiateTransfer turns the selected tickets into a JSON body and queues a
 * POST. Building that body also fills transferringTickets and sets mIsArchticsRequest, which
 * decides between the HOST and ARCHTICS backends. The response handlers then store the parsed
 * response, fetch transfer details for the transferring tickets, and copy transfer ids onto them
 * by matching seat, section and row labels. Calls must keep this order, because each later step
 * reads fields that an earlier one set.
 */
package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.mfa.ValidatorApi;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TransferUrlUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class TmxTransferDialogModel {

    /**
     * Stored as contactEmail whenever the input is treated as a phone number, so an SMS recipient
     * still carries an email value.
     */
    private static final String DEFAULT_EMAIL = "noreply@transfer.example";
    private Context mContext;
    private Pattern mEmailPattern;
    private TmxNetworkRequestQueue mRequestQueue;
    /**
     * Every ticket offered for selection; the seat selection screen is built from this list.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> mEventTickets;
    private List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets;
    /**
     * The subset of selected tickets that actually went into the last request body. It is rebuilt
     * on each body build and set to null on error or once the transfer completes.
     */
    private ArrayList<TmxEventTicketsResponseBody.EventTicket> transferringTickets;
    private TmxTransferDetailsRepo mTransferDetailsRepo;
    private TransferRecipientType mTransferRecipientType;
    private ValidatorApi mValidatorApi;
    private UserInfoManager mUserInfoManager;
    @Nullable
    private TmxInitiateTransferPostBody.TransferRecipient mRecipient;
    @Nullable
    private String mNote;
    private String contactEmail, contactPhone, contactFirstName, contactLastName;
    /**
     * Set while the body is built: true when the first selected ticket is not a host ticket.
     * isMfaEnabled, the request headers and the error handler all read it, so it only means
     * something after createTransferPostBody has run.
     */
    private boolean mIsArchticsRequest;
    private TmxInitiateTransferResponseBody tmxInitiateTransferResponseBody;

    TmxTransferDialogModel(Context context, Pattern emailPattern,
                           TmxNetworkRequestQueue requestQueue, List<TmxEventTicketsResponseBody.EventTicket> eventTickets,
                           TmxTransferDetailsRepo transferDetailsRepo, ValidatorApi validatorApi, UserInfoManager userInfoManager) {
        mContext = context;
        mEmailPattern = emailPattern;
        mRequestQueue = requestQueue;
        mEventTickets = eventTickets;
        mTransferDetailsRepo = transferDetailsRepo;
        mValidatorApi = validatorApi;
        mUserInfoManager = userInfoManager;
    }

    /**
     * A match against mEmailPattern makes an email recipient. Any other input is treated as a
     * phone number: "(555) 123-4567" gives type SMS, contactPhone "5551234567" and contactEmail
     * DEFAULT_EMAIL. The email branch leaves contactPhone unchanged, so a number from an earlier
     * call stays.
     */
    void setEmailOrPhone(String emailOrPhone) {
        if (mEmailPattern.matcher(emailOrPhone).matches()) {
            mTransferRecipientType = TransferRecipientType.RECIPIENT_TYPE_EMAIL;
            contactEmail = emailOrPhone;
        } else {
            mTransferRecipientType = TransferRecipientType.RECIPIENT_TYPE_SMS;
            contactEmail = DEFAULT_EMAIL;
            parseNumbersFromPhone(emailOrPhone);
        }
    }

    private void parseNumbersFromPhone(String emailOrPhone) {
        try {
            // Removes every non-digit character. If the replace throws, the catch keeps the raw
            // input as the phone.
            contactPhone = emailOrPhone.replaceAll("[^0-9]", "");
        } catch (Exception e) {
            Log.e("TmxTransferDialogModel", "getPhoneNumber :" + e);
            contactPhone = emailOrPhone;
        }
    }

    void setContactName(String firstName, String lastName) {
        // A null name becomes an empty string; any other name is trimmed.
        contactFirstName = (firstName != null) ? firstName.trim() : "";
        contactLastName = (lastName != null) ? lastName.trim() : "";
    }

    void resetContactDetails() {
        contactFirstName = "";
        contactLastName = "";
        contactEmail = "";
        contactPhone = "";
    }

    String getContactEmail() {
        return contactEmail;
    }

    String getContactPhone() {
        return contactPhone;
    }

    String getContactFirstName() {
        return contactFirstName;
    }

    String getContactLastName() {
        return contactLastName;
    }

    private String getDvt() {
        return mValidatorApi.readDvt();
    }

    @Nullable
    public String getNote() {
        return mNote;
    }

    /**
     * Looks only at the first selected ticket, so the first entry decides for the whole selection.
     * Returns false when nothing is selected.
     */
    boolean isHost() {
        return (mSelectedTickets != null) && !mSelectedTickets.isEmpty() && mSelectedTickets.get(0).mIsHostTicket;
    }

    boolean isStreamingEvent() {
        return (mSelectedTickets != null) && !mSelectedTickets.isEmpty() && (mSelectedTickets.get(0).mStreamingEvent);
    }

    List<TmxEventTicketsResponseBody.EventTicket> getSelectedTickets() {
        return mSelectedTickets;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getEventTickets() {
        return mEventTickets;
    }

    void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        mSelectedTickets = eventTickets;
    }

    ArrayList<TmxEventTicketsResponseBody.EventTicket> getTransferringTickets() {
        return transferringTickets;
    }

    void setTransferNote(String note) {
        mNote = note;
    }

    void clearTransferringTickets() {
        transferringTickets = null;
    }

    TmxInitiateTransferResponseBody getTransferInitiateResponseBody() {
        return tmxInitiateTransferResponseBody;
    }

    private String getHostAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
    }

    private String getArchticsAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Returns the JSON body that was queued. Returns null, and sends nothing, when no tickets are
     * selected.
     */
    String initiateTransfer(final TmxNetworkRequestListener tmxNetworkRequestListener) {
        if (mSelectedTickets != null && !mSelectedTickets.isEmpty()) {
            // The body must be built before the URL is chosen. Building it sets
            // mIsArchticsRequest, which isMfaEnabled reads to pick between the MFA and the plain
            // transfer URL.
            final String postBody = createTransferPostBody(mSelectedTickets);
            final String url;
            if (isMfaEnabled()) {
                url = TransferUrlUtils.getTransferUrlForMfa(mSelectedTickets.get(0));
            } else {
                url = TransferUrlUtils.getTransferUrl(mSelectedTickets.get(0));
            }

            TmxNetworkRequest initiateTransferRequest = new TmxNetworkRequest(mContext,
                    Request.Method.POST,
                    url,
                    postBody,
                    new TmxNetworkResponseListener(tmxNetworkRequestListener),
                    new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {
                // The queue asks for headers when it sends the request, so the DVT, HOST member id
                // and both access tokens are read at that moment. Each header is added only when
                // its value is present.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = super.getHeaders();
                    if (null == params) {
                        params = new HashMap<>();
                    }
                    if (isMfaEnabled()) {
                        if (!TextUtils.isEmpty(getDvt())) {
                            params.put("x-tmx-dvt", getDvt());
                        }
                        String memberId = getMemberId();
                        if (memberId != null) {
                            params.put("x-host-member-id", memberId);
                        }
                    }
                    if (!TextUtils.isEmpty(getHostAccessToken())) {
                        params.put("Access-Token-Host", getHostAccessToken());
                    }
                    if (!TextUtils.isEmpty(getArchticsAccessToken())) {
                        params.put("Access-Token-Archtics", getArchticsAccessToken());
                    }
                    return params;
                }
            };
            // Marks which backends the request concerns: ARCHTICS whenever an ARCHTICS token
            // exists, and HOST unless the selected tickets were non-host.
            initiateTransferRequest.enableArchticsRequest(!TextUtils.isEmpty(getArchticsAccessToken()));
            initiateTransferRequest.enableHostRequest(!mIsArchticsRequest);
            initiateTransferRequest.setTag(RequestTag.START_TRANSFER);
            mRequestQueue.addNewRequest(initiateTransferRequest);

            return postBody;
        }
        return null;
    }

    /**
     * Reads the stored HOST member info through the UserInfoManager singleton. Returns null when
     * no member info is stored.
     */
    private String getMemberId() {
        UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(mContext).getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
        if (memberInfo != null) {
            return memberInfo.getMemberId();
        }
        return null;
    }

    /**
     * MFA is on when the config flag for the backend in use is set. Example: mMfaHostEnabled true,
     * mMfaArchticsEnabled false and a non-host selection gives false.
     */
    private boolean isMfaEnabled() {
        return (ConfigManager.getInstance(mContext).mMfaHostEnabled && !mIsArchticsRequest) ||
                (ConfigManager.getInstance(mContext).mMfaArchticsEnabled && mIsArchticsRequest);
    }

    /**
     * Only tickets with the same host/non-host type as the first ticket are used. They are grouped
     * by order id (host) or event id (non-host). The matching tickets go into a new
     * transferringTickets list. The recipient is kept in mRecipient so handleTransferResponse can
     * attach it to the response.
     */
    private String createTransferPostBody(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        if (selectedTickets == null || selectedTickets.size() == 0) {
            return null;
        }
        transferringTickets = new ArrayList<>();
        final TmxInitiateTransferPostBody tmxInitiateTransferPostBody = new TmxInitiateTransferPostBody();
        tmxInitiateTransferPostBody.mEventId = selectedTickets.get(0).mEventId;
        tmxInitiateTransferPostBody.mSeatTransferIds = new ArrayList<>();
        tmxInitiateTransferPostBody.mTicketIds = new ArrayList<>();
        mRecipient = new TmxInitiateTransferPostBody.TransferRecipient(getContactFirstName(), getContactLastName(), getContactEmail(), getContactPhone());
        tmxInitiateTransferPostBody.mRecipient = mRecipient;
        tmxInitiateTransferPostBody.mNote = mNote;

        // The grouping key for the request. Example: the first ticket is a host ticket with order
        // "A1". A later host ticket with order "a1" is included, because case is ignored. One with
        // order "B2" gets no seat transfer id and is not added to transferringTickets.
        String ticketOrderId = (selectedTickets.get(0).mIsHostTicket) ?
                selectedTickets.get(0).mOrderId : selectedTickets.get(0).mEventId;
        tmxInitiateTransferPostBody.mTicketIds = new ArrayList<>();
        for (int i = 0; i < selectedTickets.size(); i++) {
            TmxEventTicketsResponseBody.EventTicket ticket = selectedTickets.get(i);
            if (ticket.mIsHostTicket != selectedTickets.get(0).mIsHostTicket) {
                continue;
            }
            if (ticket.mIsHostTicket) {
                // Only tickets of the first ticket's type reach here, so that type decides the
                // backend for the whole request.
                mIsArchticsRequest = false;
                if (ticket.mOrderId != null && tmxInitiateTransferPostBody.mSeatTransferIds.size() < selectedTickets.size()
                        && ticket.mOrderId.equalsIgnoreCase(ticketOrderId)) {
                    tmxInitiateTransferPostBody.mSeatTransferIds.add(ticket.mSeatTransferId);
                    this.transferringTickets.add(ticket);
                }
                // Host bodies carry seat transfer ids and a null display price. mTicketIds
                // receives the id of every host ticket reached here, whether or not its order
                // matched.
                tmxInitiateTransferPostBody.mIsDisplayPrice = null;
                tmxInitiateTransferPostBody.mTicketIds.add(ticket.mTicketId);
            } else {
                mIsArchticsRequest = true;
                if (ticket.mEventId != null && tmxInitiateTransferPostBody.mTicketIds.size() < selectedTickets.size()
                        && ticket.mEventId.equalsIgnoreCase(ticketOrderId)) {
                    tmxInitiateTransferPostBody.mTicketIds.add(ticket.mTicketId);
                    this.transferringTickets.add(ticket);
                }
                // Non-host bodies carry only ticket ids: the seat transfer id list is dropped and
                // display price is set to true.
                tmxInitiateTransferPostBody.mSeatTransferIds = null;
                tmxInitiateTransferPostBody.mIsDisplayPrice = true;
            }
        }
        return TmxInitiateTransferPostBody.toJson(tmxInitiateTransferPostBody);
    }

    /**
     * Requests host transfer details for the order ids of transferringTickets. When that list is
     * null or empty it returns early and the listener is not called.
     */
    void getTransferDetailsHost(TmxNetworkRequestListener listener) {
        if (getTransferringTickets() == null) {
            return;
        }
        if (getTransferringTickets().isEmpty()) {
            return;
        }

        List<String> orderIds = getOrdersId(getTransferringTickets());
        mTransferDetailsRepo.getTransferDetailsHost(orderIds, listener);
    }

    /**
     * Uses the first ticket's event id only; all non-host transferring tickets share that event id
     * by construction.
     */
    void getTransferDetailsArchtics(TmxNetworkRequestListener listener) {
        if (getTransferringTickets() == null) {
            return;
        }
        if (getTransferringTickets().isEmpty()) {
            return;
        }

        String eventId = getTransferringTickets().get(0).mEventId;
        mTransferDetailsRepo.getTransferDetailsArchtics(eventId, listener);
    }

    /**
     * Adds one entry per ticket, so several seats from the same order repeat that order's id.
     */
    private List<String> getOrdersId(List<TmxEventTicketsResponseBody.EventTicket> transferringTickets) {
        List<String> orderIds = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket ticket : transferringTickets) {
            orderIds.add(ticket.mOrderId);
        }
        return orderIds;
    }

    /**
     * Clears transferringTickets first. A 400 whose message contains "Unauthorized" refreshes the
     * token of the backend in use and still returns GENERIC. A 403 with MFA on returns
     * INVALID_DVT. Every other case returns GENERIC.
     */
    TmxTransferError handleTransferErrorResponse(int code, String errorMessage) {
        transferringTickets = null;
        if (code == HttpURLConnection.HTTP_BAD_REQUEST && !TextUtils.isEmpty(errorMessage) && errorMessage.contains("Unauthorized")) {
            TokenManager.getInstance(mContext).refreshAccessToken(
                    mIsArchticsRequest ? TMLoginApi.BackendName.ARCHTICS : TMLoginApi.BackendName.HOST);
        } else if (code == HttpURLConnection.HTTP_FORBIDDEN && isMfaEnabled()) {
            return TmxTransferError.INVALID_DVT;
        }
        return TmxTransferError.GENERIC;
    }

    /**
     * Adds the recipient, recipient type and note from the request to the parsed body, so callers
     * see what was sent. If parsing yields null, the stored body is null and nothing is attached.
     */
    void handleTransferResponse(String response) {
        tmxInitiateTransferResponseBody = TmxInitiateTransferResponseBody.fromJson(response);
        if (tmxInitiateTransferResponseBody != null) {
            tmxInitiateTransferResponseBody.recipient = mRecipient;
            tmxInitiateTransferResponseBody.transferType = mTransferRecipientType;
            tmxInitiateTransferResponseBody.note = mNote;
        }
    }

    /**
     * Matches each detail ticket to the transferring tickets by a "seat-section-row" label,
     * ignoring case ("12-B-4" matches "12-b-4"), and copies that item's transfer id. If several
     * detail items match one ticket, the last one wins. Returns early when nothing is transferring
     * or parsing fails.
     */
    void processTransferDetailsResponse(String response) {
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailItems =
                TmxTransferDetailsResponseBody.fromJson(response);
        if ((getTransferringTickets() == null) || (transferDetailItems == null)) {
            return;
        }
        for (TmxTransferDetailsResponseBody.TmxTransferDetailItem transferDetailItem : transferDetailItems) {
            List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> tickets = transferDetailItem.getTickets();
            if (tickets == null) {
                continue;
            }
            for (TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket ticket : tickets) {
                for (TmxEventTicketsResponseBody.EventTicket transferringTicket : getTransferringTickets()) {
                    String transferringTicketTitle = String.format("%s-%s-%s", transferringTicket.mSeatLabel, transferringTicket.mSectionLabel, transferringTicket.mRowLabel);
                    String transferTicketTitle = String.format("%s-%s-%s", ticket.getSeatLabel(), ticket.getSectionLabel(), ticket.getRowLabel());
                    if (transferringTicketTitle.equalsIgnoreCase(transferTicketTitle)) {
                        transferringTicket.mTransferId = transferDetailItem.getTransferId();
                    }
                }
            }
        }
    }

    /**
     * compare contacts sender and recipient to detect if they are equal
     */
    public boolean isRecipientEqualSender() {
        // Compares the stored HOST member email with contactEmail, ignoring case.
        UserInfoManager.MemberInfo memberInfo = mUserInfoManager.getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
        String senderEmail = "";
        if (memberInfo != null) {
            senderEmail = memberInfo.getEmail();
        }
        return senderEmail.equalsIgnoreCase(contactEmail);
    }

}
