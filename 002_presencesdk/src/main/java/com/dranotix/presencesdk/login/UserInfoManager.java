/*
 * Keeps one process-wide record of the selected member id, a persisted "dirty" flag and the
 * related accounts, and turns stored or fetched account details into MemberInfo objects. Member
 * details come from serialized local files when present, otherwise from the account-details
 * request on the shared TmxNetworkRequestQueue, whose listeners report back through
 * UserInfoCompletionCallback. The dirty flag marks that the stored id may not match the server
 * session; doSwitchAccount clears it on a successful fetch, and regetMemberInfoIfDirty and
 * checkAccountSwitchingErrors re-run the switch while it is set. A MemberInfo needing terms
 * acceptance schedules one dialog on the main view; accepting updates the stored file, rejecting
 * logs out.
 */
package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.SDKState;
import com.dranotix.presencesdk.entrance.TermsOfUseDialogFragment;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for requesting UserInfo from Archtics and TaaP (Host)
 * it's parse related method
 * And it will return nice POJO for user info field's user
 */
public final class UserInfoManager {

    private static final String TAG = UserInfoManager.class.getSimpleName();

    /**
     * Key of the member id inside the authorization tokens preference file; the constructor and
     * setMemberId both use it, so they read and write the same entry.
     */
    static final String ARCHTICS_MEMBER_ID = "archtics_member_id";
    /**
     * The dirty flag lives in its own preference file, apart from the member id.
     */
    private static final String MEMBER_DIRTY_PREFERENCE_FILE = "member_id_is_dirty_file.dat";
    private static final String MEMBER_DIRTY_PREF ="member_id_is_dirty";

    /**
     * The warning is suppressed because the singleton keeps only the application context, which
     * lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static UserInfoManager mInstance;

    private final Context mContext;
    /**
     * Currently selected member id, "" when nothing was stored; read and written under the
     * instance lock.
     */
    private String mMemberId;
    /**
     * True when the stored member id is not known to match the server session; volatile, and also
     * written under the lock in setMemberIdDirty.
     */
    private volatile boolean memberIdIsDirty;
    private final TMLoginApi loginApi;
    /**
     * True from the moment a terms dialog is scheduled until the user answers or the delayed check
     * gives up, so that only one dialog is pending.
     */
    private volatile boolean termOfUseRequested;

    /**
     * Null until archtics member info is read from storage in getMemberInfoFromStorage; the
     * switching helpers below all read this list.
     */
    private List<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount> mRelatedAccounts;

