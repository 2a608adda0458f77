/*
 * Shows a live countdown split into day, hour, minute and second sections, plus a title. The
 * duration comes from the code constructor, from XML attributes or from setCountDownDuration. A
 * CountDownTimer is created and started only when the view is attached to a window, and it is
 * cancelled on detach. On each tick the remaining milliseconds are split across the four section
 * views, and when the timer runs out the optional expiry listener is notified.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotix.presencesdk.R;

import java.util.concurrent.TimeUnit;

public class CountdownTimerView extends LinearLayout {
	/**
	 * One tick per second, so the seconds section changes on every tick.
	 */
	private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);
	private static final int MILLIS_IN_SEC = 1000;
	private static final int SECS_IN_MIN = 60;
	private static final int MINS_IN_HOUR = 60;
	private static final int HOURS_IN_DAY = 24;

	private CountdownTimerSectionView mDays;
	private CountdownTimerSectionView mHours;
	private CountdownTimerSectionView mMinutes;
	private CountdownTimerSectionView mSeconds;

	private CountDownTimer mCountDownTimer;
	/**
	 * Zero or below means no timer is started on attach. The XML constructor leaves it at zero
	 * when the countDownDuration attribute is absent.
	 */
	private long mCountDownDuration;

	@Nullable
	private CountdownTimerView.CountDownExpiredListener mCountDownExpiredListener;

	public CountdownTimerView(Context context, String timerTitle, long countDownDuration) {
		super(context);
		init(timerTitle, countDownDuration);
	}

	public CountdownTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.PresenceSdkCountdownTimerView, 0, 0);
		String timerTitle;
		long countDownDuration;
		try {
			timerTitle = ta.getString(R.styleable.PresenceSdkCountdownTimerView_timerTitle);
			countDownDuration = ta.getInt(R.styleable.PresenceSdkCountdownTimerView_countDownDuration, 0);
		} finally {
			ta.recycle();
		}
		init(timerTitle, countDownDuration);
	}

	private void init(String timerTitle, long countDownDuration) {
		View countdownTimerView = inflate(getContext(), R.layout.presence_sdk_view_countdown_timer, this);
		TextView mTimerTitle = countdownTimerView.findViewById(R.id.presence_sdk_timer_title);
		mDays = countdownTimerView.findViewById(R.id.presence_sdk_timer_section_days);
		mHours = countdownTimerView.findViewById(R.id.presence_sdk_timer_section_hours);
		mMinutes = countdownTimerView.findViewById(R.id.presence_sdk_timer_section_minutes);
		mSeconds = countdownTimerView.findViewById(R.id.presence_sdk_timer_section_seconds);
		mTimerTitle.setText(timerTitle);
		mCountDownDuration = countDownDuration;
	}

	public void setCountDownDuration(long duration) {
		mCountDownDuration = duration;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The duration is read only here. A later setCountDownDuration has no effect until the
		// view is detached and attached again, and each attach starts a new timer from the full
		// duration, not from what was left.
		if (mCountDownDuration > 0) {
			mCountDownTimer = new CountDownTimer(mCountDownDuration, REFRESH_INTERVAL_MILLIS) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Each unit is the whole count of the next smaller unit, and the modulo below
					// keeps only the remainder. For 90,061,000 ms this gives 90061 s, 1501 min, 25
					// h and 1 day, shown as 1 day, 1 h, 1 min and 1 s. Days are never wrapped.
					long secs = millisUntilFinished / MILLIS_IN_SEC;
					long mins = secs / SECS_IN_MIN;
					long hours = mins / MINS_IN_HOUR;
					long days = hours / HOURS_IN_DAY;
					mDays.setValue(days);
					mHours.setValue(hours % HOURS_IN_DAY);
					mMinutes.setValue(mins % MINS_IN_HOUR);
					mSeconds.setValue(secs % SECS_IN_MIN);
				}

				@Override
				public void onFinish() {
					// The listener is optional. With none set, the expiry passes with no callback.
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
		// Null when the duration was not positive at the first attach, because no timer was ever
		// created.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	public void setCountDownExpiredListener(CountDownExpiredListener countDownExpiredListener) {
		mCountDownExpiredListener = countDownExpiredListener;
	}

	interface CountDownExpiredListener {
		void onCountDownExpired();
	}
}
