/*
 * Fans login events out to listeners held as weak references in one process-wide singleton.
 * notifyLoginListeners posts one runnable to the main looper that walks the list and dispatches
 * each event by its Method value, casting the varargs to the matching listener signature. A null
 * Method is reserved for the internal all-logins-completed signal. The package-level notify
 * methods combine these events with FederatedLoginAPI state updates, logout on failure and the
 * TmxLoginCounter checks. Each of them ends, or can end, in notifyCompleteIfNoUserInfoPending,
 * which decides whether the whole login round is finished.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.android.volley.NetworkResponse;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class passes login events to all presence sdk login listeners.
 */
public class TmxLoginNotifier {

    private static final String TAG = TmxLoginNotifier.class.getSimpleName();

    /**
     * CopyOnWriteArrayList lets the main-thread loop iterate while other threads register or
     * unregister without a ConcurrentModificationException; each loop sees the list as it was when
     * iteration began. A weak reference whose listener was collected yields null and is skipped at
     * dispatch.
     */
    private List<WeakReference<PresenceLoginListener>> mLoginListenerWeakRefs = new CopyOnWriteArrayList<>();

    /**
     * Created eagerly at class load, so getInstance needs no locking and returns the same object
     * every time.
     */
    private static TmxLoginNotifier sInstance = new TmxLoginNotifier();

    /**
     * Get TmxLoginNotifier's global instance.
     *
     * @return global instance.
     */
    public static TmxLoginNotifier getInstance() {
        return sInstance;
    }

    private TmxLoginNotifier() {
    }

    /**
     * Register PresenceLoginListener to active listeners;
     * method accepts only weak references of PresenceLoginListener instances.
     *
     * @param listener - any instance of PresenceLoginListener ;
     *                 may not be null.
     */
    public void registerLoginListener(PresenceLoginListener listener) {
        Log.d(TAG, "registerLoginListener() called with: listener = [" + listener + "]");
        CommonUtils.registerListenerWeakReference(mLoginListenerWeakRefs, listener);
    }

    /**
     * Remove specific PresenceLoginListener from active listeners.
     *
     * @param listener - any instance of PresenceLoginListener ;
     *                 may not be null.
     */
    public void unregisterLoginListener(PresenceLoginListener listener) {
        Log.d(TAG, "unregisterLoginListener() called with: listener = [" + listener + "]");
        CommonUtils.unregisterListenerWeakReference(mLoginListenerWeakRefs, listener);
    }

    /**
     * Clear all registered PresenceLoginListeners.
     */
    public void unregisterAllLoginListeners() {
        Log.d(TAG, "unregisterAllLoginListeners() called");
        // Runnables already posted but not yet run will then find the list empty and notify no
        // one.
        mLoginListenerWeakRefs.clear();
    }

