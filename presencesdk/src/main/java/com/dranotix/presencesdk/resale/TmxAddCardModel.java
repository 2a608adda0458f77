/*
 * Backs a payment-card form. The constructor reads the host and Archtics access tokens, parses the
 * built-in card-pattern list, loads resale tickets from a file and takes the card parcelables from
 * the bundle. checkCardType must run before isCreditCard, isDebitCard and
 * addNewCardAccountRequest, because they read the mPaymentCard it sets. While the user types,
 * formatCardNumber runs a Luhn check, picks a CardType by regex and groups the digits, and
 * formatExpires inserts the slash and flags past dates. The three request methods queue tagged
 * POST, DELETE and PUT calls whose results reach the caller's listener.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.ResaleUrlUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TmxAddCardModel {
    private static final String TAG = TmxAddCardModel.class.getSimpleName();
    /**
     * JSON array of card names and regexes, parsed into mCardTypes in the constructor; its order
     * matters because setCardType and determineCardType both stop at the first entry that matches.
     */
    private static final String creditCardJson = "[{\"card_name\":\"MC\",\"regex\":\"5[1-5][0-9]{5,}\"},{\"card_name\":\"MC\",\"regex\":\"5[1-5][0-9]{14}\"},{\"card_name\":\"VISA\",\"regex\":\"4[0-9]{6,}\"},{\"card_name\":\"AMEX\",\"regex\":\"3[47][0-9]{13}\"},{\"card_name\":\"DINERS\",\"regex\":\"3(?:0[0-5]|[68][0-9])[0-9]{4,}\"},{\"card_name\":\"BL\",\"regex\":\"3(?:0[0-5][0-9]{11}|[68][0-9]{12})\"},{\"card_name\":\"DISCOVER\",\"regex\":\"6(?:011|5[0-9]{2})[0-9]{3,}\"},{\"card_name\":\"JCB\",\"regex\":\"(?:2131|1800|35[0-9]{3})[0-9]{3,}\"},{\"card_name\":\"ER\",\"regex\":\"2(?:014|149)[0-9]{11}\"},{\"card_name\":\"MAESTRO\",\"regex\":\"(5[06-8]|6[0-9])[0-9x]{10,17}\"}]";

    private PostingPolicyRepo mPostingPolicyRepo;
    /**
     * Starts null and is only ever replaced, never cleared, so a number that stops matching keeps
     * showing the last detected type's grouping.
     */
    private CardType mCardType;

    private Context mContext;
    private String mHostAccessToken;
    private String mArchticsAccessToken;
    private TmxSetupPaymentAccountView.PaymentCard mPaymentCard;
    /**
     * cardValid returns this field unchanged for numeric input of 12 digits or fewer, so short
     * partial numbers keep the previous verdict, which starts as true.
     */
    private boolean mValidCard = true;
    /**
     * Taken from the first resale ticket only; stays false when the list is null or empty, and is
     * passed to the posting-policy repo on refresh.
     */
    private boolean mIsHostTicket;
    private List<TmxEventTicketsResponseBody.EventTicket> resaleTickets;
    @Nullable
    private List<CardType> mCardTypes;
    /**
     * Read once from the bundle under "debit_card"; null when the key is absent.
     */
    private TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositDebitCardAccount mDepositDebitCardAccount;
    private TmxNetworkRequestQueue mRequestQueue;
    /**
     * Read from the bundle under "credit_card"; when non-null, formatCardNumber accepts its masked
     * last-four form as a valid number.
     */
    private TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard;
    private Bundle mBundle;

    public class CardType {
        @SerializedName("card_name")
        String cardName;
        @SerializedName("regex")
        String regex;

        public CardType(String cardName, String regex) {
            this.cardName = cardName;
            this.regex = regex;
        }
    }

    TmxAddCardModel(Context context, PostingPolicyRepo postingPolicyRepo, String filePath, Bundle bundle) {
        mContext = context;
        mPostingPolicyRepo = postingPolicyRepo;
        mBundle = bundle;
        // Tokens are read once here, so later requests send these values even if the stored tokens
        // change.
        mHostAccessToken = TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
        mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
        // The TypeToken keeps the ArrayList<CardType> element type so Gson builds CardType objects
        // rather than generic maps.
        Type cardList = new TypeToken<ArrayList<CardType>>() {
        }.getType();
        JsonParser jsonParser = new JsonParser();
        JsonElement parse = jsonParser.parse(creditCardJson);
        JsonArray asJsonArray = parse.getAsJsonArray();
        mCardTypes = new Gson().fromJson(asJsonArray, cardList);
        resaleTickets = PresenceSdkFileUtils.retrieveTicketList(context, filePath);
        if (null != resaleTickets && !resaleTickets.isEmpty()) {
            mIsHostTicket = resaleTickets.get(0).mIsHostTicket;
        }
        // The bundle must be non-null, since it is dereferenced here and kept for the key checks
        // in checkCardType, isCreditCard, isDebitCard and justRemovedAccount.
        mDepositDebitCardAccount = mBundle.getParcelable("debit_card");
        creditCard = mBundle.getParcelable("credit_card");
    }

    /**
     * Compares the serializable under "payment_card_key" by identity with each PaymentCard
     * constant; any other value, or a missing key, leaves mPaymentCard unchanged, which is null on
     * a fresh model.
     */
    void checkCardType() {
        if (mBundle.getSerializable("payment_card_key") == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            mPaymentCard = TmxSetupPaymentAccountView.PaymentCard.CREDIT;
        } else if (mBundle.getSerializable("payment_card_key") == TmxSetupPaymentAccountView.PaymentCard.DEBIT) {
            mPaymentCard = TmxSetupPaymentAccountView.PaymentCard.DEBIT;
        }
    }

    TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard getCreditCard() {
        return creditCard;
    }

    TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositDebitCardAccount getDepositDebitCardAccount() {
        return mDepositDebitCardAccount;
    }

    TmxSetupPaymentAccountView.PaymentCard getPaymentCard() {
        return mPaymentCard;
    }

    boolean isCreditCard() {
        // True only when checkCardType chose CREDIT and the bundle also holds a "credit_card"
        // entry.
        return mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.CREDIT && mBundle.containsKey("credit_card");
    }

    boolean isDebitCard() {
        return mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.DEBIT && mBundle.containsKey("debit_card");
    }

    boolean justRemovedAccount() {
        // Defaults to false when the key is absent.
        return mBundle.getBoolean("just_removed_deposit_account", false);
    }

    /**
     * Matches the name case-insensitively, so the first of the two "MC" entries always wins; an
     * unknown name leaves mCardType unchanged.
     */
    void setCardType(String cardName) {
        Log.d(TAG, "setCardType() called with: cardName = [" + cardName + "]");
        if (null != mCardTypes) {
            for (CardType cardType : mCardTypes) {
                if (cardType.cardName.equalsIgnoreCase(cardName)) {
                    mCardType = cardType;
                    break;
                }
            }
        }
    }

    void addNewCardAccountRequest(final TmxCreatePaymentRequestBody tmxCreatePaymentRequestBody, final TmxNetworkRequestListener tmxNetworkRequestListener) {
        Log.d(TAG, "addNewCardAccountRequest() called with: body = [" + tmxCreatePaymentRequestBody + "]");
        // The URL depends on mPaymentCard, so checkCardType must have run first.
        String url = ResaleUrlUtils.constructAddNewCardRequestUrl(mPaymentCard);
        TmxNetworkRequest request = new TmxNetworkRequest(mContext, com.android.volley.Request.Method.POST, url, tmxCreatePaymentRequestBody.toJson(), new TmxNetworkResponseListener(tmxNetworkRequestListener), new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the base headers, or an empty map when they are null, and adds one
                // token header per backend only when that token is non-empty.
                Map<String, String> headers = super.getHeaders();
                if (null == headers) {
                    headers = new HashMap<String, String>();
                }
                if (!TextUtils.isEmpty(mHostAccessToken))
                    headers.put("Access-Token-Host", mHostAccessToken);
                if (!TextUtils.isEmpty(mArchticsAccessToken))
                    headers.put("Access-Token-Archtics", mArchticsAccessToken);
                return headers;
            }
        };
        // These flags follow the same non-empty checks as the headers, so only backends that have
        // a token are enabled.
        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        request.setTag(RequestTag.ADD_CARD_ACCOUNT);
        mRequestQueue.addNewRequest(request);
    }

    void removeExistingCardAccountRequest(TmxSetupPaymentAccountView.PaymentCard paymentCard, String walletId, final TmxNetworkRequestListener tmxNetworkRequestListener) {
        Log.d(TAG, "removeExistingCardAccountRequest() called with: paymentCard = [" + paymentCard + "], walletId = [" + walletId + "]");
        // Uses the paymentCard argument, not mPaymentCard, with walletId to build the URL, and
        // sends an empty body.
        TmxNetworkRequest request = new TmxNetworkRequest(mContext, com.android.volley.Request.Method.DELETE, ResaleUrlUtils.constructDeleteCardUrl(paymentCard, walletId), "", new TmxNetworkResponseListener(tmxNetworkRequestListener), new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (null == headers) {
                    headers = new HashMap<String, String>();
                }
                if (!TextUtils.isEmpty(mHostAccessToken))
                    headers.put("Access-Token-Host", mHostAccessToken);
                if (!TextUtils.isEmpty(mArchticsAccessToken))
                    headers.put("Access-Token-Archtics", mArchticsAccessToken);
                return headers;
            }
        };
        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        request.setTag(RequestTag.REMOVE_CARD_ACCOUNT);
        mRequestQueue.addNewRequest(request);
    }

    void editCreditCard(final TmxCreatePaymentRequestBody requestBody, String walletId, final TmxNetworkRequestListener tmxNetworkRequestListener) {
        Log.d(TAG, "editCreditCard() called with: body = [" + requestBody + "], walletId = [" + walletId + "]");
        // The URL is built from walletId alone; the body is the serialized request.
        String url = ResaleUrlUtils.getEditCreditCardUrl(walletId);
        TmxNetworkRequest request = new TmxNetworkRequest(mContext, com.android.volley.Request.Method.PUT, url, requestBody.toJson(), new TmxNetworkResponseListener(tmxNetworkRequestListener), new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (null == headers) {
                    headers = new HashMap<String, String>();
                }
                if (!TextUtils.isEmpty(mHostAccessToken))
                    headers.put("Access-Token-Host", mHostAccessToken);
                if (!TextUtils.isEmpty(mArchticsAccessToken))
                    headers.put("Access-Token-Archtics", mArchticsAccessToken);
                return headers;
            }
        };
        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        request.setTag(RequestTag.EDIT_BANK_ACCOUNT);
        mRequestQueue.addNewRequest(request);
    }

    /**
     * Reuses the ticket list and host flag loaded in the constructor; the result arrives through
     * the listener.
     */
    void refreshPostingPolicyData(PostingPolicyRepo.PostingPolicyListener postingPolicyListener) {
        Log.d(TAG, "refreshPostingPolicyData() called");
        mPostingPolicyRepo.getPostingPolicy(mIsHostTicket, resaleTickets, postingPolicyListener);
    }

    CardType getCardType() {
        return mCardType;
    }

    /**
     * Compiles each pattern on every call and needs a full-string match from matches(); for
     * example "4111111111111111" fails both MC patterns, which need a leading 5, and matches
     * VISA's 4[0-9]{6,}.
     */
    private void determineCardType(String text) {
        if (mCardTypes != null) {
            for (CardType card : mCardTypes) {
                Pattern p = Pattern.compile(card.regex);
                Matcher m = p.matcher(text);

                if (m.matches()) {
                    mCardType = card;
                    Log.d("Cardtype", "Cardtype: " + mCardType.cardName);
                    break;
                }
            }
        }
    }

    /**
     * Non-numeric input, including the empty string, is invalid; over 12 digits the Luhn sum
     * decides. For example "4111111111111111" gives 8 undoubled ones, 7 doubled ones worth 14, and
     * the leading 4 doubled to 8, so the total is 30 and the number is valid.
     */
    private boolean cardValid(String ccNumber) {

        if (!isNumeric(ccNumber))
            return false;
        else
            if (ccNumber.length() > 12) {

                // Luhn checksum
                int sum = 0;
                boolean alternate = false;

                for (int i = ccNumber.length() - 1; i >= 0; i--) {
                    int n = Integer.parseInt(ccNumber.substring(i, i + 1));

                    // Every second digit from the right is doubled, starting with the one before
                    // the last.
                    if (alternate) {
                        n *= 2;
                        // For a doubled value of 10 to 18, n % 10 + 1 equals its digit sum; for
                        // example 7 doubled is 14, giving 5.
                        if (n > 9)
                            n = (n % 10) + 1;
                    }

                    sum += n;
                    alternate = !alternate;
                }
                return (sum % 10 == 0);

            } else return mValidCard;
    }

    boolean isNumeric(String str) {
        // Needs at least one ASCII digit, so an empty string returns false.
        return str.matches("[0-9]+");
    }

    /**
     * Returns the replacement text, null for no change, or "expired". A single s must be a digit
     * or "/": "/" gives "", 0 or 1 or a text that already holds "/" gives null, and 2 to 9 gives a
     * padded month, for example "5" becomes "05/". A two-character s gets "/" appended unless text
     * holds one, for example "12" becomes "12/". Lengths 0, 3, 4 and over 5 give null.
     */
    String formatExpires(String text, CharSequence s) {
        String result = null;

        if (s.length() == 1) {
            if (s.toString().equals("/"))
                return "";

            int n = Integer.parseInt(s.toString());

            if (n == 1 || n == 0 || (text.contains("/")))
                ;
            else
                result = "0" + s.toString().concat("/");

        } else
            if (s.length() > 1 && s.length() <= 2) {
                if (!text.contains("/"))
                    result = s.toString().concat("/");
            } else
                if (s.length() == 5) {
                    Calendar now = Calendar.getInstance();
                    int month = now.get(Calendar.MONTH) + 1;
                    // Two-digit year, so it can be compared with the digits after the slash.
                    int year = now.get(Calendar.YEAR) - 2000;
                    String dt = s.toString();

                    String arr[] = dt.split("/");

                    // Both parts must exist; a five-character entry without exactly one slash
                    // gives null. For example, in month 5, an entry with month 04 of the current
                    // two-digit year is expired.
                    if (arr.length == 2) {
                        if (Integer.parseInt(arr[1]) < year)
                            result = "expired";
                        else if ((Integer.parseInt(arr[1]) == year) && (Integer.parseInt(arr[0]) < month))
                            result = "expired";
                    }
                }
        return result;
    }

    boolean isValidCard() {
        return mValidCard;
    }

    String formatCardNumber(String s) {
        // The masked form of a stored card, twelve x's plus its last four, counts as valid and is
        // returned spaced without type detection.
        if (creditCard != null && s.equals(String.format("xxxxxxxxxxxx%s", creditCard.mLastFour))) {
            mValidCard = true;
            return String.format("xxxx xxxx xxxx %s", creditCard.mLastFour);
        } else mValidCard = cardValid(s.replaceAll(" ", ""));

        if (mValidCard) {
            // Detection uses s without spaces, and every pattern must match the whole string of digits.
            // When nothing matches, or the card is invalid, mCardType keeps its earlier value.
            determineCardType(s.replaceAll(" ", ""));
        }

        StringBuilder ccFormatted = new StringBuilder();

        // With no type known, the input is returned exactly as given, spaces included.
        if (null != mCardType) {
            s = s.replaceAll(" ", "");
            // AMEX and DINERS are grouped 4-6-5 from at most 15 digits; for example
            // "378282246310005" becomes "3782 822463 10005".
            if (mCardType.cardName.equalsIgnoreCase("Amex") || mCardType.cardName.equalsIgnoreCase("Diners")) {
                String ccNumber = s.substring(0, Math.min(s.length(), 15));

                if (s.length() >= 4) {

                    ccFormatted.append(ccNumber.substring(0, 4));
                    ccFormatted.append(ccNumber.length() > 4 ? (" " + ccNumber.substring(4, Math.min(ccNumber.length(), 10))) : "");

                }
                if (s.length() >= 10) {

                    ccFormatted.append(ccNumber.length() > 10 ? (" " + ccNumber.substring(10, Math.min(s.length(), 15))) : "");

                }
                return ccFormatted.toString();
            } else {
                // Other types use at most 16 digits in groups of four, each followed by a space,
                // so "4111111111111111" becomes "4111 1111 1111 1111 " and "41111" becomes "4111 1
                // ".
                String ccNumber = s.substring(0, Math.min(s.length(), 16));

                List<String> ccNumbers = new ArrayList<>();
                for (int i = 0; i < ccNumber.length(); i += 4) {
                    ccNumbers.add(ccNumber.substring(i, Math.min(i + 4, s.length())));
                }

                for (String cardNum : ccNumbers) {
                    ccFormatted.append(cardNum).append(' ');
                }
                return ccFormatted.toString();
            }
        } else {
            return s;
        }
    }
}
