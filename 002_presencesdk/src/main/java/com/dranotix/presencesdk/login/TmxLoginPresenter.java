/*
 * Drives the login screen. Once a view is attached, it takes the TMLoginApi and ConfigManager
 * singletons from the application context. If the backend is not logged in, it loads the
 * configured OAuth authorize URL into the view, or backs out when there is no configuration. An
 * optional countdown, switched on by a positive intent extra, ticks once per second on a Handler
 * and shows m:ss in the view. At zero it notifies the weakly held TMLoginApi listener on a new
 * thread. onTakeView must run before refreshView, getLoginModel or onLoginCancelled, because they
 * use mView and mLogin.
 */
package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.os.Handler;

class TmxLoginPresenter{

    TmxLoginView mView;
    TMLoginApi mLogin;
    TMLoginApi.BackendName mBackendName;
    TmxCountDownTimer mTimer;
    private ConfigManager mConfigManager;
    final static int mFrequency = 1;
    private static final String TAG = TmxLoginPresenter.class.getSimpleName();

    TmxLoginPresenter(TMLoginApi.BackendName backendName) {
        mBackendName = backendName;
    }

    void onTakeView(TmxLoginView view) {
        mView = view;

        if (mLogin == null) {
            mLogin = TMLoginApi.getInstance(mView.getApplicationContext());
        }

        if (mConfigManager == null) {
            mConfigManager = ConfigManager.getInstance(mView.getApplicationContext());
        }


        refreshView();
    }

    void refreshView() {

        if (mView != null && !mLogin.isLoggedIn(mBackendName)) {

            // The extra only switches the timer on. Its duration comes from
            // mLogin.mCountDownValueInSeconds, not from this value.
            int countdownValue = mView.getIntent().getIntExtra("CountDown_Timer_Num_Of_Sec_Key", 0);

            if (countdownValue > 0) {
                mView.setShowCountDownTimer(true);
                runCountDown();
            }

            TMLoginConfiguration configuration = mConfigManager.getCurrentLoginConfiguration(mBackendName);

            if(null != configuration){
                String finalUrl = configuration.getCompleteOAuthAuthorizeUrl(mBackendName);
                mView.showLogInPage(finalUrl);
            }else {
                // No login configuration available, so leave the login page.
                mView.onBackPressed();
            }
        }
    }

    TmxLoginModel getLoginModel() {
        // The view serves as the Context, and each call builds a fresh model tied to this
        // presenter.
        return new TmxLoginModel(mView, mBackendName, this);
    }

    void runCountDown() {
        // Cancelling the old timer first keeps two tick chains from running at once.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Seconds become milliseconds with a one-second tick. For example, 90 s gives 90000 ms:
        // the first update shows 1:30 after one second, and 0:00 appears on the 91st tick.
        mTimer = new TmxCountDownTimer(mLogin.mCountDownValueInSeconds * 1000, 1000);
        mTimer.start();

    }

    void onLoginCancelled() {
        // Uses the view's application context, so a view must have been attached.
        TMLoginApi.getInstance(mView.getApplicationContext()).notifyLoginCancelled(mBackendName);
    }

    private class TmxCountDownTimer {

        private long millisInFuture;
        private long countDownInterval;
        private Handler mHandler;


        public TmxCountDownTimer(long pMillisInFuture, long pCountDownInterval) {
            millisInFuture = pMillisInFuture;
            countDownInterval = pCountDownInterval;
            // The Handler binds to the looper of the thread that constructs it, so ticks run on
            // that thread, which must have a looper.
            mHandler = new Handler();
        }

        void cancel() {
            // Passing null removes every callback and message on this timer's own handler,
            // including a pending tick.
            mHandler.removeCallbacksAndMessages(null);
        }

        @SuppressLint("defaultLocale")
        String formatCurrentTimerValue(long numOfSeconds) {
            // For example, 125 s gives 2 minutes and 5 seconds, formatted as "2:05".
            long minutes = numOfSeconds / 60;
            long seconds = numOfSeconds % 60;

            return String.format("%d:%02d", minutes, seconds);
        }

        public void start() {
            Runnable counter = new Runnable() {
                @Override
                public void run() {

                    // Reached once the count runs out. Nothing is reposted, so the timer stops
                    // here.
                    if (millisInFuture <= 0) {

                        if (mView != null) {
                            mView.updateCountDownTimerValue(formatCurrentTimerValue(0));
                        }

                        // Fire event back to callee.
                        if (mLogin != null
                                && mLogin.mCountDownListenerWeakRef != null) {
                            final TmxCountDownTimerListener countDownListener = mLogin.mCountDownListenerWeakRef.get();

                            if (countDownListener != null) {
                                // The listener runs on a new thread, not the handler's thread, so
                                // it must not touch views directly.
                                Thread timeOutEmitter = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        countDownListener.onTimeOut();
                                    }
                                });
                                timeOutEmitter.start();
                            }
                        }

                    } else {
                        long sec = millisInFuture / 1000;

                        // If the view is gone, the tick stops without reposting, and the timeout
                        // is then never fired.
                        if (mView != null) {
                            mView.updateCountDownTimerValue(formatCurrentTimerValue(sec));
                            millisInFuture -= countDownInterval;
                            mHandler.postDelayed(this, countDownInterval);
                        }
                    }
                }
            };

            // The first tick comes one interval after start, not at once.
            mHandler.postDelayed(counter, countDownInterval);
        }
    }
}