    /**
     * The method calls the corresponding method of PresenceLoginListener,
     * according to Method argument's value and passes all method's arguments to it.
     * All active PresenceLoginListeners will be notified about specified event unless Method is null;
     * events will be emitted on the main thread asynchronously.
     *
     * @param method    -   declared in the PresenceLoginListener enum Method;
     *                  defines which PresenceLoginListener instance's method will be called and which argument should be used;
     *                  may be null.
     * @param arguments -   all event parameters, passed as Object... args;
     *                  the number of arguments must be the same as in
     *                  PresenceLoginListener method with the same name as the Method value.
     */
    public void notifyLoginListeners(final PresenceLoginListener.Method method, final Object... arguments) {
        // This check runs on the calling thread, but the list is read again when the runnable runs
        // on the main thread, so registrations made in between still receive the event.
        if (mLoginListenerWeakRefs.isEmpty()) {
            return;
        }

        Runnable notifyAllListenersRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each entry gets its own dispatch; a null referent, or a null Method for an
                    // ordinary listener, passes through getNotifyRunnable without any call.
                    for (WeakReference<PresenceLoginListener> weakRef : mLoginListenerWeakRefs) {
                        PresenceLoginListener loginListener = weakRef.get();
                        getNotifyRunnable(loginListener, method, arguments).run();
                    }
                    Log.d(TAG, mLoginListenerWeakRefs.size() + " login listeners notified about " + method + " event.");
                } catch (IndexOutOfBoundsException | ClassCastException e) {
                    Log.e(TAG, "Unable to notify login listeners about " + method + " event. Method arguments are invalid or absent.");
                }
            }
        };

        // Posting defers delivery even when called on the main thread, and events posted one after
        // another are delivered in that order.
        new Handler(Looper.getMainLooper()).post(notifyAllListenersRunnable);

    }

    /**
     * Built per listener and run at once inside the loop. The varargs must match the Method:
     * LOGIN_SUCCESSFUL reads a BackendName at index 0 and a String at index 1, while CACHE_CLEARED
     * and LOGOUT_ALL_SUCCESSFUL read none.
     */
    private Runnable getNotifyRunnable(@Nullable final PresenceLoginListener listener, @Nullable final PresenceLoginListener.Method method, final Object... arguments) {
        return new Runnable() {
            @Override
            public void run() {
                // A null Method means all logins completed and reaches only
                // PresenceInternalLoginListener instances; ordinary listeners get nothing for it.
                if (listener instanceof PresenceInternalLoginListener && method == null) {
                    ((PresenceInternalLoginListener) listener).onLoginAllCompleted();
                } else {
                    if (listener != null && method != null) {
                        switch (method) {
                            case LOGIN_SUCCESSFUL:
                                listener.onLoginSuccessful((TMLoginApi.BackendName) arguments[0], (String) arguments[1]);
                                break;
                            case LOGIN_FAILED:
                                listener.onLoginFailed((TMLoginApi.BackendName) arguments[0], (String) arguments[1]);
                                break;
                            case LOGIN_CANCELLED:
                                listener.onLoginCancelled((TMLoginApi.BackendName) arguments[0]);
                                break;
                            case LOGIN_METHOD_USED:
                                listener.onLoginMethodUsed((TMLoginApi.BackendName) arguments[0], (TMLoginApi.LoginMethod) arguments[1]);
                                break;
                            case FORGOT_PASSWORD_CLICKED:
                                listener.onLoginForgotPasswordClicked((TMLoginApi.BackendName) arguments[0]);
                                break;
                            case CACHE_CLEARED:
                                listener.onCacheCleared();
                                break;
                            case MEMBER_UPDATED:
                                listener.onMemberUpdated((TMLoginApi.BackendName) arguments[0], (UserInfoManager.MemberInfo) arguments[1]);
                                break;
                            case LOGOUT_SUCCESSFUL:
                                listener.onLogoutSuccessful((TMLoginApi.BackendName) arguments[0]);
                                break;
                            case LOGOUT_ALL_SUCCESSFUL:
                                listener.onLogoutAllSuccessful();
                                break;
                            case TOKEN_REFRESHED:
                                listener.onTokenRefreshed((TMLoginApi.BackendName) arguments[0], (String) arguments[1]);
                                break;
                            case REFRESH_TOKEN_FAILED:
                                listener.onRefreshTokenFailed((TMLoginApi.BackendName) arguments[0]);
                                break;
                            case LOGIN_WINDOW_DID_DISPLAY:
                                listener.onLoginWindowDidDisplay((TMLoginApi.BackendName) arguments[0]);
                                break;
                            case LOGOUT_FAILED:
                                listener.onLogoutFailed((TMLoginApi.BackendName) arguments[0], (String) arguments[1]);
                                break;
                        }
                    }
                }
            }
        };
    }

    /**
     * The state is set to success before any event is posted, so a listener reacting to
     * LOGIN_SUCCESSFUL reads the new state. Events go out only while TmxLoginCounter reports a
     * login pending, with MEMBER_UPDATED first so listeners receive the member before the success
     * event. The completion check and the callback run either way.
     */
    void notifyGetUserInfoSuccessful(Context context, final TMLoginApi.BackendName backendName,
                                     final UserInfoManager.MemberInfo memberInfo, @NonNull Consumer<Boolean> callback) {
        Log.d(TAG, "notifyGetUserInfoSuccessful() called with: backendName = [" + backendName + "], memberInfo = [" + memberInfo + "]");
        FederatedLoginAPI.getInstance(context).setState(backendName, FederatedLoginAPI.OneLoginData.STATE_SUCCESS, memberInfo);

        if (TmxLoginCounter.getInstance().isLoginIsPending()) {
            // The token is read here, on the calling thread, and carried in the event instead of
            // being fetched by each listener.
            String accessToken = TokenManager.getInstance(context).getAccessToken(backendName);
            notifyLoginListeners(PresenceLoginListener.Method.MEMBER_UPDATED, backendName, memberInfo);
            notifyLoginListeners(PresenceLoginListener.Method.LOGIN_SUCCESSFUL, backendName, accessToken);
        }
        notifyCompleteIfNoUserInfoPending(context);
        callback.accept(true);
    }

    /**
     * When no login is pending, this method only logs.
     */
    void notifyLoginFailed(Context context, TMLoginApi.BackendName backendName, NetworkResponse networkResponse) {
        Log.e(TAG, "loginAPI notified.Login failed for :" + backendName);
        if (TmxLoginCounter.getInstance().isLoginIsPending()) {
            notifyLoginListeners(PresenceLoginListener.Method.MEMBER_UPDATED, backendName, null);
            notifyLoginListeners(PresenceLoginListener.Method.LOGIN_FAILED, backendName, networkResponse.toString());
            TMLoginApi.getInstance(context).logOut(backendName);
            FederatedLoginAPI.getInstance(context).setState(backendName, FederatedLoginAPI.OneLoginData.STATE_FAILED_USERINFO, null);
            // Only a login in progress completes here: a failed refresh outside one would report
            // every login complete, reload, and refresh again without end.
            notifyCompleteIfNoUserInfoPending(context);
        }
    }

    /**
     * Unlike notifyLoginFailed, this runs whether or not a login is pending. It posts
     * MEMBER_UPDATED with a null member and LOGIN_FAILED with the reason, logs the backend out,
     * marks its state as a user-info failure, then reports false to the callback.
     */
    void notifyGetUserInfoFailed(Context context, final TMLoginApi.BackendName backendName, final String reason, Consumer<Boolean> callback) {
        Log.e(TAG, "loginAPI notified.GetUserInfo failed for :" + backendName);
        notifyLoginListeners(PresenceLoginListener.Method.MEMBER_UPDATED, backendName, null);
        notifyLoginListeners(PresenceLoginListener.Method.LOGIN_FAILED, backendName, reason);
        TMLoginApi.getInstance(context).logOut(backendName);
        FederatedLoginAPI.getInstance(context).setState(backendName, FederatedLoginAPI.OneLoginData.STATE_FAILED_USERINFO, null);
        notifyCompleteIfNoUserInfoPending(context);
        callback.accept(false);
    }

    /**
     * Does nothing while TmxLoginCounter still has accounts to process. Once none remain, outside
     * entrance mode only internal listeners are told, through a null Method. In entrance mode the
     * same happens if dual-login identity or either modern-accounts flag is set; with all three
     * off, FederatedLoginAPI.loginCompleted is called instead.
     */
    void notifyCompleteIfNoUserInfoPending(Context context) {
        Log.d(TAG, "notifyCompleteIfNoUserInfoPending() called");
        if (!TmxLoginCounter.getInstance().hasMoreAccounts()) {
            if (TMLoginApi.getInstance(context).isEntrance()) {
                if (ConfigManager.getInstance(context).mDualLoginIdentityEnabled || ConfigManager.getInstance(context).mHostLoginModernAccountsEnabled
                        || ConfigManager.getInstance(context).mArchticsLoginModernAccountsEnabled) {

                    notifyLoginListeners(null);

                } else {
                    FederatedLoginAPI.getInstance(context).loginCompleted();
                }
            } else {
                Log.d(TAG, "no multiLogin, notify Internal Login listeners");
                notifyLoginListeners(null);
            }
        }
    }

}
