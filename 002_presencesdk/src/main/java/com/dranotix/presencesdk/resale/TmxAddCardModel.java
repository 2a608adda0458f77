/*
 * Backs the add-card screen of the resale flow: it parses a built-in JSON table of card names and
 * regexes, validates and formats typed card numbers and expiry text, and sends wallet requests
 * that add, edit or delete a card. Input results and server outcomes go back through presenter
 * callbacks such as onCardChanged, onExpiredChanged and notifyPaymentCreationResult. Validity and
 * detected card type are kept in fields between calls, so each formatting call builds on the
 * previous one. After a successful add, edit or delete, the shared resale price model, if one
 * exists, is asked to reload its posting policy.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The presenter and its view are read on every request and header build, so the presenter's token
 * fields and card kind must be set before a request is queued.
 */
class TmxAddCardModel implements TmxNetworkRequestListener {
    private static final String TAG = TmxAddCardModel.class.getSimpleName();

    private TmxAddCardPresenter mPresenter;
    private TmxNetworkRequestQueue mRequestQueue;
    private final TokenManager tokenManager;

    /**
     * Filled once in the constructor from creditCardJson; the order of entries decides which type
     * wins when several regexes match.
     */
    @Nullable private List<CardType> mCardTypes;
    private CardType mCardType;
    /**
     * Starts true, so a number of 12 or fewer digits counts as valid until a longer number is
     * checked (see cardValid).
     */
    private boolean mValidCard = true;
    private boolean fourGroupsOfFour = false;

    /**
     * Each entry pairs a card_name with a regex that must match the whole input; names are
     * compared case-insensitively in setCardType and formatCardNumber.
     */
    private static final String creditCardJson = "[{\"card_name\":\"MC\",\"regex\":\"5[1-5][0-9]{5,}\"},{\"card_name\":\"MC\",\"regex\":\"5[1-5][0-9]{14}\"},{\"card_name\":\"VISA\",\"regex\":\"4[0-9]{6,}\"},{\"card_name\":\"AMEX\",\"regex\":\"3[47][0-9]{13}\"},{\"card_name\":\"DINERS\",\"regex\":\"3(?:0[0-5]|[68][0-9])[0-9]{4,}\"},{\"card_name\":\"BL\",\"regex\":\"3(?:0[0-5][0-9]{11}|[68][0-9]{12})\"},{\"card_name\":\"DISCOVER\",\"regex\":\"6(?:011|5[0-9]{2})[0-9]{3,}\"},{\"card_name\":\"JCB\",\"regex\":\"(?:2131|1800|35[0-9]{3})[0-9]{3,}\"},{\"card_name\":\"ER\",\"regex\":\"2(?:014|149)[0-9]{11}\"},{\"card_name\":\"MAESTRO\",\"regex\":\"(5[06-8]|6[0-9])[0-9x]{10,17}\"}]";

