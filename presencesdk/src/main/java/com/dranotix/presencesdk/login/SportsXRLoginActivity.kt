/*
 * Runs an authorization-code login inside a full-screen WebView. onCreate builds the login URL,
 * with its state and code verifier, from the service settings and loads it. SportsXRWebClient
 * catches the redirect and relaunches this activity as single-top, so the redirect reaches
 * onNewIntent with the state and verifier as extras. handleDeepLink checks the state,
 * exchangeToken trades the code for tokens and then requests user info, and on success the login
 * listeners are notified and the activity finishes. Each failure shows an error dialog, and any
 * result from that dialog closes the activity.
 */
package com.dranotix.presencesdk.login

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.dranotix.presencesdk.customui.dialog.AuroraBaseDialog
import com.dranotix.presencesdk.util.DialogUtils

internal class SportsXRLoginActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)

        val config = ConfigManager.getInstance(this).sportsXRServiceSettings
        val urlCreator = SportsXRUrlCreator()
        val urlData = urlCreator.buildUrl(settings = config)

        val webViewSettings = webView.settings
        webViewSettings.javaScriptEnabled = true

        // The state and verifier come from the same urlData as the loaded URL, so the extras
        // carried back with the redirect belong to this request.
        webView.webViewClient = SportsXRWebClient(urlData.state, urlData.codeVerifier)
        webView.loadUrl(urlData.url)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only ACTION_VIEW intents, the kind SportsXRWebClient sends, are treated as login
        // redirects; any other intent is ignored.
        if (intent != null && intent.action == Intent.ACTION_VIEW) {
            handleDeepLink(intent)
        }
    }

    private fun handleDeepLink(intent: Intent) {

        val queryParamsData = intent.data
        val stateFromWebView = queryParamsData?.getQueryParameter("state")
        // Missing extras become empty strings, and the isNotBlank check below rejects them, so a
        // redirect without a stored state always ends in the error dialog.
        val originalState = intent.extras?.getString("state", "")?:""
        val codeVerifier = intent.extras?.getString("codeVerifier", "")?:""
        // Accept the redirect only if it returns the state sent with the authorization request
        val validatedState = if (originalState.isNotBlank() && stateFromWebView.equals(originalState)) {
            originalState
        } else {
            null
        }

        if (validatedState != null) {
            val code = queryParamsData?.getQueryParameter("code")?: ""
            exchangeToken(code, codeVerifier)
        } else {
            showDialogError()
        }
    }

    //Token CALLS start
    private fun exchangeToken(code: String, codeVerifier: String) {
        // A missing code parameter arrives here as an empty string and fails before any network
        // request.
        if (code.isBlank()) {
            showDialogError()
            return
        }
        val config = ConfigManager.getInstance(this).sportsXRServiceSettings
        val repository = SportsXRRepository(this)
        val requestResolver = SportsXRRequestResolver(repository, config)
        val userInfoManager = UserInfoManager.getInstance(this)

        requestResolver.exchangeTokenRequest(code, codeVerifier) { exchangeSuccess ->
            if (exchangeSuccess) {
                requestResolver.requestUserInfo(userInfoManager) {
                    if (it) {
                        // Listeners are notified with null only when user info succeeded, but
                        // finish() runs either way, so a failed user-info request closes without a
                        // dialog.
                        TmxLoginNotifier.getInstance().notifyLoginListeners(null)
                    }
                    finish()
                }
            } else {
                showDialogError()
            }
        }
    }

    private fun showDialogError() {
        // A dialog needs a live window, so nothing is shown once the activity is finishing or
        // destroyed.
        if (!isFinishing && !isDestroyed) {
            DialogUtils.showModernAccountsAlertDialog(
                this,
                object : AuroraBaseDialog.ResultListener {
                    override fun onResult(dialog: Dialog?, result: Int) {
                        finish()
                    }
                }
            )
        }
    }

    inner class SportsXRWebClient(private val state: String, private val codeVerifier: String) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url

            if (url != null) {
            val redirectUri = ConfigManager.getInstance(this@SportsXRLoginActivity)
                .sportsXRServiceSettings.redirectScheme?:""
                // Hand the redirect back to this activity along with the values needed to verify it
                if (url.toString().startsWith(redirectUri)) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        url,
                        this@SportsXRLoginActivity,
                        SportsXRLoginActivity::class.java
                    )
                    // When this activity is on top, SINGLE_TOP delivers the intent to onNewIntent
                    // of the running instance instead of stacking a second login screen.
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("state", state)
                    intent.putExtra("codeVerifier", codeVerifier)
                    startActivity(intent)
                    // Returning true stops the WebView from loading the redirect itself; other
                    // URLs return false and load normally.
                    return true
                }
            }
            return false
        }
    }
}
