/*
 * Hosts a full-screen, swipeable pager of ticket barcode pages for one event, driven by the pager
 * presenter. onCreate reads the ticket list and a full-list index from the intent, builds the
 * model and presenter, and attaches the adapter. It then starts the presenter, which sets the
 * first page, title, image and indicator. The adapter and back handling both call into the
 * presenter, and closing returns the current ticket's full-list position as the result. A one-time
 * walkthrough opens the first time a rotating-barcode ticket is viewed.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rd.PageIndicatorView;
import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.SimpleWebView;

import java.util.List;

public final class TmxTicketBarcodePagerView extends AppCompatActivity implements TmxTicketBarcodePagerContract.View {
    private ConstraintLayout mClRoot;
    private ViewPager mVpEventTicketBarcodes;
    private PageIndicatorView mCpiBarcodes;
    private Toolbar toolbar;
    private AppCompatImageView mIvEventImage;
    private TmxTicketBarcodePagerContract.Presenter mPresenter;

    /**
     * The toolbar close button behaves like the system back key and ends with the same result.
     */
    private final View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.onBackPressed(mVpEventTicketBarcodes.getCurrentItem());
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presence_sdk_activity_event_tickets_barcodes);

        mClRoot = findViewById(R.id.presence_sdk_cl_event_tickets_barcode);
        mIvEventImage = findViewById(R.id.presence_sdk_iv_event_image_barcode);
        mVpEventTicketBarcodes = findViewById(R.id.presence_sdk_vp_event_tickets_barcode);
        mCpiBarcodes = findViewById(R.id.presence_sdk_cpi_event_tickets_barcode);
        toolbar = findViewById(R.id.presence_sdk_tb_event_tickets_barcode);
        toolbar.setNavigationOnClickListener(navigationListener);
        applyWindowInsetsToViews();

        // Forces the window to full screen brightness while this activity is in front.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);

        Drawable navigationDrawable;
        // The dark theme gets the black cancel icon; every other theme gets the white one.
        if (PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK) {
            navigationDrawable = ContextCompat.getDrawable(this, R.drawable.presence_sdk_ic_cancel_black);
        } else {
            navigationDrawable = ContextCompat.getDrawable(this, R.drawable.presence_sdk_ic_cancel_white);
        }
        toolbar.setNavigationIcon(navigationDrawable);

        // The intent must carry both extras: the full serialized ticket list, and an index into
        // that full list rather than into the filtered pages.
        final Bundle args = getIntent().getExtras();
        final List<EventTicket> events = (List<EventTicket>) args.getSerializable("event_tickets");
        final int allTicketsIndex = args.getInt("ticket_infos");

        TmxTicketBarcodePagerModel model = new TmxTicketBarcodePagerModel(events, allTicketsIndex);
        mPresenter = new TmxTicketBarcodePagerPresenter(this, model);

        // The adapter is attached before start, so the pages exist when start moves the pager to
        // the start page.
        BarcodeTicketPager mAdapter = new BarcodeTicketPager(getSupportFragmentManager());
        mVpEventTicketBarcodes.setAdapter(mAdapter);
        mCpiBarcodes.setViewPager(mVpEventTicketBarcodes);

        mPresenter.start();


        // The walkthrough flag is saved before launching, so the walkthrough opens only once. The
        // check uses the full-list index, which matches the presenter's lookup.
        SharedPreferences sharedPreferences = getSharedPreferences("presence_sdk_event_tickets_prefs",MODE_PRIVATE);
        boolean isFTUEbarcode20visited = sharedPreferences.getBoolean("barcode_pdf417_visited", false);

        if (mPresenter.isRotatingBarcode(allTicketsIndex) && !isFTUEbarcode20visited) {
            sharedPreferences.edit().putBoolean("barcode_pdf417_visited", true).apply();
            Intent intent = new Intent(this, FtueRotatingBarcodeView.class);
            startActivity(intent);
        }
    }

    /**
     * Runs only from Lollipop up. It lays the root out behind the status and navigation bars, then
     * pushes the toolbar and page content in by the system inset sizes.
     */
    private void applyWindowInsetsToViews() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        mClRoot.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ViewCompat.setOnApplyWindowInsetsListener(mClRoot, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                ViewGroup.MarginLayoutParams lpToolbar = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                // Insets are added to the existing margins, so handling them a second time would
                // shift the toolbar again.
                lpToolbar.topMargin += insets.getSystemWindowInsetTop();
                lpToolbar.leftMargin += insets.getSystemWindowInsetLeft();
                lpToolbar.rightMargin += insets.getSystemWindowInsetRight();
                toolbar.setLayoutParams(lpToolbar);

                // Root padding is the indicator's own padding plus the side and bottom insets. Top
                // padding stays 0 because the toolbar margin already covers the status bar.
                mClRoot.setPadding(
                        mCpiBarcodes.getPaddingLeft() + insets.getSystemWindowInsetLeft(),
                        0,
                        mCpiBarcodes.getPaddingRight() + insets.getSystemWindowInsetRight(),
                        mCpiBarcodes.getPaddingBottom() + insets.getSystemWindowInsetBottom());

                // Remove the listener so we only handle the insets once.
                ViewCompat.setOnApplyWindowInsetsListener(mClRoot, null);
                return insets.consumeSystemWindowInsets();
            }
        });
    }

    @Override
    public void displayBackgroundImage(String imageUrl) {
        // An empty URL leaves the image view as it is; a failed load shows the placeholder.
        if(!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(this).
                    load(imageUrl).
                    error(R.drawable.presence_sdk_placeholder_event_image).
                    into(mIvEventImage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so coming back from the walkthrough or another screen counts
        // again.
        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.MYTICKETBARCODESCREENSHOWED");
        PresenceEventAnalytics.sendAnalyticEvent(this, intent);
    }

    @Override
    public void onBackPressed() {
        // Routed through the presenter so the result carries a full-list position rather than the
        // pager index.
        mPresenter.onBackPressed(mVpEventTicketBarcodes.getCurrentItem());
    }

    @Override
    public void handleBackPressed(int currentPosition) {
        Intent data = new Intent();
        // Uses the same key the caller passed in, so the caller gets back the full-list index of
        // the ticket last shown.
        data.putExtra("ticket_infos", currentPosition);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void displayEventTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void displayBackgroundGradient(String startColor, String endColor) {
        // The gradient runs from the branding color to a copy with each channel scaled to 60
        // percent. The copy is picked per theme from the two helpers below.
        int brandingColorStart = PresenceSdkBrandingColor.getBrandingColor(this);
        int brandingColorEnd;
        PresenceSdkTheme theme = PresenceSdkThemeUtil.getTheme(this);
        if (theme.equals(PresenceSdkTheme.LIGHT)) {
            brandingColorEnd = lightenColor(brandingColorStart);
        } else {
            brandingColorEnd = darkerColor(brandingColorStart);
        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setGradientCenter(0.8f, 0.5f);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        int[] colors = {brandingColorStart, brandingColorEnd};
        gradientDrawable.setColors(colors);

        mClRoot.setBackground(gradientDrawable);
    }

    /**
     * Keeps alpha and multiplies red, green and blue by 0.6, dropping the fraction. Example:
     * 0xFF6496C8 gives red 100 to 60, green 150 to 90 and blue 200 to 120, so the result is
     * 0xFF3C5A78.
     */
    private int lightenColor(int color) {
        final float ratio = 0.6f;

        int alpha = (color >> 24) & 0xFF;
        int red = (int) (ratio * ((color >> 16) & 0xFF));
        int green = (int) (ratio * ((color >> 8) & 0xFF));
        int blue = (int) (ratio * (color & 0xFF));

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Applies the same 0.6 channel scaling with alpha kept; used for every theme other than light.
     */
    private int darkerColor(int color) {
        final float ratio = 0.6f;

        int alpha = (color >> 24) & 0xFF;
        int red = (int) (ratio * ((color >> 16) & 0xFF));
        int green = (int) (ratio * ((color >> 8) & 0xFF));
        int blue = (int) (ratio * (color & 0xFF));

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    @Override
    public void displayInitialPosition(int startPosition) {
        mVpEventTicketBarcodes.setCurrentItem(startPosition);
    }

    @Override
    public void displayPageIndicator(boolean display) {
        mCpiBarcodes.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /**
     * A state adapter, so pages off screen can be dropped and rebuilt from their bundle. Each page
     * gets the available ticket at that pager index plus the key from PresenceEntry.
     */
    @SuppressWarnings("WeakerAccess")
    class BarcodeTicketPager extends FragmentStatePagerAdapter {
        BarcodeTicketPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            final Bundle bundle = new Bundle();
            bundle.putSerializable("ticket_info_object_key", mPresenter.getAvailableTicket(i));
            bundle.putString("SECRET_KEY", PresenceEntry.shared.getSecretKey(TmxTicketBarcodePagerView.this));
            return TmxTicketBarcodeView.newInstance(bundle);
        }

        @Override
        public int getCount() {
            // The page count equals the filtered ticket count, so getItem is never asked for a
            // position past the end.
            return mPresenter.getAvailableTicketCount();
        }
    }

    /**
     * Static, so any caller with a context can open the barcode how-to page in the SDK web view
     * with a localized title.
     */
    static void startFTUEBarcodeURL(Context context) {
        Intent launchIntent = new Intent(context, SimpleWebView.class);
        launchIntent.putExtra("simple_webView_URL", ConfigManager.getBarcodeV2HowToURL());
        launchIntent.putExtra("simple_webView_TITLE", context.getResources().getString(R.string.presence_sdk_ftue_barcode_how_to_use));
        context.startActivity(launchIntent);
    }
}
