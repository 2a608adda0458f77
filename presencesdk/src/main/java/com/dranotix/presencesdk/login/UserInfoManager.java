/*
 * Keeps track of the signed-in member for the SDK: the selected member id, a "dirty" flag for a
 * member switch that has not finished, the related accounts, and the Terms of Use prompt. A single
 * lazily created instance restores the member id and the dirty flag from SharedPreferences when it
 * is built. Member details come from serialized local files when present; otherwise a Volley
 * request is added to the shared TmxNetworkRequestQueue. doSwitchAccount, regetMemberInfoIfDirty
 * and checkAccountSwitchingErrors form the switch-and-retry path, and each switch can end in
 * checkTermsOfUse. Results reach callers as MemberInfo objects, which can be built from host,
 * ARCHTICS or identity response bodies.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.entrance.TermsOfUseDialogFragment;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.MaskUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoManager {

    private static final String TAG = UserInfoManager.class.getSimpleName();
    /**
     * Key for the selected member id inside the authorization tokens preference file; the
     * constructor and setMemberId both use it, so they must stay in step.
     */
    static final String ARCHTICS_MEMBER_ID = "archtics_member_id";
    /**
     * The dirty flag has its own preference file so that a switch that failed or ran offline is
     * still known after the process restarts.
     */
    private static final String MEMBER_DIRTY_PREFERENCE_FILE = "member_id_is_dirty_file.dat";
    private static final String MEMBER_DIRTY_PREF = "member_id_is_dirty";
    private static final String STANDARD_RESPONSE_JSON_ERRORS_NAME = "errors";
    private static final String STANDARD_RESPONSE_JSON_ERRORS_DESCRIPTION = "description";
    /**
     * Matched as a case-sensitive substring of each error description, not as an exact value.
     */
    private static final String STANDARD_RESPONSE_JSON_ERRORS_INTEGRITY_ERROR = "session integrity";
    private static final String CONTEXT_OBJECT_NULL_ERROR = "Context object is null";
    /**
     * Created on the first getInstance call and cleared only by destroyInstance.
     */
    private static UserInfoManager mInstance;
    private final Context mContext;
    private String mMemberId;
    /**
     * True while the stored member id has been chosen but its account details were not fetched
     * successfully; it is volatile and persisted on every change.
     */
    private volatile boolean memberIdIsDirty;
    /**
     * Set when a Terms of Use dialog has been scheduled, so that further member info results do
     * not schedule a second one until the user answers or the delayed check gives up.
     */
    private volatile boolean termOfUseRequested;
    /**
     * Filled only by getMemberInfoFromStorage when it reads stored ARCHTICS member info; it stays
     * null until that has happened once.
     */
    private List<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount> mRelatedAccounts;
    /**
     * Used only to log the member out of ARCHTICS when the Terms of Use are rejected.
     */
    private final TMLoginApi loginApi;

    private UserInfoManager(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity passed
        // by the caller.
        mContext = context.getApplicationContext();
        SharedPreferences prefsDirty =
                mContext.getSharedPreferences(MEMBER_DIRTY_PREFERENCE_FILE, Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been written.
        memberIdIsDirty = prefsDirty.getBoolean(MEMBER_DIRTY_PREF, false);

        SharedPreferences sharedPreferences =
                mContext.getSharedPreferences("authorization_tokens_shared_preferences_file", Context.MODE_PRIVATE);
        // Defaults to an empty string when no member id was ever stored; isDefaultAccount treats
        // empty as the default account.
        mMemberId = sharedPreferences.getString(ARCHTICS_MEMBER_ID, "");
        loginApi = TMLoginApi.getInstance(context);
    }

    /**
     * @param context can be an application context.
     * @return UserInfoManager instance.
     * <p>
     * Instantiates UserInfoManager if none and provides the main utility for obtaining user account and profile data.
     */
    public synchronized static UserInfoManager getInstance(Context context) {
        // Only the first caller's context is used; later calls return the same instance whatever
        // context they pass.
        if (mInstance == null) {
            mInstance = new UserInfoManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Lets tests drop the singleton, so the next getInstance builds a fresh one from the persisted
     * preferences.
     */
    @VisibleForTesting
    static void destroyInstance() {
        mInstance = null;
    }

    /**
     * Returns the list of related accounts if account switching is enabled; otherwise null.
     */
    @Nullable
    public List<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount> getRelatedAccounts() {
        final ConfigManager configManager = ConfigManager.getInstance(mContext);
        return configManager.isAccountSwitchEnabled() ? mRelatedAccounts : null; // shall return null if switching is off
    }

    /**
     * @hide
     */
    @Deprecated
    public boolean hasRelatedAccounts() {
        // Requires at least two entries, the same threshold isDefaultAccount uses to decide that
        // there are additional accounts.
        return this.mRelatedAccounts != null && this.mRelatedAccounts.size() > 1;
    }

    @Nullable
    public TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount findRelatedAccount(String memberId) {
        // Linear search by member id that returns the first match. A null memberId finds nothing,
        // because equals(null) is false.
        if (mRelatedAccounts == null || mRelatedAccounts.size() == 0) {
            return null;
        }
        for (TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount oneAcc : mRelatedAccounts) {
            if (oneAcc.mMemberId != null && oneAcc.mMemberId.equals(memberId)) {
                return oneAcc;
            }
        }
        return null;
    }

    /**
     * Switches the selected member: the id is persisted before the connectivity check, so the
     * choice survives even when no request can be sent.
     */
    public void doSwitchAccount(String memberId, @Nullable CompletionCallback callback) {
        Log.d(TAG, "SWITCH TO:" + memberId);
        setMemberId(memberId);
        // When offline, the id is marked dirty and login listeners are told at once;
        // regetMemberInfoIfDirty retries later once the device is connected.
        if (!TmxNetworkUtil.isDeviceConnected(mContext)) {
            setMemberIdDirty(true);
            TmxLoginNotifier.getInstance().notifyLoginListeners(null);
            return;
        }
        // Account details are always requested from ARCHTICS here, since related accounts are read
        // only from ARCHTICS member info.
        requestTmxUserInfo(TMLoginApi.BackendName.ARCHTICS, new UserInfoManager.UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean isSuccessful, @Nullable String errorMessage, MemberInfo memberInfo) {
                Log.d(TAG, "SWITCH success:" + isSuccessful + " ERROR:" + errorMessage);
                // A failed fetch leaves the id dirty so that the next regetMemberInfoIfDirty call
                // retries. A successful one clears the flag before listeners hear of the switch.
                setMemberIdDirty(!isSuccessful);
                checkTermsOfUse(memberInfo);
                // The caller's callback runs before login listeners are told, and the listeners
                // are told only on success.
                if (callback != null) callback.onCompletion(isSuccessful, errorMessage);
                if (isSuccessful) {
                    TmxLoginNotifier.getInstance().notifyLoginListeners(null);
                }
            }
        });

    }

    /**
     * Builds the account details request from the configuration for the given backend. Both the
     * response listener and the error listener are handed the same callback, so it is the single
     * place where the result arrives.
     */
    private void requestTmxUserInfo(final TMLoginApi.BackendName backendName, @Nullable UserInfoManager.UserInfoCompletionCallback callback) {
        // The shared request queue is used for every call.
        TmxNetworkRequestQueue mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        StringRequest accountDetailsRequest = TmxAccountDetailsRequest.newInstance(mContext,
                ConfigManager.getInstance(mContext).getLoginConfiguration(backendName),
                new TmxAccountDetailsRequest.TmxMemberVolleyResponseListener(mContext, backendName, callback),
                new TmxAccountDetailsRequest.TmxMemberVolleyErrorListener(mContext, backendName, callback));

        // Timeout, retry count and backoff all come from TmxLoginConstants, the same values
        // getMemberInfo uses.
        accountDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(
                TmxLoginConstants.DEFAULT_TMX_TIMEOUT_MS,
                TmxLoginConstants.DEFAULT_TMX_MAX_RETRIES,
                TmxLoginConstants.DEFAULT_TMX_BACKOFF_MULTIPLIER));
        mRequestQueue.addNewRequest(accountDetailsRequest);
    }


    public synchronized boolean isMemberIdDirty() {
        return memberIdIsDirty;
    }

    /**
     * Updates the in-memory flag under the instance lock, then persists it with apply, which
     * writes asynchronously; the constructor reads it back on the next start.
     */
    private void setMemberIdDirty(boolean isDirty) {
        synchronized (this) {
            memberIdIsDirty = isDirty;
        }
        SharedPreferences sharedPreferences =
                mContext.getSharedPreferences(MEMBER_DIRTY_PREFERENCE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(MEMBER_DIRTY_PREF, memberIdIsDirty);
        editor.apply();
    }

    /**
     * Retries a dirty switch against the default related account rather than the current id. It
     * returns true when a retry was started, not when it succeeded. For example, dirty and online
     * starts doSwitchAccount and returns true; dirty and offline returns false and the flag stays
     * set.
     */
    public boolean regetMemberInfoIfDirty() {
        if (isMemberIdDirty() && TmxNetworkUtil.isDeviceConnected(mContext)) {
            Log.d(TAG, "Had been dirty - re-request userInfo");
            doSwitchAccount(getDefaultMemberId(), null);
            return true;
        }
        return false;
    }

    /**
     * @hide
     */
    public boolean checkAccountSwitchingErrors(String strResponse) {
        // Returns true only for a "session integrity" error. Input that is not JSON, or has no
        // "errors" array, returns false with no side effects; entries that are not objects are
        // skipped.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(strResponse);
        } catch (JSONException e) {
            Log.e(TAG, "checkAccountSwitchingErrors: not valid JSON in response - skipping");
            return false;
        }
        // has() alone is not enough: for {"errors":"x"} the key exists, but optJSONArray returns
        // null, so the method returns false.
        if (!jsonObj.has(STANDARD_RESPONSE_JSON_ERRORS_NAME)) {
            return false;
        }
        JSONArray errArray = jsonObj.optJSONArray(STANDARD_RESPONSE_JSON_ERRORS_NAME);
        if (errArray == null) {
            return false;
        }
        for (int i = 0; i < errArray.length(); i++) {
            JSONObject errObj = errArray.optJSONObject(i);
            if (errObj == null) {
                continue;
            }
            String errDescription = errObj.optString(STANDARD_RESPONSE_JSON_ERRORS_DESCRIPTION);
            // For example, a description "invalid session integrity token" matches, while "Session
            // Integrity" does not, because contains is case-sensitive.
            if (errDescription.contains(STANDARD_RESPONSE_JSON_ERRORS_INTEGRITY_ERROR)) {
                // The flag is set before the retry so that regetMemberInfoIfDirty sees it; if the
                // device is offline it stays set for a later retry. Errors after the first match
                // are not examined.
                setMemberIdDirty(true);
                regetMemberInfoIfDirty();
                return true;
            }
        }
        return false;
    }

    /**
     * Writes to the same file and key the constructor reads, so the selection survives restarts;
     * apply makes the disk write asynchronous.
     */
    synchronized void setMemberId(String memberId) {
        if (null == mContext) {
            Log.e(TAG, CONTEXT_OBJECT_NULL_ERROR);
            return;
        }
        mMemberId = memberId;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("authorization_tokens_shared_preferences_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ARCHTICS_MEMBER_ID, memberId);
        editor.apply();
    }

    /**
     * Returns the member id.
     *
     * @return Member id as a String
     */
    public synchronized String getMemberId() {
        return mMemberId;
    }

    /**
     * @return true if there are fewer than two related accounts, no member id is set,
     * or the account with id = 'mMemberId' is the default one <br/>
     * <br/>
     * false otherwise
     */
    public boolean isDefaultAccount() {

        // Example: with accounts [A marked default, B], a member id of A gives true, B gives
        // false, and an id absent from the list also gives false.
        if (mRelatedAccounts == null || mRelatedAccounts.size() < 2) {
            // no additional accounts
            return true;
        }

        // no member id selected
        if (TextUtils.isEmpty(mMemberId)) {
            return true;
        }

        for (TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount oneAccount : mRelatedAccounts) {
            if (mMemberId.equals(oneAccount.mMemberId) && oneAccount.mIsDefault) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the id of the first related account flagged as default. With no related accounts, or
     * none flagged, it falls back to the current member id, so a retry then re-requests the same
     * member.
     */
    private synchronized String getDefaultMemberId() {
        if (mRelatedAccounts == null || mRelatedAccounts.size() == 0) {
            return mMemberId;
        }
        for (TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount oneAccount : mRelatedAccounts) {
            if (oneAccount.mIsDefault) {
                return oneAccount.mMemberId;
            }
        }
        return mMemberId; // just in case, no default account - return current
    }

    /**
     * Retrieves member/user information. If member/user information is unavailable locally, a server request for member/user information will execute.
     *
     * @param backendName Host or Archtics.
     */
    public void getMemberInfo(final TMLoginApi.BackendName backendName, final PresenceSDK.MemberInfoCompletionCallback callback) {
        // Checks run in order: the context check, the logged-in check, stored info, then the
        // network. Each early exit answers the callback directly with either info or an error
        // message.
        if (null == mContext) {
            Log.e(TAG, CONTEXT_OBJECT_NULL_ERROR);
            callback.onMemberInfoLoaded(null, CONTEXT_OBJECT_NULL_ERROR);
            return;
        }

        if (!TMLoginApi.getInstance(mContext).isLoggedIn(backendName)) {
            callback.onMemberInfoLoaded(null, "User is not logged in " + backendName.name());
            return;
        }

        MemberInfo memberInfo = getMemberInfoFromStorage(backendName);
        if (memberInfo != null) {
            // Stored info goes through MaskUtil before it is handed out, the same as info fetched
            // from the network below.
            callback.onMemberInfoLoaded(MaskUtil.INSTANCE.getMaskedMemberInfoIfNeeds(mContext, memberInfo), null);
            return;
        }

        // A success that carries no member info passes on errorMessage, which may itself be null,
        // so the caller can receive two nulls.
        UserInfoCompletionCallback completionCallback = new UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String errorMessage, MemberInfo memberInfo) {
                if (success) {
                    if (memberInfo != null) {
                        callback.onMemberInfoLoaded(
                                MaskUtil.INSTANCE.getMaskedMemberInfoIfNeeds(mContext, memberInfo),
                                null);
                    } else {
                        // request reported success but delivered no member info
                        callback.onMemberInfoLoaded(null, errorMessage);
                    }
                } else {
                    callback.onMemberInfoLoaded(null, errorMessage);
                }
            }
        };

        // This uses the shared request queue, as requestTmxUserInfo does.
        TmxNetworkRequestQueue mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        // Unlike requestTmxUserInfo's callers, this path touches neither the dirty flag nor the
        // Terms of Use check; it only answers the caller.
        StringRequest accountDetailsRequest = TmxAccountDetailsRequest.newInstance(mContext,
                ConfigManager.getInstance(mContext).getLoginConfiguration(backendName),
                new TmxAccountDetailsRequest.TmxMemberVolleyResponseListener(mContext, backendName, completionCallback),
                new TmxAccountDetailsRequest.TmxMemberVolleyErrorListener(mContext, backendName, completionCallback));

        accountDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(
                TmxLoginConstants.DEFAULT_TMX_TIMEOUT_MS,
                TmxLoginConstants.DEFAULT_TMX_MAX_RETRIES,
                TmxLoginConstants.DEFAULT_TMX_BACKOFF_MULTIPLIER));
        mRequestQueue.addNewRequest(accountDetailsRequest);
    }

    /**
     * Retrieves member/user information and returns it or null if it was not found on the device.
     *
     * @param backendName Host or Archtics.
     */
    @Nullable
    public MemberInfo getMemberInfoFromStorage(final TMLoginApi.BackendName backendName){
        if (null == mContext) {
            Log.e(TAG, CONTEXT_OBJECT_NULL_ERROR);
            return null;
        }

        MemberInfo memberInfo = null;
        // Every backend other than HOST reads the ARCHTICS file. Only that branch refreshes
        // mRelatedAccounts, and a HOST read leaves the list as it was.
        if (backendName == TMLoginApi.BackendName.HOST) {
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> memberStore = new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxHostMemberInfo memberInfoFromHost = memberStore.getLatestKnownDataFromLocalFile("host_member_info.ser");
            if (memberInfoFromHost != null) {
                memberInfo = new MemberInfo(memberInfoFromHost);
            }
        } else {
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> memberStore = new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxArchticsMemberInfo memberInfoFromArchtics = memberStore.getLatestKnownDataFromLocalFile("archtics_member_info.ser");
            if (memberInfoFromArchtics != null) {
                memberInfo = new MemberInfo(memberInfoFromArchtics);
                mRelatedAccounts = memberInfoFromArchtics.mMemberRelatedAccounts;
            }
        }
        return memberInfo;
    }

    /**
     * Rewrites the stored ARCHTICS member info with mIsTouAcceptanceRequired cleared, so later
     * reads from storage do not raise the dialog again. A missing file or a failed write is only
     * logged.
     */
    private void onTouAcceptedSuccessfully() {
        if (null == mContext) {
            Log.e(TAG, CONTEXT_OBJECT_NULL_ERROR);
            return;
        }
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> memberStore = new TmxLoginSdkDataStore<>(mContext);
        final TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsMemberInfo =
                memberStore.getLatestKnownDataFromLocalFile("archtics_member_info.ser");

        if (archticsMemberInfo == null) {
            Log.d(TAG, "Null or empty archtics member info response.");
            return;
        }
        archticsMemberInfo.mIsTouAcceptanceRequired = false;
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> memberStore1 = new TmxLoginSdkDataStore<>(mContext);
        boolean filestoreSuccess = memberStore1.storeLatestDataToLocalFile(archticsMemberInfo, "archtics_member_info.ser");
        if (!filestoreSuccess) {
            Log.d(TAG, "Failed to serialize archtics member info object.");
        }
    }

    void requestUserInfo(final TMLoginApi.BackendName backendName) {
        // Fire-and-forget form that passes a consumer which ignores the result.
        requestUserInfo(backendName, result -> {
            // nothing
        });
    }


    /**
     * The login request counter is incremented before anything else, so it also counts calls that
     * fail for lack of configuration.
     */
    void requestUserInfo(final TMLoginApi.BackendName backendName, final @NonNull Consumer<Boolean> callback) {
        // Increase counter of login requests
        TmxLoginCounter.getInstance().incLoginRequests();

        final TMLoginConfiguration configuration =
                ConfigManager.getInstance(mContext).getLoginConfiguration(backendName);
        if (null == configuration) {
            Log.e(TAG, String.format("%s configuration object is null", backendName.toString()));
            TmxLoginNotifier.getInstance()
                    .notifyGetUserInfoFailed(mContext, backendName,
                            "Configuration object is null for " + backendName,
                            callback);
            return;
        }

        // Three outcomes: failure, success with info (which also runs the Terms of Use check), and
        // success without info, which is reported as a failure.
        UserInfoCompletionCallback userCallback = new UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String errMessage, MemberInfo memberInfo) {

                if (!success) {
                    TmxLoginNotifier.getInstance().notifyGetUserInfoFailed(mContext, backendName, "userInfo Error for:" + backendName, callback);
                } else if (memberInfo != null) {
                    TmxLoginNotifier.getInstance().notifyGetUserInfoSuccessful(mContext, backendName, memberInfo, callback);
                    checkTermsOfUse(memberInfo);
                } else {
                    TmxLoginNotifier.getInstance().notifyGetUserInfoFailed(mContext, backendName, "userInfo null for:" + backendName, callback);
                }
            }
        };

        Log.d(TAG, "requestUserInfo for " + backendName + " now pending UserInfo requests= " + TmxLoginCounter.getInstance()
                .getPendingAccountsNumber());

        if (TMLoginApi.BackendName.HOST == backendName) {
            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> memberStore = new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxHostMemberInfo memberInfoFromHost =
                    memberStore.getLatestKnownDataFromLocalFile("host_member_info.ser");

            // No stored host info, so it is fetched from the server. Otherwise success is reported
            // from the file without a network call and without a Terms of Use check.
            if (null == memberInfoFromHost) {
                requestTmxUserInfo(backendName, userCallback);
            } else {
                MemberInfo memberInfo = new MemberInfo(memberInfoFromHost);
                TmxLoginNotifier.getInstance().notifyGetUserInfoSuccessful(mContext, backendName, memberInfo, callback);
            }

        } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {

            TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> memberStore = new TmxLoginSdkDataStore<>(mContext);
            TmxAccountDetailsResponseBody.TmxArchticsMemberInfo memberInfoFromArchtics =
                    memberStore.getLatestKnownDataFromLocalFile("archtics_member_info.ser");

            // Same cache-first rule for ARCHTICS: stored info is reported as a success without a
            // request, and only fetched info goes through checkTermsOfUse.
            if (memberInfoFromArchtics == null) {
                requestTmxUserInfo(backendName, userCallback);
            } else {
                MemberInfo memberInfo = new MemberInfo(memberInfoFromArchtics);
                TmxLoginNotifier.getInstance().notifyGetUserInfoSuccessful(mContext, backendName, memberInfo, callback);
            }
        }
    }

    /**
     * Skips the stored files and always sends a request. The result here is used only for logging
     * and the Terms of Use check.
     */
    public void forceGetUserInfoFromServer(final TMLoginApi.BackendName backendName) {
        Log.d(TAG, "FORCE getUserInfo... " + backendName);
        UserInfoCompletionCallback callback = new UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String errorMessage, MemberInfo memberInfo) {
                if(success && memberInfo != null){
                    Log.d(TAG, "Forced UserInfo comes from Server from " + backendName);
                    // check if Terms of Use has been accepted
                    checkTermsOfUse(memberInfo);
                } else {
                    Log.e(TAG, "forced getUserInfo failed for " + backendName);
                }
            }
        };
        this.requestTmxUserInfo(backendName, callback);
    }

    public void checkTermsOfUse(MemberInfo memberInfo) {
        PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(mContext);
        final MainView mainView = presenceSDK.getMainView();

        // All conditions must hold: a main view with a live View, no dialog already scheduled, and
        // member info that requires acceptance. The flag is set before posting, so repeated calls
        // within the delay do not post twice.
        if (mainView != null && mainView.getView() != null && !termOfUseRequested && memberInfo != null && memberInfo.isTouAcceptanceRequired()) {
            termOfUseRequested = true;
            // Posts to the main view's View one second later (DateUtils.SECOND_IN_MILLIS is 1000
            // ms); the view may be gone by then, so the delayed step checks again.
            mainView.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Delayed checkTermsOfUse will be called 1 sec later, so check the conditions again
                    checkTermsOfUseDelayed();
                }
            }, DateUtils.SECOND_IN_MILLIS);
        }
    }

    private void checkTermsOfUseDelayed() {
        PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(mContext);
        final MainView mainView = presenceSDK.getMainView();

        // The dialog is shown only if the main view still exists and TermsOfUseDialogFragment has
        // not just recorded an acceptance. Otherwise the request flag and that fragment's flag are
        // both cleared, so a later check can schedule again.
        if (mainView != null && !TermsOfUseDialogFragment.justAccepted) {
            mainView.showTermsOfUse(new TermsOfUseDialogFragment.TermsOfUseListener() {
                @Override
                public void onTermsAccepted() {
                    // Clearing the flag first lets a later member info result raise the dialog
                    // again if needed. The stored info is updated only while logged in to
                    // ARCHTICS, and listeners are told in either case.
                    termOfUseRequested = false;
                    // mark the stored Archtics member info as having accepted the Terms of Use
                    if (TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
                        onTouAcceptedSuccessfully();
                    }
                    TmxLoginNotifier.getInstance().notifyLoginListeners(null);
                }

                /**
                 * We shall log out Member!
                 */
                @Override
                public void onTermsRejected() {
                    termOfUseRequested = false;
                    // The same flag reset, but a rejection logs the member out of ARCHTICS instead
                    // of updating stored info.
                    loginApi.logOut(TMLoginApi.BackendName.ARCHTICS);
                }
            });
        } else {
            termOfUseRequested = false;
            TermsOfUseDialogFragment.clearJustAcceptedFlag();
        }
    }


    /**
     * Plain holder for member details. String fields start as empty strings, so a field that a
     * constructor does not assign reads as "" rather than null.
     */
    public static class MemberInfo {

        String mName = "";
        String mFirstName = "";
        String mLastName = "";
        String mEmail = "";
        String mPostalCode = "";
        String mPreferredLanguage = "";
        String mMemberId = "";
        String mHmacId = "";

        /**
         * Permission flags default to false. Only the ARCHTICS constructor and the full
         * constructor set them, so host and identity instances report false for all of them.
         */
        boolean mCanResale;
        boolean mCanTransfer;
        boolean mCanRender;
        boolean mIsTouAcceptanceRequired;
        boolean mDoNotSellFlag;
        /**
         * At most one of the two countries is filled by the response constructors, depending on
         * which backend the info came from.
         */
        private TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country hostCountry;
        private TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.Country archticsCountry;

        /**
         * @hide
         */
        public MemberInfo() {

        }

        /**
         * Shallow copy ctor
         *
         * @param that object to copy from
         */
        public MemberInfo(MemberInfo that) {
            // Delegates to the full constructor. The Country objects are shared with the source,
            // not cloned.
            this(
                    that.mName,
                    that.mFirstName,
                    that.mLastName,
                    that.mEmail,
                    that.mPostalCode,
                    that.mPreferredLanguage,
                    that.mMemberId,
                    that.mHmacId,
                    that.mCanResale,
                    that.mCanTransfer,
                    that.mCanRender,
                    that.mIsTouAcceptanceRequired,
                    that.mDoNotSellFlag,
                    that.hostCountry,
                    that.archticsCountry
            );

        }

        /**
         * @hide
         */
        public MemberInfo(
                String name,
                String firstName,
                String lastName,
                String email,
                String postalCode,
                String prefCulture,
                String memberId,
                String hmacId,
                boolean canResale,
                boolean canTransfer,
                boolean canRender,
                boolean isTouAcceptanceRequired,
                boolean doNotSellFlag,
                TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country hostCountry,
                TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.Country archticsCountry) {
            mName = name;
            mFirstName = firstName;
            mLastName = lastName;
            mEmail = email;
            mPostalCode = postalCode;
            mPreferredLanguage = prefCulture;
            mMemberId = memberId;
            mHmacId = hmacId;
            mCanResale = canResale;
            mCanTransfer = canTransfer;
            mCanRender = canRender;
            mIsTouAcceptanceRequired = isTouAcceptanceRequired;
            mDoNotSellFlag = doNotSellFlag;
            this.hostCountry = hostCountry;
            this.archticsCountry = archticsCountry;

        }

        /**
         * @hide
         */
        MemberInfo(@NonNull TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo) {
            // Empty or null host values become "", while mHmacId below is copied as it is and is
            // not normalized.
            mName = CommonUtils.getNameString(hostMemberInfo.mFirstName, hostMemberInfo.mLastName);
            mFirstName = TextUtils.isEmpty(hostMemberInfo.mFirstName) ? "" : hostMemberInfo.mFirstName;
            mLastName = TextUtils.isEmpty(hostMemberInfo.mLastName) ? "" : hostMemberInfo.mLastName;
            mEmail = TextUtils.isEmpty(hostMemberInfo.mEmail) ? "" : hostMemberInfo.mEmail;
            mPostalCode = TextUtils.isEmpty(hostMemberInfo.mPostalCode) ? "" : hostMemberInfo.mPostalCode;
            mPreferredLanguage = TextUtils.isEmpty(hostMemberInfo.mPreferredLang) ? "" : hostMemberInfo.mPreferredLang;
            mMemberId = TextUtils.isEmpty(hostMemberInfo.mHostMemberId) ? "" : hostMemberInfo.mHostMemberId;
            this.hostCountry = hostMemberInfo.mCountry;
            this.mHmacId = hostMemberInfo.mHmacId;
            this.mDoNotSellFlag = hostMemberInfo.mDoNotSell;
        }


        /**
         * @hide
         */
        MemberInfo(@NonNull TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsMemberInfo) {
            mName = CommonUtils.getNameString(archticsMemberInfo.mFirstName, archticsMemberInfo.mLastName);
            mFirstName = TextUtils.isEmpty(archticsMemberInfo.mFirstName) ? "" : archticsMemberInfo.mFirstName;
            mLastName = TextUtils.isEmpty(archticsMemberInfo.mLastName) ? "" : archticsMemberInfo.mLastName;
            mEmail = TextUtils.isEmpty(archticsMemberInfo.mEmail) ? "" : archticsMemberInfo.mEmail;
            mPostalCode = TextUtils.isEmpty(archticsMemberInfo.mPostalCode) ? "" : archticsMemberInfo.mPostalCode;
            // The ARCHTICS body supplies no preferred language, so it is always empty for this
            // source.
            mPreferredLanguage = "";
            mMemberId = TextUtils.isEmpty(archticsMemberInfo.mArchticsMemberId) ? "" : archticsMemberInfo.mArchticsMemberId;
            this.mCanRender = archticsMemberInfo.mCanRender;
            this.mCanTransfer = archticsMemberInfo.mCanTransfer;
            this.mCanResale = archticsMemberInfo.mCanResale;
            this.mIsTouAcceptanceRequired = archticsMemberInfo.mIsTouAcceptanceRequired;
            this.archticsCountry = archticsMemberInfo.mCountry;
            this.mHmacId = archticsMemberInfo.mArchticsHmacId;
            this.mDoNotSellFlag = archticsMemberInfo.mDoNotSell;
        }

        /**
         * If login was from Identity, we can convert MemberInfo from that.
         *
         * @hide
         */
        public MemberInfo(@NonNull IdentityLoginInfoBody loginInfo) {
            // Guards against nulls despite the annotation: a missing body, userInfo or user leaves
            // every field at its default. Only name, email and postal code fields are taken from
            // identity data.
            if (loginInfo == null || loginInfo.userInfo == null || loginInfo.userInfo.user == null) {
                // sorry might have not member info available...
            } else {
                this.mName = CommonUtils.getNameString(loginInfo.userInfo.user.firstName, loginInfo.userInfo.user.lastName);
                this.mFirstName = TextUtils.isEmpty(loginInfo.userInfo.user.firstName) ? "" : loginInfo.userInfo.user.firstName;
                this.mLastName = TextUtils.isEmpty(loginInfo.userInfo.user.lastName) ? "" : loginInfo.userInfo.user.lastName;
                this.mEmail = TextUtils.isEmpty(loginInfo.userInfo.user.email) ? "" : loginInfo.userInfo.user.email;
                this.mPostalCode = TextUtils.isEmpty(loginInfo.userInfo.user.postalCode) ? "" : loginInfo.userInfo.user.postalCode;
            }
        }

        /**
         * Gets the name.
         *
         * @return the name
         */
        public String getName() {
            return mName;
        }

        /**
         * Gets the first name.
         *
         * @return the first name
         */
        public String getFirstName() {
            return mFirstName;
        }

        /**
         * Gets the last name.
         *
         * @return the last name
         */
        public String getLastName() {
            return mLastName;
        }

        /**
         * Gets the email.
         *
         * @return the email
         */
        public String getEmail() {
            return mEmail;
        }

        public void setEmail(final String newEmail) {
            mEmail = newEmail;
        }

        /**
         * Gets the post code.
         *
         * @return the post code
         */
        public String getPostCode() {
            return mPostalCode;
        }

        /**
         * Gets the preferred language.
         *
         * @return the preferred language
         */
        public String getPreferredLanguage() {
            return mPreferredLanguage;
        }

        /**
         * Gets the member id.
         *
         * @return the member id
         */
        public String getMemberId() {
            return mMemberId;
        }

        public void setMemberId(final String newMemberId) {
            mMemberId = newMemberId;
        }

        /**
         * Whether Member is allowed to resell tickets
         *
         * @return true - allowed to resell
         */
        public boolean canResell() {
            return mCanResale;
        }

        /**
         * Whether account is allowed to transfer.
         *
         * @return true - allowed to transfer
         */
        public boolean canTransfer() {
            return mCanTransfer;
        }

        /**
         * Whether account is allowed to do eTicket rendering
         *
         * @return true - allowed to render
         */
        public boolean canRender() {
            return mCanRender;
        }

        /**
         * @return true - when Member needs to accept Terms Of Use
         */
        public boolean isTouAcceptanceRequired() {
            return mIsTouAcceptanceRequired;
        }

        /**
         * Returns the do not sell flag of member's information
         *
         * @return do not sell flag
         */
        public boolean doNotSellFlag() {
            return mDoNotSellFlag;
        }

        /**
         * Returns HMAC ID.
         */
        public String getHmacId() {
            return mHmacId;
        }

        /**
         * @return Some geolocation data, if it was provided in response to userInfo request
         */
        @Nullable
        public TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country getHostCountry() {
            return hostCountry;
        }

        /**
         * @return Some geolocation data, if it was provided in response to userInfo request
         */
        @Nullable
        public TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.Country getArchticsCountry() {
            return archticsCountry;
        }

    }


    /**
     * Splits on a literal dot and returns the middle part only when there are exactly three parts.
     * Example: "a.12345.b" gives "12345", "12345" stays "12345", and null or "" gives "". Since
     * split drops trailing empty strings, "a.b." yields two parts and is returned unchanged.
     */
    public static String getArchticsAccountId(String memberId) {
        if (TextUtils.isEmpty(memberId)) {
            return "";
        }
        final String[] parts = memberId.split("\\.");
        return parts.length == 3 ? parts[1] : memberId;
    }

    /**
     * Callback for notifying when updating member info completes.
     */
    public interface UserInfoCompletionCallback {
        /**
         * On completion.
         *
         * @param isSuccessful    true if updating member information was successful, else false
         * @param errorMessage    error message if request was not successful
         * @param memberInfoTmxObj member info, a pojo representation of member info response from Host or Archtics
         */
        void onCompletion(boolean isSuccessful, @Nullable String errorMessage, MemberInfo memberInfoTmxObj);
    }
}
