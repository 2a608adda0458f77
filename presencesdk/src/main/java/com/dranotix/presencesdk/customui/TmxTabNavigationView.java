/*
 * A TabLayout that builds tabs from plain strings as centred white text views. It switches the
 * selected tab's text to the semibold font and back to regular when the tab is deselected. It
 * registers itself as its own selection listener and forwards both selections and reselections to
 * an optional NavigationListener, so tapping the current tab also produces a callback.
 */
package com.dranotix.presencesdk.customui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.tabs.TabLayout;
import com.dranotix.presencesdk.R;

public final class TmxTabNavigationView extends TabLayout implements TabLayout.OnTabSelectedListener{

    NavigationListener tabNavigationListener;
    /**
     * Field initialisers run after the super constructor returns, so getContext is already
     * available when the fonts are loaded.
     */
    Typeface boldTypeFace = ResourcesCompat.getFont(getContext(), R.font.presence_sdk_averta_semibold);
    Typeface regularTypeFace =  ResourcesCompat.getFont(getContext(), R.font.presence_sdk_averta_regular);

    public TmxTabNavigationView(Context context) {
        this(context, null);
    }

    public TmxTabNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TmxTabNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // TabLayout selects the first tab added to an empty layout, so the first tab from
        // createTabs is made bold at once, and a listener set before that call is notified.
        addOnTabSelectedListener(this);
    }

    /*
    * Adds a tab with a custom text view for each title
    * */
    public void createTabs(String[] tabs) {
        // Each call appends to any existing tabs, so calling it twice with the same array
        // duplicates them.
        for (String tab : tabs) {
            final TextView textView = new TextView(getContext());
            textView.setTextColor(getResources().getColor(R.color.presence_sdk_white));
            textView.setTypeface(regularTypeFace);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            textView.setContentDescription(tab);
            textView.setText(tab);
            addTab(this.newTab().setCustomView(textView));
        }

    }

    /**
     * Interface to notify tab changed
     *
     */
    public interface NavigationListener {
        /**
         * Called with the selected or reselected tab
         * @param tab the tab
         */
        void onTabChanged(TabLayout.Tab tab);
    }

    public void setTabNavigationListener(NavigationListener tabNavigationListener) {
        this.tabNavigationListener = tabNavigationListener;
    }

    @Override
    public void onTabSelected(Tab tab) {
        // The instanceof check skips tabs added elsewhere without a TextView custom view.
        if(tab.getCustomView() instanceof TextView) {
            TextView textView = (TextView) tab.getCustomView();
            textView.setTypeface(boldTypeFace);
        }

        if (tabNavigationListener != null) {
            tabNavigationListener.onTabChanged(tab);
        }
    }

    @Override
    public void onTabUnselected(Tab tab) {
        if(tab.getCustomView() instanceof TextView) {
            TextView textView = (TextView) tab.getCustomView();
            textView.setTypeface(regularTypeFace);
        }
    }

    /**
     * The font is left unchanged on reselection because the tab is still selected.
     */
    @Override
    public void onTabReselected(Tab tab) {
        if (tabNavigationListener != null) {
            tabNavigationListener.onTabChanged(tab);
        }
    }
}
