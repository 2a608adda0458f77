/*
 * Countdown display with day, hour, minute and second sections. An Android CountDownTimer drives
 * it; the timer starts when the view is attached to a window and is cancelled when the view is
 * detached. The duration comes from the constructor, the XML attributes or setCountDownDuration,
 * and is read only at attach time. Each tick splits the remaining milliseconds into the four
 * sections, and at the end the optional listener is told the countdown expired.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.R;

import java.util.concurrent.TimeUnit;

public class CountdownTimerView extends LinearLayout {
    private static final long REFRESH_INTERVAL_MILLIS =
            TimeUnit.SECONDS.toMillis(1);
    private static final int MILLIS_IN_SEC = 1000;
    private static final int SECS_IN_MIN = 60;
    private static final int MINS_IN_HOUR = 60;
    private static final int HOURS_IN_DAY = 24;

    private CountdownTimerSectionView mDays;
    private CountdownTimerSectionView mHours;
    private CountdownTimerSectionView mMinutes;
    private CountdownTimerSectionView mSeconds;
    private long mCountDownDuration;
    private CountDownTimer mCountDownTimer;

    @Nullable
    private CountDownExpiredListener mCountDownExpiredListener;

    public CountdownTimerView(Context context, String timerTitle, long countDownDuration) {
        super(context);
        init(timerTitle, countDownDuration);
    }

    public CountdownTimerView (Context context, AttributeSet attrs) {
        super(context, attrs);

        // The duration attribute is read as an int with default 0, so a layout without it gets no
        // timer unless setCountDownDuration is called before attach. Recycling in finally releases
        // the TypedArray even if reading fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PresenceSdkCountdownTimerView, 0, 0);
        String timerTitle;
        long countDownDuration;
        try {
            timerTitle = typedArray.getString(R.styleable.PresenceSdkCountdownTimerView_timerTitle);
            countDownDuration = typedArray.getInt(R.styleable.PresenceSdkCountdownTimerView_countDownDuration, 0);
        }finally {
            typedArray.recycle();
        }

        init(timerTitle, countDownDuration);
    }

    private void init(String timerTitle, long countDownDuration) {
        View root = inflate(this.getContext(), R.layout.presence_sdk_view_countdown_timer, this);
        TextView mTimerTitle = root.findViewById(R.id.presence_sdk_timer_title);
        mDays = root.findViewById(R.id.presence_sdk_timer_section_days);
        mHours = root.findViewById(R.id.presence_sdk_timer_section_hours);
        mMinutes = root.findViewById(R.id.presence_sdk_timer_section_minutes);
        mSeconds = root.findViewById(R.id.presence_sdk_timer_section_seconds);

        mTimerTitle.setText(timerTitle);
        mCountDownDuration = countDownDuration;
    }

    /**
     * Takes effect only on the next attach; a timer that is already running keeps its original
     * duration.
     */
    public void setCountDownDuration(long duration) {
        mCountDownDuration = duration;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A duration of 0 or less starts no timer. The stored duration is never reduced, so
        // detaching and reattaching restarts the countdown from the full duration.
        if (mCountDownDuration > 0) {
            mCountDownTimer = new CountDownTimer(mCountDownDuration, REFRESH_INTERVAL_MILLIS) {
                @Override
                public void onTick(final long millisUntilFinished) {
                    // Example: 90061000 ms gives 90061 s, 1501 min, 25 h and 1 day, shown as 1
                    // day, 25 % 24 = 1 h, 1501 % 60 = 1 min and 90061 % 60 = 1 s.
                    long millis = millisUntilFinished;
                    final long seconds = millis / MILLIS_IN_SEC;
                    final long minutes = seconds / SECS_IN_MIN;
                    final long hours = minutes / MINS_IN_HOUR;
                    final long days = hours / HOURS_IN_DAY;
                    mDays.setValue(days);
                    mHours.setValue(hours % HOURS_IN_DAY);
                    mMinutes.setValue(minutes % MINS_IN_HOUR);
                    mSeconds.setValue(seconds % SECS_IN_MIN);
                }

                @Override
                public void onFinish() {
                    if (mCountDownExpiredListener != null) {
                        mCountDownExpiredListener.onCountDownExpired();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling stops ticks from updating sections of a detached view and keeps onFinish from
        // firing for it.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    public void setCountDownExpiredListener(final CountDownExpiredListener countDownExpiredListener) {
        mCountDownExpiredListener = countDownExpiredListener;
    }

    interface CountDownExpiredListener {
        void onCountDownExpired();
    }
}