    /**
     * Needs presenter.mView to be non-null here, because both the token manager and the request
     * queue are fetched with its context.
     */
    TmxAddCardModel(TmxAddCardPresenter presenter, Bundle extras) {
        mPresenter = presenter;
        tokenManager = TokenManager.getInstance(mPresenter.mView.getContext());
        Type arrayType = new TypeToken<ArrayList<CardType>>() {
        }.getType();
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(creditCardJson);
        JsonArray jsonObject = jsonElement.getAsJsonArray();

        // Gson fills CardType through its field names; the TypeToken keeps the element type so the
        // list holds CardType objects and not raw maps.
        mCardTypes = new Gson().fromJson(jsonObject, arrayType);
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mPresenter.mView.getContext());
    }

    /**
     * DEBIT gives ".../wallet/debitCards.json" and CREDIT gives ".../wallet/creditCards.json"; any
     * other card kind leaves the suffix empty and yields ".../wallet/".
     */
    private String constructAddNewCardRequestUrl() {
        String paymentType = "";
        switch (mPresenter.mPaymentCard) {
            case DEBIT:
                paymentType = "debitCards.json";
                break;
            case CREDIT:
                paymentType = "creditCards.json";
                break;
        }

        return String.format("%s/%s", "https://api.resale.example/tmx/v1/member/wallet", paymentType);
    }

    /**
     * Picks the first entry whose name equals the argument ignoring case, so "mc" selects the
     * first MC entry; an unknown name leaves the current mCardType unchanged.
     */
    void setCardType(String cardType) {
        if (mCardTypes != null) {
            for (CardType c : mCardTypes) {
                if (c.cardName.equalsIgnoreCase(cardType)) {
                    mCardType = c;
                    return;
                }
            }
        }
    }

    /**
     * Success and failure are routed through wrapper listeners back into this model's onResponse
     * and onError, unlike the delete and edit requests, which use inline listeners.
     */
    private TmxNetworkRequest createNewCardPaymentAccountRequest(TmxCreatePaymentRequestBody mBody) {
        TmxNetworkRequest postRequest = new TmxNetworkRequest(mPresenter.mView.getContext(), Request.Method.POST,
                constructAddNewCardRequestUrl(), mBody.toJson(), new TmxNetworkResponseListener(this), new TmxNetworkResponseErrorListener(this)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (null == headers)
                {
                    headers = new HashMap<String, String>();
                }

                // A header is added only when the presenter holds a non-empty token; with a view
                // present the current token is read from TokenManager, otherwise the presenter's
                // stored copy is sent.
                if(!TextUtils.isEmpty(mPresenter.mHostAccessToken)) {
                    if(mPresenter.mView != null) {
                        headers.put("Access-Token-Host", tokenManager.getAccessToken(TMLoginApi.BackendName.HOST));
                    } else {
                        headers.put("Access-Token-Host", mPresenter.mHostAccessToken);
                    }
                }

                if(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken)) {
                    if(mPresenter.mView != null){
                        headers.put("Access-Token-Archtics", tokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                    } else {
                        headers.put("Access-Token-Archtics", mPresenter.mArchticsAccessToken);
                    }
                }
                return headers;
            }
        };

        // The same non-empty-token checks as in getHeaders decide which backends the request is
        // enabled for, keeping the flags and headers in step.
        postRequest.enableHostRequest(!TextUtils.isEmpty(mPresenter.mHostAccessToken));
        postRequest.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken));
        postRequest.setTag(RequestTag.ADD_CARD_ACCOUNT);
        return postRequest;
    }

    /**
     * Queues a POST whose body is the JSON form of the given payment body; the result arrives
     * later in onResponse or onError.
     */
    void addNewCardAccountRequest(TmxCreatePaymentRequestBody mBody) {
        mRequestQueue.addNewRequest(createNewCardPaymentAccountRequest(mBody));
    }

    void removeExistingCardAccountRequest(TmxSetupPaymentAccountView.PaymentCard paymentCard, String walletId) {
        mRequestQueue.addNewRequest(removeExistingCardPaymentAccountRequest(paymentCard, walletId));
    }

    void editCreditCard(TmxCreatePaymentRequestBody body, String walletId) {
        mRequestQueue.addNewRequest(editCreditCardRequest(body, walletId));
    }

    /**
     * For wallet id "42", DEBIT gives ".../wallet/debitCards/42.json" and every other kind gives
     * ".../wallet/creditCards/42.json"; the id is inserted as given, without encoding.
     */
    private String constructDeleteCardUrl(TmxSetupPaymentAccountView.PaymentCard paymentCard, String walletId) {
        String url;
        if (paymentCard == TmxSetupPaymentAccountView.PaymentCard.DEBIT) {
            url = String.format("%s/%s.json",
                    "https://api.resale.example/tmx/v1/member/wallet"+"/debitCards",
                    walletId);
        } else {
            StringBuilder buffer = new StringBuilder();
            buffer.append("https://api.resale.example/tmx/v1/member/wallet");
            buffer.append("/");
            buffer.append("creditCards");
            buffer.append("/").append(walletId);
            buffer.append(".json");
            url = buffer.toString();
        }

        return url;
    }

    /**
     * Sends a DELETE with an empty body; the presenter learns only success or failure through
     * onRemoveCardAccount, with no response text.
     */
    private TmxNetworkRequest removeExistingCardPaymentAccountRequest(TmxSetupPaymentAccountView.PaymentCard paymentCard, String walletId) {
        TmxNetworkRequest postRequest = new TmxNetworkRequest(mPresenter.mView.getContext(), Request.Method.DELETE,
                constructDeleteCardUrl(paymentCard, walletId), "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The posting policy is reloaded before the presenter is told, so the shared price
                // model starts its refresh after any card removal.
                refreshPostingPolicyData();
                mPresenter.onRemoveCardAccount(true);
            }
        }, new Response.ErrorListener() {
            // Any error, with or without a server response, is reported as false and its details
            // are only logged.
            @Override
            public void onErrorResponse(VolleyError error) {
                mPresenter.onRemoveCardAccount(false);
                Log.d(TAG, "failed to delete existing ach account.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (null == headers) {
                    headers = new HashMap<String, String>();
                }

                if (!TextUtils.isEmpty(mPresenter.mHostAccessToken)) {
                    if (mPresenter.mView != null) {
                        headers.put("Access-Token-Host", tokenManager.getAccessToken(TMLoginApi.BackendName.HOST));
                    } else {
                        headers.put("Access-Token-Host", mPresenter.mHostAccessToken);
                    }
                }

                if (!TextUtils.isEmpty(mPresenter.mArchticsAccessToken)) {
                    if (mPresenter.mView != null) {
                        headers.put("Access-Token-Archtics", tokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                    } else {
                        headers.put("Access-Token-Archtics", mPresenter.mArchticsAccessToken);
                    }
                }
                return headers;
            }
        };

        postRequest.enableHostRequest(!TextUtils.isEmpty(mPresenter.mHostAccessToken));
        postRequest.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken));
        postRequest.setTag(RequestTag.REMOVE_CARD_ACCOUNT);
        return postRequest;
    }

    /**
     * Always targets the credit card path, e.g. wallet id "7" gives
     * ".../wallet/creditCards/7.json", whatever card kind the presenter holds.
     */
    private String constructCompleteEditCreditCardUrl(String walletId) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("https://api.resale.example/tmx/v1/member/wallet");
        buffer.append("/");
        buffer.append("creditCards");
        buffer.append("/").append(walletId);
        buffer.append(".json");

        return buffer.toString();
    }

    /**
     * Sends a PUT with the edited body to the card's URL; results go to the same presenter
     * callback as adding a card.
     */
    private TmxNetworkRequest editCreditCardRequest(final TmxCreatePaymentRequestBody body, String walletId) {
        TmxNetworkRequest postRequest = new TmxNetworkRequest(mPresenter.mView.getContext(), Request.Method.PUT, constructCompleteEditCreditCardUrl(walletId), body.toJson(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Unlike the delete handler, the presenter is told first and the posting policy is
                // reloaded afterwards.
                mPresenter.notifyPaymentCreationResult(true, response);
                refreshPostingPolicyData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The presenter gets the response body when the server sent one; other errors
                // report a failure with an empty body.
                if (error != null && error.networkResponse != null)
                    mPresenter.notifyPaymentCreationResult(false, new String(error.networkResponse.data));
                else
                    mPresenter.notifyPaymentCreationResult(false, "");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (null == headers)
                {
                    headers = new HashMap<String, String>();
                }

                if(!TextUtils.isEmpty(mPresenter.mHostAccessToken)) {
                    if(mPresenter.mView != null) {
                        headers.put("Access-Token-Host", tokenManager.getAccessToken(TMLoginApi.BackendName.HOST));
                    } else {
                        headers.put("Access-Token-Host", mPresenter.mHostAccessToken);
                    }
                }

                if(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken)) {
                    if(mPresenter.mView != null){
                        headers.put("Access-Token-Archtics", tokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                    } else {
                        headers.put("Access-Token-Archtics", mPresenter.mArchticsAccessToken);
                    }
                }
                return headers;
            }
        };

        postRequest.enableHostRequest(!TextUtils.isEmpty(mPresenter.mHostAccessToken));
        postRequest.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken));
        postRequest.setTag(RequestTag.EDIT_BANK_ACCOUNT);
        return postRequest;
    }

    /**
     * Does nothing when no resale price model has been set up in TmxResaleDialogPresenter.
     */
    private void refreshPostingPolicyData()
    {
        TmxResalePriceModel resalePriceModel = TmxResaleDialogPresenter.getResalePriceModel();
        if (resalePriceModel != null)
        {
            resalePriceModel.getPostingPolicy();
        }
    }

    /**
     * Reached through TmxNetworkResponseListener for add-card requests; passes the raw response
     * text to the presenter.
     */
    @Override
    public void onResponse(String response) {
        mPresenter.notifyPaymentCreationResult(true, response);
        refreshPostingPolicyData();
    }

    /**
     * The error text is both logged and handed to the presenter as the failure payload; the status
     * code is not used.
     */
    @Override
    public void onError(int statusCode, String error) {
        Log.d(TAG, "Error: " + error);
        mPresenter.notifyPaymentCreationResult(false, error);
    }

    CardType getCardType() {
        return mCardType;
    }

    public class CardType {
        @SerializedName("card_name")
        public String cardName;

        @SerializedName("regex")
        public String regex;

        public CardType(String cardName, String regex) {
            this.cardName = cardName;
            this.regex = regex;
        }
    }

    /**
     * Tries each regex in table order and keeps the first full match; for example any string of 51
     * to 55 followed by at least five more digits matches the first MC entry before any later
     * pattern is tried. No match leaves mCardType as it was.
     */
    private void determineCardType(String input) {
        if (mCardTypes != null) {
            for (CardType cardType : mCardTypes) {
                // The pattern is compiled again on each call for each entry, and matches()
                // requires the whole input to fit, so extra characters such as spaces make an
                // entry fail.
                Pattern p = Pattern.compile(cardType.regex);
                if (p.matcher(input).matches()) {
                    mCardType = cardType;
                    Log.d("Cardtype", "Cardtype: " + mCardType.cardName);
                    return;
                }
            }
        }
    }

    /**
     * Luhn check for numbers longer than 12 digits; a string with any non-digit, including an
     * empty one, is rejected first.
     */
    private boolean cardValid(String number) {
        if (!isNumeric(number)) {
            return false;
        }
        if (number.length() > 12) {
            int sum = 0;
            boolean alternate = false;
            for (int i = number.length() - 1; i >= 0; i--) {
                int n = Integer.parseInt(number.substring(i, i + 1));
                if (alternate) {
                    n *= 2;
                    if (n > 9) {
                        // A doubled digit over 9 is reduced to its digit sum, e.g. 7 doubled is
                        // 14, and 14 % 10 + 1 = 5, the same as 1 + 4.
                        n = (n % 10) + 1;
                    }
                }
                sum += n;
                alternate = !alternate;
            }
            return (sum % 10 == 0);
        } else {
            // Short numbers are not checked and keep the result of the last longer check, which
            // starts as true.
            return mValidCard;
        }
    }

    /**
     * Requires at least one character and only ASCII digits 0 to 9.
     */
    static boolean isNumeric(String number) {
        return number.matches("[0-9]+");
    }

    /**
     * Works on the new text s while currentValue tells whether a slash is already present; lengths
     * 3 and 4 fall through with no change.
     */
    void formatExpires(String currentValue, CharSequence s) {
        if (s.length() == 1) {
            // A lone slash clears the field.
            if (s.toString().equals("/")) {

                mPresenter.onExpiredChanged("");
            } else {
                int valueOne = Integer.parseInt(s.toString());
                // A first digit of 0 or 1 leaves the text as typed, so a second month digit can
                // follow.
                if (valueOne == 1 || valueOne == 0) {

                } else {
                    if (!currentValue.contains("/")) {
                        // Digits 2 to 9 can only be one-digit months, so "4" becomes "04/".
                        String newMonth = "0" + s.toString();

                        newMonth = newMonth.concat("/");
                        mPresenter.onExpiredChanged(newMonth);
                    }
                }
            }
        } else if (s.length() > 1 && s.length() <= 2) {
            // Two characters without a slash get one appended, e.g. "12" becomes "12/".
            if (!currentValue.contains("/")) {
                String newMont = s.toString();
                newMont = newMont.concat("/");
                mPresenter.onExpiredChanged(newMont);
            }
        } else if (s.length() == 5) {
            //check whether the card has already expired
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, hence the +1; the year is reduced to two digits to
            // match the "MM/YY" text.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR) - 2000;
            String text = s.toString();
            String number[] = text.split("/");
            if (number.length == 2) {
                // Expired means the year is earlier, or the same year with an earlier month; the
                // current month itself still counts as valid, e.g. with current month M, "M/YY"
                // for this year raises no callback.
                if (Integer.parseInt(number[1]) < year) {
                    mPresenter.onCardExpiredAlready();
                } else if (Integer.parseInt(number[1]) == year) {
                    if (Integer.parseInt(number[0]) < month){
                        mPresenter.onCardExpiredAlready();
                    }
                }
            }
        }
    }
    boolean getCardValid() {
        return mValidCard;
    }

    /**
     * Strips spaces and reports the current validity flag without checking the number again.
     */
    void removeCardSpaces(String s) {
        mPresenter.onCardChanged(mValidCard, s.replaceAll(" ", ""));
    }

    /**
     * Validates the digits, updates the card type on a valid number, then reports a grouped
     * string; mCardType is never cleared, so grouping follows the last type detected.
     */
    void formatCardNumber(String number) {

        // The masked form of the stored card is accepted as valid without a Luhn check and is
        // reported in groups without the grouping below.
        if(mPresenter.creditCard != null && number.equals(String.format("xxxxxxxxxxxx%s", mPresenter.creditCard.mLastFour))) {
            // Masked number of the stored card: treat it as valid and show it in groups
            mValidCard = true;
            mPresenter.onCardChanged(mValidCard, String.format("xxxx xxxx xxxx %s", mPresenter.creditCard.mLastFour));
            return;
        } else {
            // Spaces are removed before the Luhn check, so a previously grouped string is checked
            // by its digits only.
            mValidCard = cardValid(number.replaceAll(" ", ""));
        }

        // The type is detected only for valid numbers, so an invalid entry keeps the grouping of
        // the last valid one.
        if(mValidCard) {
            determineCardType(number);
        }

        StringBuilder cardNumber = new StringBuilder();

        if (mCardType != null)
        {
            // The table names are "AMEX" and "DINERS"; the case-insensitive compare matches them
            // to these spellings.
            if (mCardType.cardName.equalsIgnoreCase("Amex") || mCardType.cardName.equalsIgnoreCase("Diners"))
            {
                // this case is just for [Amex] or [Diners]
                fourGroupsOfFour = false;
                // Grouped as 4, 6 and 5 characters: "123456789012345" becomes "1234 567890 12345",
                // and the input is cut to at most 15 characters.
                number = number.substring(0, Math.min(number.length(), 15));
                if (number.length() >= 4)
                {
                    cardNumber.append(number.substring(0, 4));
                    cardNumber.append(number.length() > 4 ? " " + number.substring(4, Math.min(number.length(), 10)) : "");
                }
                if (number.length() >= 10)
                {
                    cardNumber.append(number.length() > 10 ? " " + number.substring(10, Math.min(number.length(), 15)) : "");
                }
                mPresenter.onCardChanged(mValidCard, cardNumber.toString());
            }
            else
            {
                fourGroupsOfFour = true;
                // Cut to at most 16 characters and split into groups of four, each followed by a
                // space, so "1234567890123456" becomes "1234 5678 9012 3456 " with a trailing
                // space.
                number = number.substring(0, Math.min(number.length(), 16));

                List<String> stringList = new ArrayList<>();
                int index = 0;
                while (index < number.length()) {
                    stringList.add(number.substring(index, Math.min(index + 4, number.length())));
                    index += 4;
                }

                for(String str: stringList) {
                    cardNumber.append(str);
                    cardNumber.append(" ");
                }
                mPresenter.onCardChanged(mValidCard, cardNumber.toString());
            }
        }
        else
        {
            // With no type yet known the text is passed back unchanged, without grouping.
            mPresenter.onCardChanged(mValidCard, number);
        }
    }
}
