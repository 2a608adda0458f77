/*
 * Activity that shows one web page inside the SDK login layout, with the URL and toolbar title
 * read from intent extras. The toolbar takes the stored branding color, and its title and back
 * arrow are tinted black under the DARK theme and white otherwise. The back arrow and the home
 * menu item end the activity. The back key with web history jumps to the first page rather than
 * going back one step.
 */
package com.dranotix.presencesdk.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranotix.presencesdk.R;

public final class SimpleWebView extends AppCompatActivity {
    private static final String TAG = "SimpleWebView";
    public static final String PARAM_URL = "simple_webView_URL";
    public static final String PARAM_TITLE = "simple_webView_TITLE";
    public static final String PARAM_TOKEN = "simple_webView_TOKEN";
    /**
     * Package-private so loadPage can reach it; onCreate assigns it before the key listener or
     * loadPage uses it.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.changeStatusBarColor(getWindow(), this);
        setContentView(R.layout.presence_sdk_view_tmx_login_view);
        webView = findViewById(R.id.presence_sdk_login_webview);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the back key only when there is history; otherwise false
                // lets the activity handle back itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {

                    // jump back to the first page in web history
                    WebBackForwardList history = webView.copyBackForwardList();
                    // With 4 history entries and the last one showing, index is -3, which lands on
                    // the first page. Counting from the current entry keeps the jump on the first
                    // page when the current entry is not the last.
                    int index = -history.getCurrentIndex();

                    Log.d(TAG, "going back by " + index);
                    // The jump is guarded, but the event is consumed either way, so a refused jump
                    // leaves the current page showing.
                    if (webView.canGoBackOrForward(index)) {
                        webView.goBackOrForward(index);
                    }

                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra(PARAM_URL);
        String title = intent.getStringExtra(PARAM_TITLE);
        // The theme is read once here, so changing it later does not recolor a screen that is
        // already open.
        int textButtonColor = getResources().getColor(PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK
                ? R.color.presence_sdk_tm_black : R.color.presence_sdk_white);

        Toolbar toolbar = findViewById(R.id.presence_sdk_login_toolbar);
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getBrandingColor(this));
        toolbar.setTitle(title);
        Drawable drawable1 = getResources().getDrawable(R.drawable.presence_sdk_ic_arrow_back);
        drawable1.setColorFilter(textButtonColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(drawable1);

        toolbar.setTitleTextColor(textButtonColor);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Installing the toolbar as the action bar routes its home item through
        // onOptionsItemSelected, which also finishes.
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

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    void loadPage(String url) {

        // Clearing history before loading lets the back key's jump to the first entry land on this
        // page.
        webView.clearHistory();

        webView.setWebViewClient(new WebViewClient());

        // JavaScript and DOM storage are on for the page, and the plain WebViewClient keeps link
        // navigation inside this view rather than handing it to another app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.loadUrl(url);

    }
}
