/*
 * Base activity that wraps each context with LocaleHelper before attaching it. In onCreate it
 * styles the subclass's toolbar with the header and theme text colors, installs it as the action
 * bar, gives it a cancel icon chosen by theme and colors the status bar. When getToolbar returns
 * null, all of this styling is skipped, the status bar included.
 */
package com.dranotix.presencesdk.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

public abstract class TmxBaseActivity extends AppCompatActivity {

    static {
        // Runs once when the class loads and turns on compat vector drawable loading for the whole
        // process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Must happen before super.attachBaseContext so the activity's resources resolve with the
        // wrapped context.
        newBase = LocaleHelper.getLocalizedContextIfAvailable(newBase);

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = getToolbar();

        if (toolbar == null) {
            return;
        }
        int textThemeColor = PresenceSdkThemeUtil.getTheme(this).getColor();
        int toolbarColor = PresenceSdkBrandingColor.getHeaderColor(this);

        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(textThemeColor);

        setSupportActionBar(toolbar);

        // DARK theme uses the black cancel icon; every other theme uses white.
        int cancelResId = PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK ?
                R.drawable.presence_sdk_ic_cancel_black : R.drawable.presence_sdk_ic_cancel_white;

        Drawable navigationDrawable = ContextCompat.getDrawable(this, cancelResId);

        toolbar.setNavigationIcon(navigationDrawable);

        CommonUtils.changeStatusBarColor(getWindow(), this);
    }

    /**
     * Called from onCreate right after super.onCreate, before any subclass code that follows its
     * own super call; returning null skips styling.
     */
    protected abstract Toolbar getToolbar();

}
