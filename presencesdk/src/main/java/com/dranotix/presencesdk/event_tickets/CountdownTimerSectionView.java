/*
 * One labeled unit of a countdown: a zero-padded number with a localized unit name. It can be
 * built in code, or from XML where the value, minimum digit count and unit type come from styled
 * attributes with defaults of 0, 2 and the first type. init fixes the width and label once, and
 * only the number changes afterwards, through setValue.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotix.presencesdk.R;

public class CountdownTimerSectionView extends LinearLayout {

	private TextView mSectionValue;

	/**
	 * The minimum number of digits shown. It must be set before setValue runs, because the format
	 * string is built from it.
	 */
	private int mWidth;

	public CountdownTimerSectionView(Context context, long value, CountdownTimerSectionView.TimerSectionType type, int width) {
		super(context);
		init(value, type, width);
	}

	public CountdownTimerSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.PresenceSdkCountdownTimerSectionView, 0, 0);
		long value;
		int width;
		CountdownTimerSectionView.TimerSectionType type;
		try {
			value = ta.getInt(R.styleable.PresenceSdkCountdownTimerSectionView_value, 0);
			width = ta.getInt(R.styleable.PresenceSdkCountdownTimerSectionView_width, 2);
			// The integer attribute is an index into the enum's declared order, from 0 for DAY
			// through 4 for MILLIS. A value outside that range throws
			// ArrayIndexOutOfBoundsException.
			type = CountdownTimerSectionView.TimerSectionType
					.values()[ta.getInt(R.styleable.PresenceSdkCountdownTimerSectionView_type, 0)];
		} finally {
			ta.recycle();
		}
		init(value, type, width);
	}

	private void init(long value, CountdownTimerSectionView.TimerSectionType type, int width) {
		View countdownTimerSectionView =
				inflate(getContext(), R.layout.presence_sdk_view_countdown_timer_section, this);
		mSectionValue = countdownTimerSectionView.findViewById(R.id.presence_sdk_timer_section_value);
		TextView sectionName = countdownTimerSectionView.findViewById(R.id.presence_sdk_timer_section_name);
		mWidth = width;
		sectionName.setText(type.toLocalisedString(getContext()));
		setValue(value);
	}

	public void setValue(long value) {
		// Builds a format such as "%02d". With width 2, 5 shows as "05", while 123 stays "123"
		// because the width is only a minimum.
		mSectionValue.setText(String.format("%0" + mWidth + "d", value));
	}

	public enum TimerSectionType {
		DAY(R.string.presence_sdk_countdown_timer_section_view_type_day),
		HOUR(R.string.presence_sdk_countdown_timer_section_view_type_hour),
		MIN(R.string.presence_sdk_countdown_timer_section_view_type_min),
		SEC(R.string.presence_sdk_countdown_timer_section_view_type_sec),
		MILLIS(R.string.presence_sdk_countdown_timer_section_view_type_millis);

		private int mResourceId;

		TimerSectionType(int resourceId) {
			mResourceId = resourceId;
		}

		/**
		 * Resolves the label from resources on each call, so it follows the given context's
		 * locale.
		 */
		public String toLocalisedString(final Context context) {
			return context.getString(mResourceId);
		}
	}
}
