/*
 * A ListView whose measured height can be capped by setMaxHeight, so it grows with its content up
 * to that limit and scrolls beyond it.
 */
package com.dranotix.presencesdk.customui;

import android.content.Context;
import android.os.Build;
import androidx.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ListView;

public class LimitedListView extends ListView
{
    public LimitedListView(Context context)
    {
        super(context);
    }

    public LimitedListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LimitedListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LimitedListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Cap in pixels; the default 0, or any negative value, leaves measuring unchanged.
     */
    private int maxHeight;

    /**
     * No layout is requested here, so a new cap applies at the next measure pass.
     */
    public void setMaxHeight(int h)
    {
        maxHeight = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (maxHeight > 0)
        {
            int hSize = MeasureSpec.getSize(heightMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);

            // With a cap of 300: AT_MOST 500 becomes AT_MOST 300, UNSPECIFIED becomes AT_MOST 300,
            // and EXACTLY 500 becomes EXACTLY 300. A parent limit smaller than the cap is kept.
            switch (hMode)
            {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
