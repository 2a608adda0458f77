/*
 * Drives the login screen. When a view is attached and the backend is not yet logged in, it loads
 * the backend's OAuth authorize URL into the view, or closes the screen if no configuration
 * exists, and starts an optional countdown shown on the view. The login singleton and config
 * manager are fetched once, on the first onTakeView, and refreshView does nothing while no view is
 * attached.
 */
package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.format.DateUtils;

import com.dranotix.presencesdk.login.config.TMLoginConfiguration;

class TmxLoginPresenter {

    TmxLoginView mView;
    TMLoginApi mLogin;
    TMLoginApi.BackendName mBackendName;
    TmxCountDownTimer mTimer;
    static final int mFrequency = 1;
    private static final String TAG = TmxLoginPresenter.class.getSimpleName();
    private ConfigManager mConfigManager;

    TmxLoginPresenter(TMLoginApi.BackendName backendName) {
        this.mBackendName = backendName;
    }

    void onTakeView(TmxLoginView view) {
        this.mView = view;
        if (null == mLogin) {
            mLogin = TMLoginApi.getInstance(mView.getApplicationContext());
        }

        if (null == mConfigManager) {
            mConfigManager = ConfigManager.getInstance(mView.getApplicationContext());
        }

        refreshView();
    }

    void refreshView() {
        if (null != mView && !mLogin.isLoggedIn(mBackendName)) {
            // A zero, absent or negative extra means no countdown; runCountDown reads the same
            // extra again.
            int countDownTimerValue = mView.getIntent().getIntExtra("CountDown_Timer_Num_Of_Sec_Key", 0);
            if (countDownTimerValue > 0) {
                mView.setShowCountDownTimer(true);
                runCountDown();
            }

            TMLoginConfiguration config = mConfigManager.getLoginConfiguration(mBackendName);
            if (config != null) {
                String url = config.getCompleteOAuthAuthorizeUrl(mBackendName);

                mView.showLogInPage(url);
            } else {
                // With no configuration, the screen is closed through the view's back action
                // instead of loading a page.
                mView.onBackPressed();
            }
        }
    }

    TmxLoginModel getLoginModel() {
        return new TmxLoginModel(mView, mBackendName, this);
    }

    void runCountDown() {
        // Starts from the configured number of seconds and ticks once every 1000 ms.
        int countDownTimerValue = mView.getIntent().getIntExtra("CountDown_Timer_Num_Of_Sec_Key", 0);
        // Example: an extra of 90 gives 90000 ms. The first tick, one second after start, shows
        // "1:30", and each later tick shows one second less down to "0:01", then "0:00", and the
        // timer stops.
        mTimer = new TmxCountDownTimer(countDownTimerValue * DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS);
        mTimer.start();
    }

    void onLoginCancelled() {
        TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, this.mBackendName);
    }

    private class TmxCountDownTimer {
        private long millisInFuture;
        private long countDownInterval;
        private Handler mHandler;

        public TmxCountDownTimer(long pMillisInFuture, long pCountDownInterval) {
            this.millisInFuture = pMillisInFuture;
            this.countDownInterval = pCountDownInterval;
            // The no-argument Handler binds to the looper of the thread that constructs the timer,
            // so ticks run on that thread.
            mHandler = new Handler();
        }

        @SuppressLint("defaultLocale")
        String formatCurrentTimerValue(long numOfSeconds) {
            long minutes = numOfSeconds / 60;
            long seconds = numOfSeconds % 60;
            // Seconds are split into minutes and two-digit seconds, e.g. 75 gives "1:15".
            return String.format("%d:%02d", minutes, seconds);
        }

        public void start() {
            Runnable counter = new Runnable() {
                public void run() {
                    if (millisInFuture <= 0) {
                        if (null != mView) {
                            mView.updateCountDownTimerValue(formatCurrentTimerValue(0));
                        }
                    } else {
                        long sec = millisInFuture / DateUtils.SECOND_IN_MILLIS;

                        //update the timer value
                        if (null != mView) {
                            mView.updateCountDownTimerValue(formatCurrentTimerValue(sec));

                            // The countdown is decremented and rescheduled only while a view is
                            // attached; if mView is null at a tick, no further tick is posted.
                            millisInFuture -= countDownInterval;
                            mHandler.postDelayed(this, countDownInterval);
                        }
                    }
                }
            };

            mHandler.postDelayed(counter, countDownInterval);
        }
    }
}
