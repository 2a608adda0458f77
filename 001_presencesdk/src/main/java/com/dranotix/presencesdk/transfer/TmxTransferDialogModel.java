/*
 * Holds the state of a ticket-transfer dialog (selected tickets, recipient contact details and
 * note) and turns it into a transfer request. setEmailOrPhone and setContactName fill in the
 * recipient. initiateTransfer then calls createTransferPostBody, which builds the JSON body, fills
 * transferringTickets and sets mIsArchticsRequest, and queues a POST whose URL and headers depend
 * on that flag and on the MFA config. After the reply, handleTransferResponse or
 * handleTransferErrorResponse records the outcome. The detail lookups and
 * processTransferDetailsResponse then copy transfer ids back onto transferringTickets.
 * mIsArchticsRequest changes only while a body is built, so isMfaEnabled and the error handling
 * always read the value from the latest build.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class TmxTransferDialogModel {
    /**
     * Used as the recipient email whenever the contact entered is not an email, so SMS transfers
     * still send an email field.
     */
    private static final String DEFAULT_EMAIL = "noreply@mail.example";

    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;
    /**
     * Set by setEmailOrPhone and copied into the parsed initiate response as its transferType.
     */
    private TransferRecipientType mTransferRecipientType;
    @Nullable
    private TmxInitiateTransferPostBody.TransferRecipient mRecipient;
    private Pattern mEmailPattern;
    private List<TmxEventTicketsResponseBody.EventTicket> mEventTickets;
    private List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets;
    private String contactFirstName;
    private String contactLastName;
    private String contactEmail;
    private String contactPhone;
    /**
     * The selected tickets that actually went into the last request body. It is null before the
     * first build, after handleTransferErrorResponse and after clearTransferringTickets.
     */
    private ArrayList<TmxEventTicketsResponseBody.EventTicket> transferringTickets;
    /**
     * True when the first selected ticket in the last build was not a host ticket. It picks the
     * MFA flag, the host-request switch and which token gets refreshed.
     */
    private boolean mIsArchticsRequest;
    private TmxInitiateTransferResponseBody tmxInitiateTransferResponseBody;
    @Nullable
    private String mNote;
    private TmxTransferDetailsRepo mTransferDetailsRepo;
    private ValidatorApi mValidatorApi;
    private UserInfoManager mUserInfoManager;


    TmxTransferDialogModel(
            Context context,
            Pattern emailPattern,
            TmxNetworkRequestQueue tmxNetworkRequestQueue,
            List<TmxEventTicketsResponseBody.EventTicket> tickets,
            TmxTransferDetailsRepo transferDetailsRepo,
            ValidatorApi validatorApi,
            UserInfoManager userInfoManager) {
        mContext = context;
        mEmailPattern = emailPattern;
        mRequestQueue = tmxNetworkRequestQueue;
        mEventTickets = tickets;
        mTransferDetailsRepo = transferDetailsRepo;
        mValidatorApi = validatorApi;
        mUserInfoManager = userInfoManager;
    }

    /**
     * Any input that does not fully match mEmailPattern is taken as a phone number. For example,
     * "(555) 010-2000" gives type SMS, contactPhone "5550102000" and contactEmail DEFAULT_EMAIL.
     * An email input leaves contactPhone as it was.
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

    private void parseNumbersFromPhone(String phone) {
        //To ensure phone number should be just numbers from 0-9, with no other characters.
        try {
            // Keeps only ASCII digits, so "+1 555-010" becomes "1555010".
            this.contactPhone = phone.replaceAll("[^0-9]", "");
        } catch (Exception e) {
            Log.e("TmxTransferDialogModel", "getPhoneNumber :" + e);
            // If the stripping throws, the raw input is kept as the phone value.
            this.contactPhone = phone;
        }

    }

    void setContactName(String firstName, String lastName) {
        // A null name becomes an empty string; other names are trimmed.
        this.contactFirstName = (firstName != null) ? firstName.trim() : "";
        this.contactLastName = (lastName != null) ? lastName.trim() : "";
    }

    void resetContactDetails() {
        this.contactFirstName = "";
        this.contactLastName = "";
        this.contactEmail = "";
        this.contactPhone = "";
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
     * Host status comes from the first selected ticket alone and is false when nothing is
     * selected.
     */
    boolean isHost() {
        return null != mSelectedTickets && !mSelectedTickets.isEmpty() && mSelectedTickets.get(0).mIsHostTicket;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getSelectedTickets() {
        return mSelectedTickets;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getEventTickets() {
        return mEventTickets;
    }

    void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        mSelectedTickets = selectedTickets;
    }

    ArrayList<TmxEventTicketsResponseBody.EventTicket> getTransferringTickets() {
        return transferringTickets;
    }

    void setTransferNote(String transferNote) {
        mNote = transferNote;
    }

    void clearTransferringTickets() {
        this.transferringTickets = null;
    }

    TmxInitiateTransferResponseBody getTransferInitiateResponseBody() {
        return tmxInitiateTransferResponseBody;
    }

    private String getHostAccessToken() {
        String token = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        return token;
    }

    private String getArchticsAccessToken() {
        String token = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
        return token;
    }

    /**
     * Returns the JSON body that was queued, or null without sending anything when no tickets are
     * selected. The server reply arrives later through the listener.
     */
    String initiateTransfer(TmxNetworkRequestListener tmxNetworkRequestListener) {
        if (mSelectedTickets != null && !mSelectedTickets.isEmpty()) {
            String jsonBody = createTransferPostBody(mSelectedTickets);
            String url;

            // This check must come after createTransferPostBody, because that call sets
            // mIsArchticsRequest, which decides which MFA flag applies here and in getHeaders.
            if (this.isMfaEnabled()) {
                url = TransferUrlUtils.getTransferUrlForMfa(mSelectedTickets.get(0));
            } else {
                url = TransferUrlUtils.getTransferUrl(mSelectedTickets.get(0));
            }
            TmxNetworkRequest initiateTransferRequest =
                    new TmxNetworkRequest(mContext, Request.Method.POST, url, jsonBody,
                            new TmxNetworkResponseListener(tmxNetworkRequestListener),
                            new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {

                        // Headers are computed each time the queue asks for them, so the tokens,
                        // DVT and member id are read at send time rather than when the request
                        // object was built.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = super.getHeaders();

                            if (null == headers) {
                                headers = new HashMap<>();
                            }

                            // With MFA on, the DVT from ValidatorApi is added only when it is
                            // non-empty, and the host member id only when stored member info
                            // exists.
                            if (isMfaEnabled()) {
                                if (!TextUtils.isEmpty(getDvt())) {
                                    headers.put("x-tmx-dvt", getDvt());
                                }
                                String memberId = getMemberId();
                                if (memberId != null) {
                                    headers.put("x-host-member-id", memberId);
                                }
                            }

                            // Each backend's token header is added independently whenever that
                            // token is non-empty, so one request can carry both.
                            if (!TextUtils.isEmpty(getHostAccessToken())) {
                                headers.put("Access-Token-Host", getHostAccessToken());
                            }

                            if (!TextUtils.isEmpty(getArchticsAccessToken())) {
                                headers.put("Access-Token-Archtics", getArchticsAccessToken());
                            }

                            return headers;
                        }
                    };
            // The Archtics switch follows whether an Archtics token exists, while the host switch
            // is off only for Archtics bodies. A host transfer with both tokens stored has both
            // switches on.
            initiateTransferRequest.enableArchticsRequest(!TextUtils.isEmpty(getArchticsAccessToken()));
            initiateTransferRequest.enableHostRequest(!mIsArchticsRequest);

            initiateTransferRequest.setTag(RequestTag.START_TRANSFER);
            mRequestQueue.addNewRequest(initiateTransferRequest);
            return jsonBody;
        }
        return null;
    }

    private String getMemberId() {
        UserInfoManager.MemberInfo info = UserInfoManager.getInstance(mContext)
                .getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
        if (info != null) {
            return info.getMemberId();
        }
        return null;
    }

    private boolean isMfaEnabled() {
        return (ConfigManager.getInstance(mContext).mMfaHostEnabled && !mIsArchticsRequest)
                || (ConfigManager.getInstance(mContext).mMfaArchticsEnabled && mIsArchticsRequest);
    }

    /**
     * Host tickets are grouped by order id and Archtics tickets by event id. Each is compared
     * case-insensitively with the first ticket's value, and tickets of the other type are skipped.
     * For example, host tickets with orders "O1", "o1" and "O2", plus one Archtics ticket, give
     * two seat transfer ids. Only the two "O1" tickets go into transferringTickets.
     */
    private String createTransferPostBody(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        if (selectedTickets == null || selectedTickets.size() == 0) {
            return null;
        }

        // A fresh list on each build, so it never holds tickets from an earlier body.
        transferringTickets = new ArrayList<>();

        TmxInitiateTransferPostBody tmxInitiateTransferPostBody = new TmxInitiateTransferPostBody();
        // The event id always comes from the first selected ticket, whatever its type.
        tmxInitiateTransferPostBody.mEventId = selectedTickets.get(0).mEventId;
        tmxInitiateTransferPostBody.mSeatTransferIds = new ArrayList<>();
        tmxInitiateTransferPostBody.mTicketIds = new ArrayList<>();

        mRecipient = new TmxInitiateTransferPostBody.TransferRecipient(
                getContactFirstName(),
                getContactLastName(),
                getContactEmail(),
                getContactPhone());
        tmxInitiateTransferPostBody.mRecipient = mRecipient;
        tmxInitiateTransferPostBody.mNote = mNote;

        // The grouping key, taken from the first ticket: its order id for host, its event id for
        // Archtics.
        String ticketCompareValue = selectedTickets.get(0).mIsHostTicket ? selectedTickets.get(0).mOrderId : selectedTickets.get(0).mEventId;

        for (int i = 0; i < selectedTickets.size(); i++) {
            TmxEventTicketsResponseBody.EventTicket tempTicket = selectedTickets.get(i);
            if (tempTicket.mIsHostTicket != selectedTickets.get(0).mIsHostTicket) {
                continue;
            }
            if (tempTicket.mIsHostTicket) {
                // Only tickets of the first ticket's type reach here, so that type decides
                // mIsArchticsRequest. Each branch also resets the other branch's id list.
                mIsArchticsRequest = false;
                if (tempTicket.mOrderId != null && tmxInitiateTransferPostBody.mSeatTransferIds.size() < selectedTickets.size() &&
                        tempTicket.mOrderId.equalsIgnoreCase(ticketCompareValue)) {
                    tmxInitiateTransferPostBody.mSeatTransferIds.add(tempTicket.mSeatTransferId);
                    transferringTickets.add(tempTicket);
                }
                // Host bodies leave the display-price flag null, while Archtics bodies set it to
                // true.
                tmxInitiateTransferPostBody.mIsDisplayPrice = null;
                tmxInitiateTransferPostBody.mTicketIds = new ArrayList<>();
            } else {
                mIsArchticsRequest = true;
                if (tempTicket.mEventId != null && tmxInitiateTransferPostBody.mTicketIds.size() < selectedTickets.size() &&
                        tempTicket.mEventId.equalsIgnoreCase(ticketCompareValue)) {
                    tmxInitiateTransferPostBody.mTicketIds.add(tempTicket.mTicketId);
                    transferringTickets.add(tempTicket);
                }
                tmxInitiateTransferPostBody.mSeatTransferIds = null;
                tmxInitiateTransferPostBody.mIsDisplayPrice = true;
            }
        }

        return TmxInitiateTransferPostBody.toJson(tmxInitiateTransferPostBody);
    }

    /**
     * Sends one order id per transferring ticket, in list order and with duplicates kept. When
     * there are no transferring tickets, no request is made and the listener is not called.
     */
    void getTransferDetailsHost(TmxNetworkRequestListener tmxNetworkRequestListener) {
        if (getTransferringTickets() != null && !getTransferringTickets().isEmpty()) {
            List<String> orderId = getOrdersId(getTransferringTickets());
            mTransferDetailsRepo.getTransferDetailsHost(orderId, tmxNetworkRequestListener);
        }
    }

    /**
     * Only the first transferring ticket's event id is sent, since every Archtics ticket in the
     * body shares it.
     */
    void getTransferDetailsArchtics(TmxNetworkRequestListener tmxNetworkRequestListener) {
        if (getTransferringTickets() != null && !getTransferringTickets().isEmpty()) {
            String eventId = getTransferringTickets().get(0).mEventId;
            mTransferDetailsRepo.getTransferDetailsArchtics(eventId, tmxNetworkRequestListener);
        }
    }

    private List<String> getOrdersId(List<TmxEventTicketsResponseBody.EventTicket> transferringTickets) {
        List<String> orderIdList = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : transferringTickets) {
            orderIdList.add(eventTicket.mOrderId);
        }
        return orderIdList;
    }

    /**
     * transferringTickets is cleared first. A 400 whose body contains "Unauthorized" refreshes the
     * token of the backend used for the last body and still returns GENERIC. A 403 while MFA
     * applies returns INVALID_DVT, and every other case returns GENERIC.
     */
    TmxTransferError handleTransferErrorResponse(int errorCode, String errorResponse) {
        transferringTickets = null;
        if (errorCode == 400 && !TextUtils.isEmpty(errorResponse) && errorResponse.contains("Unauthorized")) {
            TokenManager tokenManager = TokenManager.getInstance(mContext);
            tokenManager.refreshAccessToken(mIsArchticsRequest ?
                    TMLoginApi.BackendName.ARCHTICS :
                    TMLoginApi.BackendName.HOST);
        } else if (errorCode == 403 && isMfaEnabled()) {
            return TmxTransferError.INVALID_DVT;
        }
        return TmxTransferError.GENERIC;
    }

    /**
     * If parsing yields null, the stored response becomes null. Otherwise the locally held
     * recipient, recipient type and note are attached, so the caller receives them with the
     * server's data.
     */
    void handleTransferResponse(String response) {
        tmxInitiateTransferResponseBody = TmxInitiateTransferResponseBody.fromJson(response);
        if (null != tmxInitiateTransferResponseBody) {
            tmxInitiateTransferResponseBody.recipient = this.mRecipient;
            tmxInitiateTransferResponseBody.transferType = this.mTransferRecipientType;
            tmxInitiateTransferResponseBody.note = this.mNote;
        }
    }

    /**
     * Each detail ticket is matched to transferring tickets by a seat-section-row key compared
     * case-insensitively. For example, seat "5", section "A", row "10" gives "5-A-10". A matching
     * ticket takes that item's transfer id, and a later match overwrites an earlier one. Null
     * labels format as "null", so tickets missing the same labels match each other.
     */
    void processTransferDetailsResponse(String response) {
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> tmxTransferDetailItemList = TmxTransferDetailsResponseBody.fromJson(response);
        if (getTransferringTickets() != null && tmxTransferDetailItemList != null) {
            for (TmxTransferDetailsResponseBody.TmxTransferDetailItem tmxTransferDetailItem : tmxTransferDetailItemList) {
                List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> ticketList = tmxTransferDetailItem.getTickets();
                if (ticketList != null) {
                    for (TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket tmxTicket : ticketList) {
                        for (TmxEventTicketsResponseBody.EventTicket eventTicket : getTransferringTickets()) {
                            String ticketString = String.format("%s-%s-%s", eventTicket.mSeatLabel, eventTicket.mSectionLabel, eventTicket.mRowLabel);
                            String tmxTransferTicketString = String.format("%s-%s-%s", tmxTicket.getSeatLabel(), tmxTicket.getSectionLabel(), tmxTicket.getRowLabel());
                            if (ticketString.equalsIgnoreCase(tmxTransferTicketString)) {
                                eventTicket.mTransferId = tmxTransferDetailItem.getTransferId();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * No stored host member info means an empty sender email. A phone recipient is compared using
     * DEFAULT_EMAIL, since that is its contactEmail.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean isRecipientEqualSender() {
        UserInfoManager.MemberInfo memberInfo = mUserInfoManager.getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
        String senderEmail = "";
        if (null != memberInfo) {
            senderEmail = memberInfo.getEmail();
        }
        return senderEmail.equalsIgnoreCase(contactEmail);
    }
}