    /**
     * Restores both persisted values so that an id or dirty state saved before a restart is in
     * effect for the first call.
     */
    private UserInfoManager(Context context) {
        mContext = context.getApplicationContext();
        SharedPreferences prefsDirty = mContext.getSharedPreferences(MEMBER_DIRTY_PREFERENCE_FILE, Context.MODE_PRIVATE);
        memberIdIsDirty = prefsDirty.getBoolean(MEMBER_DIRTY_PREF, false);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "authorization_tokens_shared_preferences_file", Context.MODE_PRIVATE);
        mMemberId = sharedPreferences.getString(ARCHTICS_MEMBER_ID, "");
        loginApi = TMLoginApi.getInstance(context);
    }

    /**
     * Return newly or already existed object of UserInfoManager class
     * @param context application context in case of need and receive activity context
     * @return UserInfoManager instance
     */
    public static synchronized UserInfoManager getInstance(Context context) {
        // Lazy creation under the class lock; the context is reduced to the application context,
        // so passing an activity does not tie the singleton to it.
        if (mInstance == null) {
            mInstance = new UserInfoManager(context.getApplicationContext());
        }
        return mInstance;
    }

    // related accs
    private void setRelatedAccounts(List<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount> relatedAccounts) {
        mRelatedAccounts = relatedAccounts;
    }

    @Nullable
    public List<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount> getRelatedAccounts() {
        // Returns null while account switching is disabled in the configuration, even when the
        // list is loaded; hasRelatedAccounts and findRelatedAccount do not check this setting.
        if (ConfigManager.getInstance(mContext).isAccountSwitchEnabled()) {
            return mRelatedAccounts;
        }
        return null;
    }

    public boolean hasRelatedAccounts() {
        // A single entry is only the user's own account, so at least two are needed before there
        // is anything to switch to.
        return mRelatedAccounts != null && mRelatedAccounts.size() > 1;
    }

    @Nullable
    public TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount findRelatedAccount(String memberId) {
        if (mRelatedAccounts == null || mRelatedAccounts.size() == 0) {
            return null;
        }
        for (TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount oneAcc : mRelatedAccounts) {
            // Entries with a null id are skipped, and a null memberId argument never matches,
            // giving null.
            if (oneAcc.mMemberId != null && oneAcc.mMemberId.equals(memberId)) {
                return oneAcc;
            }
        }
        return null;
    }

    /**
     * The id is stored first, so it survives even if the request fails. When offline, the id is
     * marked dirty for a later regetMemberInfoIfDirty and the event list opens at once; the
     * callback is not called on that path.
     */
    public void doSwitchAccount(String memberId, CompletionCallback callback) {
        Log.d(TAG, "SWITCH TO:" + memberId);
        setMemberId(memberId);
        if (!TmxNetworkUtil.isDeviceConnected(mContext)) {
            setMemberIdDirty(true);
            TMLoginApi.getInstance(mContext).proceedToEventList();
            return;
        }
        // Online, ARCHTICS info is fetched: success clears the dirty flag and failure keeps it
        // set. The caller's callback runs before navigation to the event list, which happens only
        // on success.
        requestTmxUserInfo(TMLoginApi.BackendName.ARCHTICS, new UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String error, MemberInfo memberInfo) {
                Log.d(TAG, "SWITCH success:" + success + " ERROR:" + error);
                setMemberIdDirty(!success);
                // checkTermsOfUse does nothing for a null memberInfo, as on a failed request.
                checkTermsOfUse(memberInfo);
                if (callback != null) callback.onCompletion(success, error);
                if (success) {
                    TMLoginApi.getInstance(mContext).proceedToEventList();
                }
            }
        });
    }

    /**
     * Builds the account-details request for the current login configuration of the backend; both
     * listeners receive the callback, so it runs for a response as well as for an error.
     */
    private void requestTmxUserInfo(TMLoginApi.BackendName backendName,
                                    @Nullable final UserInfoCompletionCallback callback) {
        // This path uses the shared TmxNetworkRequestQueue, as getMemberInfo does.

        StringRequest accountDetailsRequest = TmxAccountDetailsVolleyRequest.newInstance(mContext,
                ConfigManager.getInstance(mContext).getCurrentLoginConfiguration(backendName),
                new TmxAccountDetailsVolleyRequest.TmxMemberVolleyResponseListener(mContext, backendName, callback),
                new TmxAccountDetailsVolleyRequest.TmxMemberVolleyErrorListener(mContext, backendName, callback));

        // Volley policy: 30000 ms timeout, one retry, backoff multiplier 0, so the retry also
        // waits 30 s and an unanswered request reaches the error listener after about 60 s.
        accountDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 0));
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(accountDetailsRequest);
    }

    public synchronized boolean isMemberIdDirty() {
        return memberIdIsDirty;
    }

    /**
     * The field is updated under the lock, then written with apply(), which stores to disk
     * asynchronously.
     */
    private void setMemberIdDirty(boolean dirty) {
        synchronized (this) {
            memberIdIsDirty = dirty;
        }
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MEMBER_DIRTY_PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(MEMBER_DIRTY_PREF, memberIdIsDirty);
        editor.apply();
    }

    // 2 meanings:
    // 1. from errors - return because saved member id is not "relative" to the user already
    // 2. forceDefault means the same, but saved user was default anyway
    public boolean regetMemberInfoIfDirty(boolean forceDefault) {
        // When offline, nothing happens and the flag stays set, so a later call retries.
        if (isMemberIdDirty() && TmxNetworkUtil.isDeviceConnected(mContext)) {
            Log.d(TAG, "Had been dirty - re-request userInfo");
            // forceDefault picks the related account marked default instead of the current id; the
            // null callback means the result shows only through the dirty flag and the move to the
            // event list.
            doSwitchAccount(forceDefault ? getDefaultMemberId() :getMemberId(), null);
            return true;
        }
        return false;
    }

    public boolean regetMemberInfoIfDirty() {
        return regetMemberInfoIfDirty(false);
    }

    private static final String STANDARD_RESPONSE_JSON_ERRORS_NAME = "errors";
    private static final String STANDARD_RESPONSE_JSON_ERRORS_DESCRIPTION = "description";
    private static final String STANDARD_RESPONSE_JSON_ERRORS_INTEGRITY_ERROR = "session integrity";

    // Check standard response for account switching errors and trigger related userInfo getting
    public boolean checkAccountSwitchingErrors(String data, boolean forceDefault) {
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException jse) {
            Log.e(TAG, "checkAccountSwitchingErrors: not valid JSON in response - skipping");
            return false;
        }
        if (!json.has(STANDARD_RESPONSE_JSON_ERRORS_NAME)) return false;
        // optJSONArray gives null when "errors" is not an array, for example a string, so such
        // responses count as having no errors.
        JSONArray errors = json.optJSONArray(STANDARD_RESPONSE_JSON_ERRORS_NAME);
        if (errors == null) return false;
        for (int i = 0; i < errors.length(); i++) {
            JSONObject error = errors.optJSONObject(i);
            if (error == null) continue;
            // optString gives "" for a missing description, which never contains the text; the
            // match is a case-sensitive substring check.
            String descr = error.optString(STANDARD_RESPONSE_JSON_ERRORS_DESCRIPTION);
            if (descr.contains(STANDARD_RESPONSE_JSON_ERRORS_INTEGRITY_ERROR)) {
                // integrity broken!
                setMemberIdDirty(true);
                // Because the flag was just set, this re-requests the current member id (or the
                // default one with forceDefault) whenever the device is online.
                regetMemberInfoIfDirty(forceDefault);
                // The first matching entry ends the scan, so several integrity errors trigger only
                // one re-request.
                return true;
            }
        }
        return false;
    }

    public boolean checkAccountSwitchingErrors(String data) {
        return checkAccountSwitchingErrors(data, false);
    }
    /**
     * Class for store user data after backend response
     */
    public static class MemberInfo {

        /**
         * Strings start as ""; the constructors replace empty or null source values with "",
         * except that host mHmacId is copied as it comes.
         */
        String mName = "";
        String mFirstName = "";
        String mLastName = "";
        String mEmail = "";
        String mPostalCode = "";
        String mPreferredLanguage = "";
        String mMemberId = "";
        String mHmacId = "";
        boolean mCanResale;
        /**
         * These flags stay false unless built from archtics info, the only constructor that sets
         * them.
         */
        boolean mCanTransfer;
        boolean mCanRender;
        boolean mIsTouAcceptanceRequired;

        /**Cache for storing user country information**/
        private TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country hostCountry;
        /**
         * Each constructor sets at most one of the two countries; the other stays null.
         */
        private TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.Country archticsCountry;

        public String getName() {
            return mName;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getPostCode() {
            return mPostalCode;
        }

        public String getPreferredLanguage() {
            return mPreferredLanguage;
        }

        public String getMemberId() {
            return mMemberId;
        }

        public boolean getCanResell() {
            return mCanResale;
        }

        public boolean getCanTransfer() {
            return mCanTransfer;
        }

        public boolean getCanRender() {
            return mCanRender;
        }

        public boolean isTouAcceptanceRequired() {
            return mIsTouAcceptanceRequired;
        }

        public String getHmacId() {
            return mHmacId;
        }

        @Nullable
        public TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country getHostCountry() {
            return hostCountry;
        }

        @Nullable
        public TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.Country getArchticsCountry() {
            return archticsCountry;
        }

        public MemberInfo() {

        }
        /**
         * Host info carries the preferred language and hmac id but no permission or terms flags,
         * so those stay false.
         */
        MemberInfo(@NonNull TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo) {
            mName = CommonUtils.getNameString(hostMemberInfo.mFirstName, hostMemberInfo.mLastName);
            mFirstName = TextUtils.isEmpty(hostMemberInfo.mFirstName) ? ""
                    : hostMemberInfo.mFirstName;
            mLastName = TextUtils.isEmpty(hostMemberInfo.mLastName) ? ""
                    : hostMemberInfo.mLastName;
            mEmail = TextUtils.isEmpty(hostMemberInfo.mEmail) ? ""
                    : hostMemberInfo.mEmail;
            mPostalCode = TextUtils.isEmpty(hostMemberInfo.mPostalCode) ? ""
                    : hostMemberInfo.mPostalCode;
            mPreferredLanguage = TextUtils.isEmpty(hostMemberInfo.mPreferredLang) ? ""
                    : hostMemberInfo.mPreferredLang;
            mMemberId = TextUtils.isEmpty(hostMemberInfo.mHostMemberId) ? ""
                    : hostMemberInfo.mHostMemberId;
            hostCountry = hostMemberInfo.mCountry;
            mHmacId = hostMemberInfo.mHmacId;
        }

        /**
         * Archtics info has no language, so it is set to "", while the permission and terms flags
         * are copied.
         */
        MemberInfo(@NonNull TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsMemberInfo) {
            mName = CommonUtils.getNameString(archticsMemberInfo.mFirstName, archticsMemberInfo.mLastName);
            mFirstName = TextUtils.isEmpty(archticsMemberInfo.mFirstName) ? ""
                    : archticsMemberInfo.mFirstName;
            mLastName = TextUtils.isEmpty(archticsMemberInfo.mLastName) ? ""
                    : archticsMemberInfo.mLastName;
            mEmail = TextUtils.isEmpty(archticsMemberInfo.mEmail) ? ""
                    : archticsMemberInfo.mEmail;
            mPostalCode = TextUtils.isEmpty(archticsMemberInfo.mPostalCode) ? ""
                    : archticsMemberInfo.mPostalCode;
            mPreferredLanguage = "";
            mMemberId = TextUtils.isEmpty(archticsMemberInfo.mArchticsMemberId) ? ""
                    : archticsMemberInfo.mArchticsMemberId;
            mCanRender = archticsMemberInfo.mCanRender;
            mCanTransfer = archticsMemberInfo.mCanTransfer;
            mCanResale = archticsMemberInfo.mCanResale;
            mIsTouAcceptanceRequired = archticsMemberInfo.mIsTouAcceptanceRequired;
            archticsCountry = archticsMemberInfo.mCountry;
            mHmacId = ""; // archtics does not return hmac_id
        }

        /**
         * Class for store user data after login
         */
        public MemberInfo(@NonNull IdentityLoginInfoBody loginInfo) {
            // Only the name fields, email and postal code are filled; member id and flags keep
            // their defaults, and a missing user leaves every field at its default.
            if (loginInfo != null && loginInfo.userInfo != null && loginInfo.userInfo.user != null) {
                mName = CommonUtils.getNameString(loginInfo.userInfo.user.firstName, loginInfo.userInfo.user.lastName);
                mFirstName = TextUtils.isEmpty(loginInfo.userInfo.user.firstName) ? ""
                        : loginInfo.userInfo.user.firstName;
                mLastName = TextUtils.isEmpty(loginInfo.userInfo.user.lastName) ? ""
                        : loginInfo.userInfo.user.lastName;
                mEmail = TextUtils.isEmpty(loginInfo.userInfo.user.email) ? ""
                        : loginInfo.userInfo.user.email;
                mPostalCode = TextUtils.isEmpty(loginInfo.userInfo.user.postalCode) ? ""
                        : loginInfo.userInfo.user.postalCode;
            }
        }
    }

    /**
     * success false comes with error text; callers in this class also handle success with a null
     * memberInfo and treat it as a failure.
     */
    public interface UserInfoCompletionCallback {
        void onCompletion(boolean success, @Nullable String error, MemberInfo memberInfo);
    }

    /**
     * Store member id
     *
     * @param memberId user member id
     */
    synchronized void setMemberId(String memberId) {
        // Writes the same preference entry the constructor reads; apply() persists asynchronously,
        // while the field changes at once.
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return;
        }
        mMemberId = memberId;

        SharedPreferences.Editor editor = mContext.getSharedPreferences(
                "authorization_tokens_shared_preferences_file", Context.MODE_PRIVATE).edit();
        editor.putString(ARCHTICS_MEMBER_ID, memberId);
        editor.apply();
    }

    /**
     * Return member id
     *
     * @return user member id
     */
    public synchronized String getMemberId() {
        return mMemberId;
    }

    /**
     * True with fewer than two related accounts or no current id; otherwise true only if the
     * current id matches an entry marked default. Example: A (default) and B with current B gives
     * false.
     */
    public boolean isDefaultAccount() {
        if (mRelatedAccounts == null || mRelatedAccounts.size() < 2) {
            return true;
        }
        String currentMemberId = getMemberId();
        if (TextUtils.isEmpty(currentMemberId)) {
            return true;
        }
        for (TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount oneAccount : mRelatedAccounts) {
            if (currentMemberId.equals(oneAccount.mMemberId) && oneAccount.mIsDefault) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first entry marked default; with no list or no default entry it falls back to
     * the current id. Calling getMemberId here is allowed because the lock is reentrant.
     */
    private synchronized String getDefaultMemberId() {
        if (mRelatedAccounts == null || mRelatedAccounts.size() == 0) {
            return getMemberId();
        }
        for (TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount oneAccount : mRelatedAccounts) {
            if (oneAccount.mIsDefault) {
                return oneAccount.mMemberId;
            }
        }
        return getMemberId();
    }

    /**
     * Get memberInfo.
     */
    public void getMemberInfo(final TMLoginApi.BackendName backendName,
                              final PresenceSDK.MemberInfoCompletionCallback callback) {
        // The callback runs on the calling thread for the context, login and storage cases, and
        // later from the network listeners otherwise.
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            callback.onMemberInfoLoaded(null, "Context object is null");
            return;
        }

        if (!TMLoginApi.getInstance(mContext).isLoggedIn(backendName)) {
            callback.onMemberInfoLoaded(null, "User is not logged in " + backendName.name());
            return;
        }

        //First request from storage
        MemberInfo memberInfo = getMemberInfoFromStorage(backendName);
        if (memberInfo != null) {
            callback.onMemberInfoLoaded(memberInfo, null);
        } else {
            // A failure, or success without a MemberInfo, both reach the caller as a null result
            // with the error text.
            UserInfoCompletionCallback completionCallback = new UserInfoCompletionCallback() {
                @Override
                public void onCompletion(boolean success, @Nullable String error, MemberInfo memberInfo) {
                    if (success) {
                        if (memberInfo != null) {
                            callback.onMemberInfoLoaded(memberInfo, null);
                        } else {
                            callback.onMemberInfoLoaded(null, error);
                        }
                    } else {
                        callback.onMemberInfoLoaded(null, error);
                    }
                }
            };

            // Same request and 30 s retry policy as requestTmxUserInfo, built here with this
            // method's callback.
            StringRequest request = TmxAccountDetailsVolleyRequest.newInstance(mContext,
                    ConfigManager.getInstance(mContext).getCurrentLoginConfiguration(backendName),
                    new TmxAccountDetailsVolleyRequest.TmxMemberVolleyResponseListener(mContext, backendName, completionCallback),
                    new TmxAccountDetailsVolleyRequest.TmxMemberVolleyErrorListener(mContext, backendName, completionCallback));
            // 30 sec timeout
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 0));
            TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(request);
        }
    }

    @Nullable
    public MemberInfo getMemberInfoFromStorage(final TMLoginApi.BackendName backendName) {
        // HOST reads the host file; any other backend reads the archtics file. Reading archtics
        // info also replaces mRelatedAccounts, while a missing file leaves the previous list in
        // place.
        MemberInfo memberInfo = null;
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return null;
        }

        if (backendName == TMLoginApi.BackendName.HOST) {
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> hostMemberStore =
                    new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo =
                    hostMemberStore.getLatestKnownDataFromLocalFile(
                            "host_member_info.ser");
            if (hostMemberInfo != null) {
                memberInfo = new MemberInfo(hostMemberInfo);
            }
        } else {
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> archticsMemberStore =
                    new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsMemberInfo =
                    archticsMemberStore.getLatestKnownDataFromLocalFile(
                            "archtics_member_info.ser");
            if (archticsMemberInfo != null) {
                memberInfo = new MemberInfo(archticsMemberInfo);
                setRelatedAccounts(archticsMemberInfo.mMemberRelatedAccounts);//here are really related acc
            }
        }

        return memberInfo;
    }

    /**
     * Rewrites the stored archtics info with the terms flag cleared, so later reads from storage
     * do not prompt again; a failed write is only logged.
     */
    private void onTouAcceptedSuccessfully(TMLoginApi.BackendName backendName) {
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return;
        }
        if (backendName == TMLoginApi.BackendName.ARCHTICS) {
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> archticsMemberStore =
                    new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsMemberInfo =
                    archticsMemberStore.getLatestKnownDataFromLocalFile(
                            "archtics_member_info.ser");
            if (archticsMemberInfo == null) {
                Log.d(TAG, "Null or empty archtics member info response.");
                return;
            }

            archticsMemberInfo.mIsTouAcceptanceRequired = false;
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> dataStore
                    = new TmxLoginSdkDataStore<>(mContext);
            boolean storeStatus = dataStore.storeLatestDataToLocalFile(archticsMemberInfo,
                    "archtics_member_info.ser");
            if (!storeStatus) {
                Log.d(TAG, "Failed to serialize archtics member info object.");
            }
        }
    }

    /**
     * The pending login counter is raised before anything else, and each path below ends by
     * calling a notify method on loginApi, except success with a null MemberInfo and backends
     * other than HOST and ARCHTICS.
     */
    void requestUserInfo(final TMLoginApi.BackendName backendName) {
        loginApi.incLoginRequests();

        final TMLoginConfiguration configuration =
                ConfigManager.getInstance(mContext).getCurrentLoginConfiguration(backendName);

        if (null == configuration) {
            Log.e(TAG, String.format("%s configuration object is null", backendName.toString()));
            loginApi.notifyGetUserInfoFailed(backendName, "Configuration object is null for " + backendName);
            return;
        }

        final UserInfoCompletionCallback callback = new UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String error, MemberInfo memberInfo) {
                // The failure message names only the backend; the error text from the request is
                // not passed on.
                if (!success) {
                    // something wrong with the request or server
                    loginApi.notifyGetUserInfoFailed(backendName, "userInfo Error for:" + backendName);
                } else {
                    if (memberInfo != null) {
                        loginApi.notifyGetUserInfoSuccessful(backendName, memberInfo);
                        // Terms are checked only for fetched results; the stored-copy paths below
                        // notify success without a terms check.
                        checkTermsOfUse(memberInfo);
                    }
                }
            }
        };

        Log.d("FederatedLoginAPI", "requestUserInfo for " + backendName + " now pending UserInfo requests="
                + loginApi.getPendingAccountsNumber());

        if (TMLoginApi.BackendName.HOST == backendName) {
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> dataStore =
                    new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxHostMemberInfo hostUserInfo =
                    dataStore.getLatestKnownDataFromLocalFile("host_member_info.ser");
            // No stored host info, so it is fetched; otherwise success is reported synchronously
            // from the stored copy.
            if (hostUserInfo == null) {
                // call API to get stored info
                requestTmxUserInfo(backendName, callback);
            } else {
                MemberInfo memberInfo = new MemberInfo(hostUserInfo);
                loginApi.notifyGetUserInfoSuccessful(backendName, memberInfo);
            }

        } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> dataStore =
                    new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsUserInfo =
                    dataStore.getLatestKnownDataFromLocalFile("archtics_member_info.ser");
            if (archticsUserInfo == null) {
                requestTmxUserInfo(backendName, callback);
            } else {
                MemberInfo memberInfo = new MemberInfo(archticsUserInfo);
                loginApi.notifyGetUserInfoSuccessful(backendName, memberInfo);
            }
        }
    }

    /**
     * Always goes to the network; the result is used only for the terms check and logging here.
     */
    public void forceGetUserInfoFromServer(final TMLoginApi.BackendName backendName) {
        Log.d(TAG, "FORCE getUserInfo... " + backendName);
        UserInfoCompletionCallback callback = new UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String error, MemberInfo memberInfo) {
                if (success && memberInfo != null) {
                    Log.d(TAG, "Forced UserInfo comes from Server from " + backendName);
                    checkTermsOfUse(memberInfo);
                } else {
                    Log.e(TAG, "forced getUserInfo failed for " + backendName);
                }
            }
        };
        requestTmxUserInfo(backendName, callback);
    }

    /**
     * We received archtics user info. It might be any change to it and check if
     * the user needs to accept new Terms of Use.
     * memberInfo.isTouAcceptanceRequired() might only become true in this case.
     *
     * @param memberInfo - parsed user data from backend.
     */
    public void checkTermsOfUse(final MemberInfo memberInfo) {
        final MainView mainView = PresenceSDK.getPresenceSDK(mContext).getMainView();

        // The flag is set before posting, so further calls during the delay, or while a dialog is
        // open, are ignored.
        if (mainView != null && mainView.getView() != null && !termOfUseRequested
                && memberInfo != null && memberInfo.isTouAcceptanceRequired()) {
            termOfUseRequested = true;
            // View.postDelayed runs the check on the UI thread after 1000 ms.
            mainView.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkTermsOfUseDelayed(memberInfo);
                }
            }, 1000); // It my be better to wait until the UI animation is finished
        }
    }

    /**
     * Show Terms of Use (ToU) dialog here.
     */
    private void checkTermsOfUseDelayed(MemberInfo memberInfo) {
        // Here we show Terms of Use dialog window.
        // May consider filter by canRender etc.

        final MainView mainView = PresenceSDK.getPresenceSDK(mContext).getMainView();
        // Gives up when there is no main view, the SDK is in Login or Unknown state, or terms were
        // just accepted; both flags are reset so a later call can prompt again.
        if (mainView == null || mainView.getSdkState() == SDKState.Login
                || mainView.getSdkState() == SDKState.Unknown || TermsOfUseDialogFragment.justAccepted) {
            termOfUseRequested = false;
            TermsOfUseDialogFragment.clearJustAcceptedFlag();
            return;
        }

        mainView.showTermsOfUse(new TermsOfUseDialogFragment.TermsOfUseListener() {
            @Override
            public void onTermsAccepted() {
                termOfUseRequested = false;
                // Only the stored archtics info is updated, and only while that backend is logged
                // in; the event list opens either way.
                boolean isArchticsLoggedIn = TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS);
                if (isArchticsLoggedIn) {
                    onTouAcceptedSuccessfully(TMLoginApi.BackendName.ARCHTICS);
                }
                TMLoginApi.getInstance(mContext).proceedToEventList();
            }

            @Override
            public void onTermsRejected() {
                termOfUseRequested = false;
                // Rejecting logs out of ARCHTICS, passing true to logOut.
                loginApi.logOut(TMLoginApi.BackendName.ARCHTICS, true);
            }
        });
    }

    /**
     * Accept smth like 9574aa61-0efb-460a-98c6-a1cbb782b562.12345678.fa7def7d006162a3
     * and return 12345678 that it is
     * @param fullMemberId member id string got from parsed and serialized response
     * @return member id, empty string for empty input, or the input itself if it has another format
     */
    public static String getArchticsAccountId(String fullMemberId) {
        // Returns the middle part when splitting on dots gives exactly three pieces. Examples:
        // "x.42.y" gives "42"; "abc" and "a.b" come back unchanged; "a..c" gives "". Null or empty
        // input gives "".
        if (TextUtils.isEmpty(fullMemberId)) return "";
        String[] parts = fullMemberId.split("\\.");
        // String.split drops trailing empty pieces, so "a.b." splits into two pieces and is
        // returned whole.
        if (parts.length == 3) return parts[1];
        return fullMemberId;
    }
}
