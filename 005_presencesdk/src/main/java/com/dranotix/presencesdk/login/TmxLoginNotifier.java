package com.dranotix.presencesdk.login;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.android.volley.NetworkResponse;
import com.dranotix.presencesdk.login.PresenceLoginListener.Method;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.login.TMLoginApi.LoginMethod;
import com.dranotix.presencesdk.login.UserInfoManager.MemberInfo;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.MaskUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is used by PresenceSDK to notify login events to listeners.
 */
public class TmxLoginNotifier {

    private static final String TAG = TmxLoginNotifier.class.getSimpleName();

    /**
     * Eagerly created single instance. The constructor is private, so every caller shares one
     * listener list.
     */
    private static TmxLoginNotifier sInstance = new TmxLoginNotifier();

    /**
     * Weak references let a listener be garbage-collected without being unregistered; a collected
     * entry yields null and is skipped at delivery. The copy-on-write list allows register and
     * unregister calls while a delivery thread is iterating.
     */
    private List<WeakReference<PresenceLoginListener>> mLoginListenerWeakRefs = new CopyOnWriteArrayList<>();

    /**
     * One background thread delivers every event, so events reach listeners in the order sent.
     */
    private final ExecutorService mNotifyExecutor = Executors.newSingleThreadExecutor();

    public static TmxLoginNotifier getInstance() {
        return sInstance;
    }

    private TmxLoginNotifier() {
    }

    /**
     * Register a login listener in the notifier class
     * @param listener is the login listener that you what to register for login events
     */
    public void registerLoginListener(PresenceLoginListener listener) {
        Log.d(TAG, "registerLoginListener() called with: listener = [" + listener + "]");
        CommonUtils.registerListenerWeakReference(mLoginListenerWeakRefs, listener);
    }

    /**
     * Un-register a login listener from the notifier class
     * @param listener is the login listener that you want to un-register from login events
     */
    public void unregisterLoginListener(PresenceLoginListener listener) {
        Log.d(TAG, "unregisterLoginListener() called with: listener = [" + listener + "]");
        CommonUtils.unregisterListenerWeakReference(mLoginListenerWeakRefs, listener);
    }

    /**
     * Un-register all login listeners from the notifier class
     */
    public void unregisterAllLoginListeners() {
        Log.d(TAG, "unregisterAllLoginListeners() called");

        mLoginListenerWeakRefs.clear();
    }

