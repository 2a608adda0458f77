/*
 * Stand-in for an outside page-indicator library (com.rd), which the build can't fetch.
 * Own code written from the callers: a small View that draws one dot per page and fills the
 * selected one, following a ViewPager it is given.
 */
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws one dot per page of a ViewPager and fills the selected dot. It follows the pager's page
 * changes and, when the dynamic count is on, its adapter's changes.
 */
public class PageIndicatorView extends View {
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int count;
    private int selection;
    private boolean dynamicCount;
    private PagerAdapter observedAdapter;
    private ViewPager pager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setSelection(position);
        }
    };

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (observedAdapter != null) {
                setCount(observedAdapter.getCount());
            }
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * Radius, spacing and colors are fixed here, and the attribute set goes only to View, unlike
     * the com.rd library, which reads its own piv_ XML attributes such as radius, padding and the
     * selected and unselected colors.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 8 * density;
        selectedPaint.setColor(Color.DKGRAY);
        unselectedPaint.setColor(Color.LTGRAY);
    }

    /** Takes the pager's page count, follows its page changes, and with a dynamic count its adapter's changes. */
    public void setViewPager(ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            setCount(adapter.getCount());
            if (dynamicCount && adapter != observedAdapter) {
                if (observedAdapter != null) {
                    observedAdapter.unregisterDataSetObserver(adapterObserver);
                }
                observedAdapter = adapter;
                adapter.registerDataSetObserver(adapterObserver);
            }
        }
        setSelection(pager.getCurrentItem());
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
    }

    /** Whether the count follows the pager adapter's changes (set before setViewPager). */
    public void setDynamicCount(boolean dynamicCount) {
        this.dynamicCount = dynamicCount;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        selection = Math.min(selection, Math.max(0, this.count - 1));
        requestLayout();
        invalidate();
    }

    public void setSelection(int position) {
        selection = Math.max(0, Math.min(position, count - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dots = count == 0 ? 0 : Math.round(count * 2 * radius + (count - 1) * spacing);
        int width = getPaddingLeft() + dots + getPaddingRight();
        int height = getPaddingTop() + Math.round(2 * radius) + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dots = count * 2 * radius + (count - 1) * spacing;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dots) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == selection ? selectedPaint : unselectedPaint);
            x += 2 * radius + spacing;
        }
    }
}
