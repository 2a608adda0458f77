/*
 * A compound view with left and right chevron buttons around an "x of y" label, kept in step with
 * a ViewPager in both directions. A chevron click moves the tracked position and sets the pager's
 * current item. The pager's page-selected listener writes each new page back into the position,
 * the label and the button states. setViewPager must be called before any click, since it attaches
 * the listener, reads the page count and wires the buttons.
 */
package com.dranotix.presencesdk.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranotix.presencesdk.R;

public class TmxPageNavigationView extends ConstraintLayout implements View.OnClickListener {
    private ImageButton leftChevronButton;
    private ImageButton rightChevronButton;
    private TextView xOfYTextView;
    /**
     * Current page index, written by chevron clicks, by pageChanged and by the pager's
     * page-selected callback.
     */
    private int mPosition;
    private ViewPager viewPager;
    private int totalPages;

    public TmxPageNavigationView(@NonNull Context context) {
        this(context, null);
    }

    public TmxPageNavigationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TmxPageNavigationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.presence_sdk_page_navigation, this, true);
        leftChevronButton = findViewById(R.id.left_chevron_btn);
        rightChevronButton = findViewById(R.id.right_chevron_btn);
        xOfYTextView = findViewById(R.id.xOfyText);

    }

    /**
     * No bounds check is needed here, because enableButtons removes the listener from a chevron
     * that would move before the first page or past the last one.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.left_chevron_btn) {
            mPosition--;
        } else if (v.getId() == R.id.right_chevron_btn) {
            mPosition++;
        }
        pageChanged(mPosition);
    }

    private final ViewPager.SimpleOnPageChangeListener simpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            mPosition = position;
            updateText(position);
            enableButtons(position);
        }
    };

    /**
     * Only the right chevron gets its listener directly; enableButtons wires the left one once the
     * position is above 0. The label is also set here directly rather than waiting for a page
     * callback.
     */
    public void setViewPager(@NonNull ViewPager viewPager, int position) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(simpleOnPageChangeListener);
        rightChevronButton.setOnClickListener(this);
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            totalPages = adapter.getCount();
        }
        updateText(position);
        pageChanged(position);
    }

    private void pageChanged(int currentPosition) {
        mPosition = currentPosition;
        viewPager.setCurrentItem(currentPosition);
        enableButtons(currentPosition);
    }

    private void updateText(int currentPosition) {
        // The label uses a one-based page number, so position 0 of 3 pages is formatted with 1 and
        // 3; the text is also announced to accessibility services.
        String xOfYText = getResources().getString(
                R.string.presence_sdk_ticket_number, currentPosition + 1, totalPages);
        xOfYTextView.setText(xOfYText);
        xOfYTextView.announceForAccessibility(xOfYText);
    }

    private void enableButtons(int currentPosition) {
        if (currentPosition <= 0) { // first page: disable the left button
            leftChevronButton.setEnabled(false);
            leftChevronButton.setOnClickListener(null);
        } else {
            leftChevronButton.setEnabled(true);
            leftChevronButton.setOnClickListener(this);
        }
        // Example with 3 pages: position 2 equals totalPages - 1, so the right chevron is disabled
        // and loses its listener; position 1 enables both chevrons.
        if (currentPosition == totalPages - 1) {
            rightChevronButton.setEnabled(false);
            rightChevronButton.setOnClickListener(null);
        } else {
            rightChevronButton.setEnabled(true);
            rightChevronButton.setOnClickListener(this);
        }
    }
}