    /**
     * Tell all registered login listeners when an event is occured
     * @param method It goes through {@link PresenceLoginListener.Method} object
     * @param args It is function attachments since this method has to be called from different levels / classes
     */
    public void notifyLoginListeners(final Method method, final Object... args) {
        // With nothing registered, no thread is started.
        if (mLoginListenerWeakRefs.isEmpty()) {
            return;
        }
        // All listeners are notified one after another on a single background thread.
        Runnable notifyAllListenersRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The iterator works on a snapshot taken here, so listeners registered during
                    // delivery miss this event and removed ones may still receive it.
                    for (WeakReference<PresenceLoginListener> weakRef : mLoginListenerWeakRefs) {
                        PresenceLoginListener loginListener = weakRef.get();
                        // run() is called directly, so each callback runs on this thread in list
                        // order and a slow listener delays the rest.
                        getNotifyRunnable(loginListener, method, args).run();
                    }
                    Log.d(TAG, mLoginListenerWeakRefs.size() + " login listeners notified about " + method
                            + " event.");
                } catch (IndexOutOfBoundsException | ClassCastException e) {
                    // A missing or wrongly typed argument ends the loop, so listeners later in the
                    // list are not told about this event.
                    Log.e(TAG, "Unable to notify login listeners about " + method + " event. "
                            + "Method arguments are invalid or absent.");
                }
            }
        };
        // Each call is queued on one shared thread, so two events sent back to back, such as
        // MEMBER_UPDATED then LOGIN_SUCCESSFUL below, reach listeners in the order sent.
        mNotifyExecutor.execute(notifyAllListenersRunnable);
    }

    /**
     * Arguments are positional: args[0] is the BackendName and args[1], where used, is the token,
     * error text, LoginMethod or MemberInfo. A null args[1] is passed through, since casting null
     * never fails.
     */
    private Runnable getNotifyRunnable(@Nullable final PresenceLoginListener listener,
            @Nullable final Method method, final Object... args) {
        return new Runnable() {
            @Override
            public void run() {
                // A null method means all logins have completed, and only internal listeners
                // receive it. This check must come before the null check below, which would
                // otherwise drop it.
                if (listener instanceof PresenceInternalLoginListener && method == null) {
                    ((PresenceInternalLoginListener)listener).onLoginAllCompleted();
                    return;
                }
                if (listener == null || method == null) {
                    return;
                }
                switch (method) {
                    case LOGIN_SUCCESSFUL:
                        listener.onLoginSuccessful((BackendName)args[0], (String) args[1]);
                        break;
                    case LOGIN_FAILED:
                        listener.onLoginFailed((BackendName) args[0], (String) args[1]);
                        break;
                    case LOGIN_CANCELLED:
                        listener.onLoginCancelled((BackendName) args[0]);
                        break;
                    case LOGIN_METHOD_USED:
                        listener.onLoginMethodUsed((BackendName) args[0], (LoginMethod) args[1]);
                        break;
                    case FORGOT_PASSWORD_CLICKED:
                        listener.onLoginForgotPasswordClicked((BackendName) args[0]);
                        break;
                    case CACHE_CLEARED:
                        listener.onCacheCleared();
                        break;
                    case MEMBER_UPDATED:
                        listener.onMemberUpdated((BackendName) args[0], (MemberInfo) args[1]);
                        break;
                    case LOGOUT_SUCCESSFUL:
                        listener.onLogoutSuccessful((BackendName) args[0]);
                        break;
                    case LOGOUT_ALL_SUCCESSFUL:
                        listener.onLogoutAllSuccessful();
                        break;
                    case TOKEN_REFRESHED:
                        listener.onTokenRefreshed((BackendName) args[0], (String) args[1]);
                        break;
                    case REFRESH_TOKEN_FAILED:
                        listener.onRefreshTokenFailed((BackendName) args[0]);
                        break;
                    case LOGIN_WINDOW_DID_DISPLAY:
                        listener.onLoginWindowDidDisplay((BackendName) args[0]);
                        break;
                    case LOGOUT_FAILED:
                        listener.onLogoutFailed((BackendName) args[0], (String) args[1]);
                        break;
                }

            }
        };
    }

    /**
     * Notify the login listeners that user info is updated successfully
     * @param context its either activity context or app context
     * @param backendName
     * @param memberInfo is the user information holding class
     * @param callback is notifying the login flow letting it know to call the application callback.
     */
    void notifyGetUserInfoSuccessful(Context context, BackendName backendName, MemberInfo memberInfo, @NonNull Consumer<Boolean> callback) {
        Log.d(TAG, "notifyGetUserInfoSuccessful() called with: backendName = [" + backendName
                + "], memberInfo = [" + memberInfo + "]");

        // Stored state is updated even when no login is pending, and before any listener is
        // notified.
        FederatedLoginAPI.getInstance(context).setState(backendName,
                5, memberInfo);

        // Only notify user info/access token if there is login pending
        if (TmxLoginCounter.getInstance().isLoginIsPending()) {
            String tmxAccessToken = TokenManager.getInstance(context).getAccessToken(backendName);
            // The member info is masked for apps other than TM or LN before it reaches listeners;
            // the access token is passed unmasked.
            notifyLoginListeners(PresenceLoginListener.Method.MEMBER_UPDATED, backendName,
                    getMemberInfo(context, memberInfo));
            notifyLoginListeners(PresenceLoginListener.Method.LOGIN_SUCCESSFUL, backendName,
                    tmxAccessToken);
        }

        // Runs whether or not a login was pending, then the flow is told to continue.
        notifyCompleteIfNoUserInfoPending(context);
        callback.accept(true);
    }

    /**
     * When the login is failed (username/password) the login listeners will be notified
     * @param context its either activity context or app context
     * @param backendName
     * @param response is the response from the API once the network connection is made if available
     */
    void notifyLoginFailed(Context context, BackendName backendName, NetworkResponse response) {
        Log.e(TAG, "loginAPI notified.Login failed for :" + backendName);
        // response is dereferenced only inside this branch, so it must be non-null only while a
        // login is pending.
        if (TmxLoginCounter.getInstance().isLoginIsPending()) {
            notifyLoginListeners(PresenceLoginListener.Method.MEMBER_UPDATED, backendName, null);
            notifyLoginListeners(Method.LOGIN_FAILED, backendName, response.toString());
            TMLoginApi.getInstance(context).logOut(backendName);
            FederatedLoginAPI.getInstance(context).setState(backendName,
                    4, null);
        }
        notifyCompleteIfNoUserInfoPending(context);
    }

    /**
     * This will be notifying the login listeners about your info update
     * @param context is the context of the caller
     * @param backendName of the user
     * @param errorCode is the carrier for the error of failing
     * @param callback is there to notify the calling client
     */
    void notifyGetUserInfoFailed(Context context, BackendName backendName, String errorCode,
                                 Consumer<Boolean> callback) {
        Log.e(TAG, "loginAPI notified.GetUserInfo failed for :" + backendName);
        // Unlike notifyLoginFailed, listeners are notified and the backend logged out even when no
        // login is pending.
        notifyLoginListeners(PresenceLoginListener.Method.MEMBER_UPDATED, backendName, null);
        notifyLoginListeners(Method.LOGIN_FAILED, backendName, errorCode);
        TMLoginApi.getInstance(context).logOut(backendName);
        FederatedLoginAPI.getInstance(context).setState(backendName,
                4, null);
        notifyCompleteIfNoUserInfoPending(context);
        callback.accept(false);
    }

    /**
     * Signals completion only once no accounts remain. At the entrance with dual login and both
     * modern-accounts flags off, completion goes to FederatedLoginAPI; otherwise a null-method
     * event reaches internal listeners only.
     */
    void notifyCompleteIfNoUserInfoPending(Context context) {
        Log.d(TAG, "notifyCompleteIfNoUserInfoPending() called");
        if (!TmxLoginCounter.getInstance().hasMoreAccounts()) {
            if (TMLoginApi.getInstance(context).isEntrance()) {
                if (!ConfigManager.getInstance(context).mDualLoginIdentityEnabled
                        && !ConfigManager.getInstance(context).mHostLoginModernAccountsEnabled
                        && !ConfigManager.getInstance(context).mArchticsLoginModernAccountsEnabled) {
                    FederatedLoginAPI.getInstance(context).loginCompleted();
                } else {
                    // A lone null binds to method, leaving args empty.
                    notifyLoginListeners(null);
                }
            } else {
                Log.d(TAG, "no multiLogin, notify Internal Login listeners");
                notifyLoginListeners(null);
            }
        }
    }

    /**
     * TM and LN apps get the member info as is; other apps get email and member ID masked on the
     * object built from it.
     */
    private MemberInfo getMemberInfo(Context context, MemberInfo memberInfo) {
        if (CommonUtils.checkIfTmApp(context) || CommonUtils.checkIfLnApp(context)) {
            return memberInfo;
        } else {
            MemberInfo maskedMemberInfo = new MemberInfo(memberInfo);
            maskedMemberInfo.mEmail = MaskUtil.INSTANCE.maskEmailAddress(maskedMemberInfo.mEmail);
            maskedMemberInfo.mMemberId = MaskUtil.INSTANCE.maskMemberId(maskedMemberInfo.mMemberId);
            return maskedMemberInfo;
        }
    }

}
