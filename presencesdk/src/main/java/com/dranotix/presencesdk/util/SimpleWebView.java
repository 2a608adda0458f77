/*
 * Shows one URL in a WebView under a themed toolbar. The caller passes the URL in PARAM_URL and
 * may pass a title in PARAM_TITLE; with no title, the toolbar shows the URL until the page reports
 * its own title. onCreate sets up the views and listeners and must run before loadPage, which
 * relies on the webView field that onCreate assigns. The toolbar arrow, the home menu item and
 * Back with no history all close the activity.
 */
package com.dranotix.presencesdk.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dranotix.presencesdk.R;

public final class SimpleWebView extends AppCompatActivity {
    private static final String TAG = "SimpleWebView";

    public static final String PARAM_URL = "simple_webView_URL";
    public static final String PARAM_TITLE = "simple_webView_TITLE";
    public static final String PARAM_TOKEN = "simple_webView_TOKEN";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.changeStatusBarColor(getWindow(), this);

        setContentView(R.layout.presence_sdk_view_tmx_login_view);
        webView = findViewById(R.id.presence_sdk_login_webview);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes Back only while the WebView has history; returning false otherwise lets
                // the activity handle Back and close.
                if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
                    WebBackForwardList wbList = webView.copyBackForwardList();
                    // Negative step back to the first history entry, so Back returns to the first
                    // loaded page in one move instead of one page at a time. The step counts from
                    // the current entry, so with the fourth entry showing it is -3.
                    int idx = -wbList.getCurrentIndex();
                    Log.d(TAG, "going back by " + idx);
                    if(webView.canGoBackOrForward(idx)){
                        webView.goBackOrForward(idx);
                    }
                    return true;
                }
                return false;
            }
        });
        Intent intent = getIntent();
        String url = intent.getStringExtra(PARAM_URL);
        String title = intent.getStringExtra(PARAM_TITLE);
        // A dark theme gets black toolbar text and arrow, and any other theme gets white; the
        // header background comes from the branding color.
        @ColorInt final int textButtonColor = getResources().getColor(PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK
                ? R.color.presence_sdk_tm_black
                : R.color.presence_sdk_white);
        final Toolbar toolbar = findViewById(R.id.presence_sdk_login_toolbar);
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getHeaderColor(this));
        Drawable d = getResources().getDrawable(R.drawable.presence_sdk_ic_arrow_back);
        // SRC_ATOP tints the arrow drawable with the same color as the title text.
        d.setColorFilter(textButtonColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(d);
        toolbar.setTitleTextColor(textButtonColor);
        if (TextUtils.isEmpty(title)) {
            toolbar.setTitle(url);
            // The chrome client is installed only when no title was passed, so a title supplied by
            // the caller is never replaced by the page title.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    toolbar.setTitle(title);
                }
            });
        } else {
            toolbar.setTitle(title);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        loadPage(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Assigned in onCreate and shared by the key listener and loadPage.
     */
    WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    void loadPage(String url) {
        // Clearing history first makes the page loaded here the first history entry, which is
        // where the Back handler jumps to.
        webView.clearHistory();
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript and DOM storage are enabled, so the loaded pages can run scripts and use
        // local storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl(url);
    }
}
