/*
 * Performs a batched login of several backend accounts with one POST and tracks each account's
 * progress. loginAll registers the accounts in a shared list and sends their credentials. It then
 * reads back one result per account, matching items by username and service to set states; for
 * successes it stores tokens and requests user info. The listener saved by loginAll learns of
 * completion at the end of the response handler when nothing succeeded, or later through
 * loginCompleted. The setState methods and findAccount read and update the same list, and
 * storeProgress with hasLoginBeingInterrupted keep a persistent in-progress flag.
 */
package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FederatedLoginAPI
{
    public static final String TAG = "FederatedLoginAPI";
    /**
     * Set by loginAll and read by loginCompleted, so only the listener of the most recent loginAll
     * call is notified when completion is signalled later.
     */
    private LoginListener federatedLoginListener;
    private final Context context;

    /**
     * Error-type markers matched with contains() against the server's error_type in loginAll; the
     * order of those checks matters because some markers are substrings of others.
     */
    private static final String USERNAME_OR_PASSWORD_INVALID="USERNAME_OR_PASSWORD_INVALID";
    private static final String USERNAME_NOT_FOUND="USERNAME_NOT_FOUND";
    public static final String ACCOUNT_LOCKED="ACCOUNT_LOCKED";
    public static final String PASSWORD_INVALID_5_ATTEMPTS_REMAINING="PASSWORD_INVALID_5_ATTEMPTS_REMAINING";
    public static final String PASSWORD_INVALID_4_ATTEMPTS_REMAINING="PASSWORD_INVALID_4_ATTEMPTS_REMAINING";
    private static final String PASSWORD_INVALID_3_ATTEMPTS_REMAINING="PASSWORD_INVALID_3_ATTEMPTS_REMAINING";
    public static final String PASSWORD_INVALID_2_ATTEMPTS_REMAINING="PASSWORD_INVALID_2_ATTEMPTS_REMAINING";
    public static final String PASSWORD_INVALID_1_ATTEMPTS_REMAINING="PASSWORD_INVALID_1_ATTEMPTS_REMAINING";
    private static final String PASSWORD_INVALID="PASSWORD_INVALID";

    private static final String CLIENT_CREDENTIALS_INVALID="CLIENT_CREDENTIALS_INVALID";
    private static final String CLIENT_ID_INVALID="CLIENT_ID_INVALID";
    public static final String SERVICE_NOT_RECOGNIZED="SERVICE_NOT_RECOGNIZED";
    public static final String UNKNOWN_ERROR="UNKNOWN_ERROR";
    /**
     * Name of the private preferences file and the key holding the in-progress flag written by
     * storeProgress and read by hasLoginBeingInterrupted.
     */
    private static final String FEDERATED_LOGIN_FLAGS_FILE = "FederatedFlags";
    private static final String FEDERATED_LOGIN_INPROGRESS = "fed_login_in_progress";


    public interface LoginListener {
        void onLoginCompleted();   //all federated requests complete
        void onError(String message); //General Error.
    }

    /**
     * One account in a federated login: credentials, backend type, the progress state moved
     * through the STATE_ constants by loginAll and the setState methods, plus the server error and
     * the terms-of-use flag.
     */
    public static class OneLoginData
    {
        public static final int STATE_NOT_LOGGED=0;
        public static final int STATE_FAILED_USER=1;
        public static final int STATE_FAILED_PASSWORD=2;
        public static final int STATE_GETTING_USERINFO=3;
        public static final int STATE_FAILED_USERINFO=4;
        public static final int STATE_SUCCESS=5;

        String username;
        String password;

        /**
         * Maps a STATE_ value to its constant name for logging; any value outside 0..5 gives
         * "Unknown state".
         */
        public static String loginStateName(int state)
        {
            switch (state)
            {
                case STATE_NOT_LOGGED:
                    return "STATE_NOT_LOGGED";

                case STATE_FAILED_USER:
                    return "STATE_FAILED_USER";
                case STATE_FAILED_PASSWORD:
                    return "STATE_FAILED_PASSWORD";
                case STATE_FAILED_USERINFO:
                    return "STATE_FAILED_USERINFO";
                case STATE_GETTING_USERINFO:
                    return "STATE_GETTING_USERINFO";
                case STATE_SUCCESS:
                    return "STATE_SUCCESS";
                default:
                    return "Unknown state";

            }
        }
        TMLoginApi.BackendName type;
        public OneLoginData(String accUsername, String accPassword, TMLoginApi.BackendName accType) {
            super();
            username=accUsername;
            password=accPassword;
            type=accType;
        }

        /**
         * Every account starts as STATE_NOT_LOGGED, and loginAll resets it to that before each
         * request.
         */
        int state=STATE_NOT_LOGGED;
        public String error;
        /**
         * Only changed by setState(backend, state, memberInfo), and only for the ARCHTICS backend.
         */
        public boolean needAcceptTOU=false;

        public int getState() {
            return state;
        }
        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password=password;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
    /**
     * Holds at most one entry per backend type, because loginAll replaces an entry of matching
     * type instead of adding a second; the type-only lookups below rely on this.
     */
    private List<OneLoginData> loginAccountsInternal;

    /**
     * Returns the index of the entry with both this backend and this username, or -1; used to
     * match response items, which carry both fields.
     */
    private int findAccountIdx(String accUsername, TMLoginApi.BackendName accType)
    {
        int i;
        for(i=0;i<loginAccountsInternal.size();i++) {
            OneLoginData one = loginAccountsInternal.get(i);
            if (one.type == accType && one.username.equals(accUsername)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first entry of this backend type, or -1; with one entry per type
     * that is the only possible match.
     */
    private int findAccountIdx(TMLoginApi.BackendName accType)
    {
        int i;
        for(i=0;i<loginAccountsInternal.size();i++) {
            OneLoginData one = loginAccountsInternal.get(i);
            if (one.type == accType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Updates the state of the account matched by username and backend; an unmatched pair is only
     * logged and nothing changes.
     */
    public void setState(String email, TMLoginApi.BackendName b,int state)
    {
        int idx=findAccountIdx(email, b);
        if(idx==-1)
            Log.e(TAG, "cannot Found Account to update status. email:"+email+" Type:"+b);
        else
        {
            loginAccountsInternal.get(idx).state=state;
        }
    }
    /**
     * Returns the account for this backend, or null when none has been submitted since the list
     * was last cleared.
     */
    public OneLoginData findAccount(TMLoginApi.BackendName accType)
    {
        int idx=findAccountIdx(accType);
        if(idx==-1)
            return null;
        else
            return loginAccountsInternal.get(idx);
    }
    /**
     * Drops every tracked account; later setState calls for them only log until loginAll registers
     * them again.
     */
    public void clearLoginAccounts()
    {
        loginAccountsInternal=new ArrayList<OneLoginData>();
    }
    /**
     * Updates this backend's account state and, for ARCHTICS with non-null member info, copies
     * whether terms-of-use acceptance is required; other backends keep needAcceptTOU unchanged.
     */
    void setState(TMLoginApi.BackendName backendName,int state, UserInfoManager.MemberInfo memberInfo)
    {
        int idx=findAccountIdx(backendName);
        if(idx==-1)
            Log.e(TAG, "cannot Found Account to update status");
        else
        {
            loginAccountsInternal.get(idx).state=state;
            if (memberInfo!=null && backendName == TMLoginApi.BackendName.ARCHTICS)
                loginAccountsInternal.get(idx).needAcceptTOU=memberInfo.mIsTouAcceptanceRequired;
        }


    }
    FederatedLoginAPI(Context context)
    {
        super();
        this.context=context;
        loginAccountsInternal = new ArrayList<OneLoginData>();
    }
    public boolean checkLoginExists(String login) {
        return true;
    }

    /**
     * Submits all accounts in one POST and sets each one's state from its result item;
     * onLoginCompleted fires here only when no account succeeded, otherwise completion is left to
     * loginCompleted.
     */
    public void loginAll(List<OneLoginData> newAccounts, final LoginListener loginListener) {
        // Register each account first, resetting its state, so response items can be matched by
        // username and service; an account whose type is already tracked replaces the old entry.
        for (OneLoginData acc : newAccounts) {
            acc.state=OneLoginData.STATE_NOT_LOGGED;

            int idx = findAccountIdx(acc.type);
            if (idx == -1)
                loginAccountsInternal.add(acc);
            else
                loginAccountsInternal.set(idx, acc);
        }

        // Kept so that loginCompleted can notify this listener after the user-info requests
        // started in the response handler.
        federatedLoginListener=loginListener;

        // Build one JSON object per account; ARCHTICS accounts also carry the client id and secret
        // from ConfigManager.
        JSONArray requestsArray=new JSONArray();
        for (OneLoginData acc : newAccounts) {
            JSONObject accRequest=new JSONObject();
            try {
                accRequest.put("username", acc.username);
                accRequest.put("password", acc.password);
                accRequest.put("service", acc.type);
                if(acc.type==TMLoginApi.BackendName.ARCHTICS) {
                    accRequest.put("client_id", ConfigManager.getInstance(context).getClientId(TMLoginApi.BackendName.ARCHTICS));
                    accRequest.put("client_secret", ConfigManager.getInstance(context).getClientSecret(TMLoginApi.BackendName.ARCHTICS));
                }
            } catch (JSONException e) {
                // A JSON failure aborts before anything is sent, but the accounts were already
                // registered above with STATE_NOT_LOGGED.
                Log.e(TAG, "JSONException:"+e.getMessage());
                loginListener.onError("JSONException:"+e.getMessage());
                return;
            }
            requestsArray.put(accRequest);

        }
        Log.d(TAG, "FEDERATED REQUEST for "+ requestsArray.length() + " account(s)");
        // Fetched once and captured by the response handler to store each successful account's
        // tokens.
        final TokenManager tokenManager= TokenManager.getInstance(context);
        FederatedLoginRequest request = new FederatedLoginRequest(context,Request.Method.POST,"https://uapi.sdk-host.example/tmx/v1/member/login",requestsArray.toString(),new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONArray responseArray=null;
                boolean anyUserinfoRequested=false;
                    try {
                        // An unparseable body fails the whole batch through onError, and no
                        // account state is changed.
                        responseArray = new JSONArray(response);
                    } catch (JSONException e) {
                        Log.e(TAG, "FEDERATED JSON parsing fails:"+e.getMessage());
                        loginListener.onError("FEDERATED JSON parsing fails:"+e.getMessage());
                        return;
                    }
                for(int i=0;i<responseArray.length();i++) {
                JSONObject item=null;
                    try {
                        item = responseArray.getJSONObject(i);
                    } catch (JSONException e) {
                        // Entries that are not JSON objects are skipped without logging.
                        continue;
                    }

                    String username = item.optString("username");
                    String serviceStr = item.optString("service");
                    TMLoginApi.BackendName service;
                    try {
                        // The service must be an exact BackendName constant name; any other value
                        // makes valueOf throw and the item is skipped.
                        service = TMLoginApi.BackendName.valueOf(serviceStr);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Federated login Response: unrecognised service:" + serviceStr);
                        continue;
                    }
                    // An item counts as failed only when the key exists and is true; a missing key
                    // is treated as success.
                    boolean failed = item.has("failed") && item.optBoolean("failed");
                    String errorBlob = item.optString("response_body");
                    String errorType = item.optString("error_type");
                    String accessToken = item.optString("access_token");
                    String refreshToken = item.optString("refresh_token");
                    long expires = item.optLong("expires_in");
                    String memberId= item.optString("member_id");
                    if( memberId==null)
                        memberId="";
                    OneLoginData acc = null;
                    // An item with no registered account still stores tokens and requests user
                    // info on success, but no state is changed for it.
                    int idx = findAccountIdx(username, service);
                    if (idx == -1)
                        Log.e(TAG, "Federated login Response: cannot found account to change status");
                    else
                        acc = loginAccountsInternal.get(idx);

                    if (failed) {
                        Log.e(TAG, "Federated Failed:" + service + " ERROR:" + errorType);
                        // For a failed ARCHTICS login whose error type GameDayHelper accepts,
                        // launchGameDayIfEnabled is called before the state is set.
                        if (service ==TMLoginApi.BackendName.ARCHTICS && GameDayHelper.shouldLaunchGameDay(errorType)) {
                            GameDayHelper.launchGameDayIfEnabled(context);
                        }
                        if (acc != null) {
                            // The order matters because contains() matches substrings:
                            // USERNAME_OR_PASSWORD_INVALID and every
                            // PASSWORD_INVALID_n_ATTEMPTS_REMAINING contain PASSWORD_INVALID, so
                            // the general test must come after them. For example,
                            // "USERNAME_OR_PASSWORD_INVALID" hits the first test and yields
                            // STATE_FAILED_USER rather than STATE_FAILED_PASSWORD. Password and
                            // lock errors give STATE_FAILED_PASSWORD; the rest give
                            // STATE_FAILED_USER.
                            if (errorType.contains(USERNAME_OR_PASSWORD_INVALID))
                                acc.state = OneLoginData.STATE_FAILED_USER;
                            else if (errorType.contains(USERNAME_NOT_FOUND))
                                acc.state = OneLoginData.STATE_FAILED_USER;
                            else if (errorType.contains(PASSWORD_INVALID_5_ATTEMPTS_REMAINING))
                                acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                            else if (errorType.contains(PASSWORD_INVALID_4_ATTEMPTS_REMAINING))
                                acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                            else if (errorType.contains(PASSWORD_INVALID_3_ATTEMPTS_REMAINING))
                                acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                            else if (errorType.contains(PASSWORD_INVALID_2_ATTEMPTS_REMAINING))
                                acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                            else if (errorType.contains(PASSWORD_INVALID_1_ATTEMPTS_REMAINING))
                                acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                            else if (errorType.contains(PASSWORD_INVALID))
                                acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                            else if (errorType.contains(ACCOUNT_LOCKED))
                                acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                            else if (errorType.contains(UNKNOWN_ERROR))
                                acc.state = OneLoginData.STATE_FAILED_USER;
                            else if (errorType.contains(CLIENT_CREDENTIALS_INVALID))
                                acc.state = OneLoginData.STATE_FAILED_USER;
                            else if (errorType.contains(CLIENT_ID_INVALID))
                                acc.state = OneLoginData.STATE_FAILED_USER;
                            else if (errorType.contains(SERVICE_NOT_RECOGNIZED))
                                acc.state = OneLoginData.STATE_FAILED_USER;
                            else {
                                // An unrecognised error type still counts as a user failure; the
                                // raw response body is logged to help diagnose it.
                                Log.e(TAG, "Federated Failed. ErrorType unknown:" + errorType + " response_body:" + errorBlob);
                                acc.state = OneLoginData.STATE_FAILED_USER;
                            }
                            // The raw error type is kept on the account for callers to inspect.
                            acc.error = errorType;
                        }

                    } else {
                        Log.d(TAG, "Federated Success:" + service);
                        if (acc != null)
                            acc.state = OneLoginData.STATE_GETTING_USERINFO;
                        // The expiry is set at half the token lifetime so it falls due early:
                        // expires_in 3600 gives now plus 1,800,000 ms. A missing expires_in reads
                        // as 0, making the expiry now.
                        tokenManager.writeAuthorizationTokens(service,accessToken,refreshToken,System.currentTimeMillis() + expires * 1000 / 2, null);
                        UserInfoManager.getInstance(context).requestUserInfo(service);
                        // Marks that completion will be signalled through loginCompleted rather
                        // than by this handler.
                        anyUserinfoRequested =true;
                    }
                }
                // When every item failed or was skipped, or the array was empty, completion is
                // reported right away; failures are visible through each account's state.
                if(!anyUserinfoRequested)
                    loginListener.onLoginCompleted();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport or HTTP error fails the whole batch through onError and leaves every
                // account at STATE_NOT_LOGGED.
                Log.e(TAG, "FEDERATED Fails:"+error.getMessage());
                loginListener.onError("FEDERATED login Fails:"+error.getMessage());
                // After reporting, a timeout or an HTTP status accepted by GameDayHelper triggers
                // launchGameDayIfEnabled.
                if ((error instanceof TimeoutError)||(error.networkResponse != null&&GameDayHelper.shouldLaunchGameDay(error.networkResponse.statusCode)))
                    GameDayHelper.launchGameDayIfEnabled(context);
            }
        });
        // A 30 s timeout, one retry and a backoff multiplier of 0 keep the retry at 30 s too, so
        // an unresponsive server takes about 60 s to reach the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, //try 1 retry only
                0));
        TmxNetworkRequestQueue.getInstance(context).addNewRequest(request);

    }

    /**
     * Notifies the listener saved by the most recent loginAll; does nothing if loginAll has never
     * been called.
     */
    void loginCompleted() {
        if(federatedLoginListener!=null)
            federatedLoginListener.onLoginCompleted();
    }



    /**
     * Persists whether a federated login is under way; commit() writes synchronously so the flag
     * is on disk before returning, which the lint suppression allows. A null context is ignored.
     */
    @SuppressLint("ApplySharedPref")
    public static void storeProgress(Context context, boolean isProgress) {
        if (context != null) {
            Log.d(TAG, "FederatedLogin is in progress:" + isProgress);
            SharedPreferences flagFile = context.getSharedPreferences(FEDERATED_LOGIN_FLAGS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = flagFile.edit();
            editor.putBoolean(FEDERATED_LOGIN_INPROGRESS, isProgress);
            editor.commit();
        }
    }

    /**
     * Returns true when the flag was last stored as true and never reset, as after the process
     * stops between storeProgress(true) and storeProgress(false); returns false if it was never
     * written.
     */
    public static boolean hasLoginBeingInterrupted(@NonNull Context context) {
        SharedPreferences flagFile = context.getSharedPreferences(FEDERATED_LOGIN_FLAGS_FILE, Context.MODE_PRIVATE);
        return flagFile.getBoolean(FEDERATED_LOGIN_INPROGRESS, false);
    }


}
