/*
 * Signs several accounts, each on its own backend, into their services with one POST and tracks a
 * login state for each account. loginAll stores or replaces the accounts in loginAccountsInternal
 * and sends their credentials as a JSON array. On the reply it sets each matched account to a
 * failed state or, on success, writes its tokens and asks UserInfoManager for user info. The
 * setState overloads and findAccount let other code read or update those same entries afterwards,
 * and loginCompleted passes completion to the listener kept from the last loginAll call. A
 * separate shared-preferences flag, written by storeProgress and read by hasLoginBeingInterrupted,
 * records whether a federated login was under way.
 */
package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is where we consolidate login of multiple entities
 */
public class FederatedLoginAPI {
    public static final String TAG = "FederatedLoginAPI";
    private static FederatedLoginAPI sFederatedLoginAPI;

    /**
     * Only the first call creates the instance; later calls return that same instance whatever
     * context they pass, so the application context of the first caller is the one kept.
     */
    public static FederatedLoginAPI getInstance(Context context) {
        if (null == sFederatedLoginAPI) {
            sFederatedLoginAPI = new FederatedLoginAPI(context);
        }
        return sFederatedLoginAPI;
    }

    // Errors definitions
    private static final String USERNAME_OR_PASSWORD_INVALID = "USERNAME_OR_PASSWORD_INVALID";
    private static final String USERNAME_NOT_FOUND = "USERNAME_NOT_FOUND";
    public static final String ACCOUNT_LOCKED = "ACCOUNT_LOCKED";
    public static final String PASSWORD_INVALID_5_ATTEMPTS_REMAINING = "PASSWORD_INVALID_5_ATTEMPTS_REMAINING";
    public static final String PASSWORD_INVALID_4_ATTEMPTS_REMAINING = "PASSWORD_INVALID_4_ATTEMPTS_REMAINING";
    private static final String PASSWORD_INVALID_3_ATTEMPTS_REMAINING = "PASSWORD_INVALID_3_ATTEMPTS_REMAINING";
    public static final String PASSWORD_INVALID_2_ATTEMPTS_REMAINING = "PASSWORD_INVALID_2_ATTEMPTS_REMAINING";
    public static final String PASSWORD_INVALID_1_ATTEMPTS_REMAINING = "PASSWORD_INVALID_1_ATTEMPTS_REMAINING";
    private static final String PASSWORD_INVALID = "PASSWORD_INVALID";
    private static final String CLIENT_CREDENTIALS_INVALID = "CLIENT_CREDENTIALS_INVALID";
    private static final String CLIENT_ID_INVALID = "CLIENT_ID_INVALID";
    public static final String SERVICE_NOT_RECOGNIZED = "SERVICE_NOT_RECOGNIZED";
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

    /**
     * Holds one entry per backend as kept by loginAll, which replaces an entry of the same type;
     * lookups by username also compare the backend.
     */
    private List<OneLoginData> loginAccountsInternal;
    private final Context context;
    /**
     * Set by each loginAll call and used by loginCompleted, so a later loginAll replaces the
     * listener that an earlier login would have completed through.
     */
    private LoginListener federatedLoginListener;

    private static final String FEDERATED_LOGIN_FLAGS_FILE = "FederatedFlags";
    private static final String FEDERATED_LOGIN_INPROGRESS = "fed_login_in_progress";

    /**
     * Stores the application context, which lives as long as the process, rather than the caller's
     * context.
     */
    private FederatedLoginAPI(Context context) {
        this.context = context.getApplicationContext();
        loginAccountsInternal = new ArrayList<>();
    }

    /**
     * Returns the index of the first entry with both this backend and an equal username, or -1;
     * this is how server replies and the email-based setState find their account.
     */
    private int findAccountIdx(String accUsername, TMLoginApi.BackendName accType) {
        for (int i = 0; i < loginAccountsInternal.size(); i++) {
            OneLoginData one = loginAccountsInternal.get(i);
            if (one.type == accType && one.username.equals(accUsername)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first entry of the backend whatever its username, or -1.
     */
    private int findAccountIdx(TMLoginApi.BackendName accType) {
        // matches by backend only, assuming one account per backend
        for (int i = 0; i < loginAccountsInternal.size(); i++) {
            OneLoginData one = loginAccountsInternal.get(i);
            if (one.type == accType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches by email and backend; an unknown pair only logs an error and changes nothing.
     */
    public void setState(String email, TMLoginApi.BackendName backendName, int state) {
        int idx = findAccountIdx(email, backendName);
        if (-1 == idx) {
            Log.e(TAG, "cannot Found Account to update status. email:" + email + " Type:" + backendName);
            return;
        }
        loginAccountsInternal.get(idx).state = state;
    }

    /**
     * Returns the stored entry itself, so state changes made through it show in later lookups;
     * null when no entry has this backend.
     */
    public OneLoginData findAccount(TMLoginApi.BackendName accType) {
        int idx = findAccountIdx(accType);
        if (-1 == idx) {
            return null;
        }
        return loginAccountsInternal.get(idx);
    }

    /**
     * Replaces the list with a new empty one; the stored listener and the in-progress flag are
     * left as they are.
     */
    public void clearLoginAccounts() {
        loginAccountsInternal = new ArrayList<>();
    }

    /**
     * Matches by backend alone; only for ARCHTICS with non-null memberInfo does it also copy
     * whether terms-of-use acceptance is required.
     */
    void setState(TMLoginApi.BackendName backendName, int state, UserInfoManager.MemberInfo memberInfo) {
        int idx = findAccountIdx(backendName);
        if (-1 == idx) {
            Log.e(TAG, "cannot Found Account to update status");
            return;
        }
        loginAccountsInternal.get(idx).state = state;
        if (memberInfo != null && backendName == TMLoginApi.BackendName.ARCHTICS) {
            loginAccountsInternal.get(idx).needAcceptTOU = memberInfo.mIsTouAcceptanceRequired;
        }
    }

    /**
     * The listener gets onError when the request body cannot be built, the reply is not a JSON
     * array or the request fails; otherwise onLoginCompleted is called from here only when no
     * account succeeded.
     */
    public void loginAll(List<OneLoginData> newAccounts, final LoginListener loginListener) {
        // we store the accounts in a list
        for (OneLoginData acc : newAccounts) {
            // Every submitted account restarts at STATE_NOT_LOGGED, and an existing entry of the
            // same backend is replaced, so resubmitting an account drops its earlier state and
            // error.
            acc.state = OneLoginData.STATE_NOT_LOGGED;
            int idx = findAccountIdx(acc.type);
            if (-1 == idx) {
                loginAccountsInternal.add(acc);
            } else {
                loginAccountsInternal.set(idx, acc);
            }
        }

        // store the login listener
        this.federatedLoginListener = loginListener;

        // construct the request json array
        JSONArray requestsArray = new JSONArray();
        for (OneLoginData acc : newAccounts) {
            JSONObject accRequest = new JSONObject();
            try {
                accRequest.put("username", acc.username);
                accRequest.put("password", acc.password);
                // The enum constant is written by its name, which the reply handler turns back
                // into a BackendName with valueOf.
                accRequest.put("service", acc.type);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException:" + e.getMessage());
                // Accounts already added to the list above stay there even though no request is
                // sent.
                loginListener.onError("JSONException:" + e.getMessage());
                return;
            }
            requestsArray.put(accRequest);
        }
        Log.d(TAG, "FEDERATED REQUEST for " + requestsArray.length() + " account(s)");

        final TokenManager tokenManager = TokenManager.getInstance(context);

        // A single POST carries the JSON array for all accounts as its string body.
        FederatedLoginRequest request = new FederatedLoginRequest(context, Request.Method.POST, getFederatedLoginUrl(), requestsArray.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Becomes true once any account succeeds; completion is then left to
                        // loginCompleted instead of being reported here.
                        boolean anyUserinfoRequested = false;

                        JSONArray responseArray;
                        try {
                            responseArray = new JSONArray(response);
                        } catch (JSONException e) {
                            Log.e(TAG, "FEDERATED JSON parsing fails:" + e.getMessage());
                            loginListener.onError("FEDERATED JSON parsing fails:" + e.getMessage());
                            return;
                        }

                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject loginObject;
                            try {
                                loginObject = responseArray.getJSONObject(i);
                            } catch (JSONException e) {
                                // A non-object element is skipped without changing any account.
                                continue;
                            }
                            // retrieve the parameters of the login
                            // 1. we read the username & service
                            String username = loginObject.optString("username");
                            String serviceStr = loginObject.optString("service");
                            // The service string must equal a BackendName constant name exactly.
                            // An entry with any other value, including an empty one, is skipped.
                            TMLoginApi.BackendName service;
                            try {
                                service = TMLoginApi.BackendName.valueOf(serviceStr);
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "Federated login Response: unknown service:" + serviceStr);
                                continue;
                            }

                            // 2. we extract if it failed or not
                            boolean failed = false;
                            // A reply entry with no failed key counts as a success.
                            if (loginObject.has("failed")) {
                                failed = loginObject.optBoolean("failed");
                            }
                            String errorBlob = loginObject.optString("response_body");
                            String errorType = loginObject.optString("error_type");

                            // 3. we retrieve the token in case of success
                            String accessToken = loginObject.optString("access_token");
                            String refreshToken = loginObject.optString("refresh_token");
                            // The lifetime is read in seconds; a missing value gives 0.
                            long expires = loginObject.optLong("expires_in");
                            String memberId = loginObject.optString("member_id");
                            if (memberId == null) memberId = "";

                            // 4. we look for the user in our list
                            OneLoginData acc = null;
                            // Matching uses both username and service, so the reply's username
                            // must equal the submitted one exactly for the account state to
                            // change.
                            int idx = findAccountIdx(username, service);
                            if (-1 == idx) {
                                Log.e(TAG, "Federated login Response: cannot found account to change status");
                            } else {
                                acc = loginAccountsInternal.get(idx);
                            }

                            // 5. we change the state according to the account
                            // if success, we store the tokens
                            if (failed) {
                                Log.e(TAG, "Federated Failed:" + service + " ERROR:" + errorType);
                                // The game-day check runs for ARCHTICS failures even when no
                                // stored account matched.
                                if (service == TMLoginApi.BackendName.ARCHTICS && GameDayHelper.shouldLaunchGameDay(errorType)) {
                                    GameDayHelper.launchGameDayIfEnabled(context);
                                }
                                if (acc != null) {
                                    // Error types are matched by substring, so order matters:
                                    // USERNAME_OR_PASSWORD_INVALID contains PASSWORD_INVALID and
                                    // is tested first so it maps to STATE_FAILED_USER, while the
                                    // attempts-remaining cases, plain PASSWORD_INVALID and
                                    // ACCOUNT_LOCKED all map to STATE_FAILED_PASSWORD.
                                    if (errorType.contains(USERNAME_OR_PASSWORD_INVALID)) {
                                        acc.state = OneLoginData.STATE_FAILED_USER;
                                    } else if (errorType.contains(USERNAME_NOT_FOUND)) {
                                        acc.state = OneLoginData.STATE_FAILED_USER;
                                    } else if (errorType.contains(PASSWORD_INVALID_5_ATTEMPTS_REMAINING)) {
                                        acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                                    } else if (errorType.contains(PASSWORD_INVALID_4_ATTEMPTS_REMAINING)) {
                                        acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                                    } else if (errorType.contains(PASSWORD_INVALID_3_ATTEMPTS_REMAINING)) {
                                        acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                                    } else if (errorType.contains(PASSWORD_INVALID_2_ATTEMPTS_REMAINING)) {
                                        acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                                    } else if (errorType.contains(PASSWORD_INVALID_1_ATTEMPTS_REMAINING)) {
                                        acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                                    } else if (errorType.contains(PASSWORD_INVALID)) {
                                        acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                                    } else if (errorType.contains(ACCOUNT_LOCKED)) {
                                        acc.state = OneLoginData.STATE_FAILED_PASSWORD;
                                    } else if (errorType.contains(UNKNOWN_ERROR)) {
                                        acc.state = OneLoginData.STATE_FAILED_USER;
                                    } else if (errorType.contains(CLIENT_CREDENTIALS_INVALID)) {
                                        acc.state = OneLoginData.STATE_FAILED_USER;
                                    } else if (errorType.contains(CLIENT_ID_INVALID)) {
                                        acc.state = OneLoginData.STATE_FAILED_USER;
                                    } else if (errorType.contains(SERVICE_NOT_RECOGNIZED)) {
                                        acc.state = OneLoginData.STATE_FAILED_USER;
                                    } else {
                                        // Any unlisted error type also ends as STATE_FAILED_USER,
                                        // with the raw response body logged.
                                        Log.e(TAG, "Federated Failed. ErrorType unknown:" + errorType + " response_body:" + errorBlob);
                                        acc.state = OneLoginData.STATE_FAILED_USER;
                                    }
                                    // The raw error type string is kept on the account for callers
                                    // to read.
                                    acc.error = errorType;
                                }
                            } else {
                                Log.d(TAG, "Federated Success:" + service);
                                if (acc != null) {
                                    acc.state = OneLoginData.STATE_GETTING_USERINFO;
                                }
                                // Tokens are written even if no stored account matched, and with
                                // no client id. The stored expiry is half the lifetime: expires_in
                                // 3600 gives now plus 1,800,000 ms.
                                tokenManager.writeAuthorizationTokens(service, accessToken, refreshToken, System.currentTimeMillis()+expires*DateUtils.SECOND_IN_MILLIS/2L, null);

                                // Each successful service starts its own user-info request.
                                UserInfoManager.getInstance(context).requestUserInfo(service);
                                anyUserinfoRequested = true;
                            }
                        }
                        // With no success, including an empty reply array, the login ends here.
                        if (!anyUserinfoRequested) {
                            loginListener.onLoginCompleted();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "FEDERATED Fails:" + error.getMessage());
                // No account state is changed, so every submitted account stays at
                // STATE_NOT_LOGGED.
                loginListener.onError("FEDERATED login Fails:" + error.getMessage());
            }
        });

        // - set a longer timeout, one request carries all accounts
        request.setRetryPolicy(new DefaultRetryPolicy(TmxLoginConstants.DEFAULT_TMX_TIMEOUT_MS, TmxLoginConstants.DEFAULT_TMX_MAX_RETRIES, TmxLoginConstants.DEFAULT_TMX_BACKOFF_MULTIPLIER));
        // now finally add the request
        TmxNetworkRequestQueue.getInstance(context).addNewRequest(request);
    }

    /**
     * Notifies the listener from the last loginAll call; does nothing if loginAll was never
     * called.
     */
    void loginCompleted() {
        if (null != federatedLoginListener) {
            federatedLoginListener.onLoginCompleted();
        }
    }

    /**
     * commit writes synchronously, so the flag is stored when this returns; a null context is
     * ignored.
     */
    @SuppressLint("ApplySharedPref")
    public static void storeProgress(Context context, boolean progress) {
        if (context != null) {
            Log.d(TAG, "FederatedLogin is in progress:" + progress);
            SharedPreferences prefs = context.getSharedPreferences(FEDERATED_LOGIN_FLAGS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FEDERATED_LOGIN_INPROGRESS, progress);
            editor.commit();
        }
    }

    /**
     * Returns the flag stored by storeProgress, or false if none was stored; true means the last
     * stored value was never reset to false.
     */
    public static boolean hasLoginBeingInterrupted(@NonNull Context c) {
        SharedPreferences prefs = c.getSharedPreferences(FEDERATED_LOGIN_FLAGS_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(FEDERATED_LOGIN_INPROGRESS, false);
    }

    private String getFederatedLoginUrl() {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/login";
    }

    /**
     * onError carries only a message and onLoginCompleted carries nothing, so callers read
     * per-account results from the stored entries.
     */
    public interface LoginListener {
        void onLoginCompleted();
        void onError(String error);
    }

    /**
     * Holds one account's credentials, backend and login progress; the server reply moves state
     * from STATE_NOT_LOGGED to a failed state or STATE_GETTING_USERINFO, and the other constants
     * are reached through setState.
     */
    public static class OneLoginData {
        public static final int STATE_NOT_LOGGED = 0;
        public static final int STATE_FAILED_USER = 1;
        public static final int STATE_FAILED_PASSWORD = 2;
        public static final int STATE_GETTING_USERINFO = 3;
        public static final int STATE_FAILED_USERINFO = 4;
        public static final int STATE_SUCCESS = 5;

        /**
         * Gives the constant's name for logging; any other value returns Unknown state.
         */
        public static String loginStateName(int state) {
            switch (state) {
                case STATE_NOT_LOGGED: return "STATE_NOT_LOGGED";
                case STATE_FAILED_USER: return "STATE_FAILED_USER";
                case STATE_FAILED_PASSWORD: return "STATE_FAILED_PASSWORD";
                case STATE_GETTING_USERINFO: return "STATE_GETTING_USERINFO";
                case STATE_FAILED_USERINFO: return "STATE_FAILED_USERINFO";
                case STATE_SUCCESS: return "STATE_SUCCESS";
            }
            return "Unknown state";
        }

        String username; // also known as "email" for some login entities
        String password;
        TMLoginApi.BackendName type;

        public OneLoginData(String accountName, String accountPassword, TMLoginApi.BackendName backend) {
            username = accountName;
            password = accountPassword;
            type = backend;
        }

        /**
         * Package-level so FederatedLoginAPI can set it directly while handling replies.
         */
        int state = STATE_NOT_LOGGED;
        public String error;
        public boolean needAcceptTOU = false;

        public int getState() {
            return state;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
