package com.dranotix.presencesdk.resale.resalesdk

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

import com.dranotix.mobile.resalesdk.ResaleSdk
import com.dranotix.mobile.resalesdk.ResaleSdkNavigationListener
import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody
import com.dranotix.presencesdk.login.TMLoginApi
import com.dranotix.presencesdk.login.TokenManager
import com.dranotix.presencesdk.util.Log

import java.lang.ref.WeakReference

object ResaleSdkDelegate : ResaleSdkNavigationListener {
    private const val TAG = "ResaleSdkDelegate"

    /**
     * Weak references keep this singleton from holding the listener or activity alive; once they
     * are collected, get() returns null and calls do nothing.
     */
    private var listener: WeakReference<ResaleSdkListener>? = null
    private var activity: WeakReference<Activity>? = null

    fun setListener(listener: ResaleSdkListener){
        this.listener = WeakReference(listener)
    }

    fun setActivityContext(activity : Activity){
        this.activity = WeakReference(activity)
    }

    /**
     * Post Resale
     * The Resale SDK is spun up with the user's access token to Host and started
     * with the encoded order ID that matches the ticket.
     */
    fun postTickets(ticket: TmxEventTicketsResponseBody.EventTicket, hostOrders : List<TmxEventListResponseBody.HostOrder>){
        // Without a live activity nothing runs, not even the token update.
        activity?.get()?.let {
            val accessToken = TokenManager.getInstance(it).getAccessToken(TMLoginApi.BackendName.HOST)
            ResaleSdk.setAccessToken(accessToken)
            getEncodedOrderId(ticket, hostOrders)?.let {encodedOrderId ->
                ResaleSdk.startResaleWebviewWithOrder(
                    it as? AppCompatActivity ?: return,
                    encodedOrderId,
                    this
                )}
        }
    }
    /**
     * Edit Posting
     * The Resale SDK is spun up with the user's access token to Host and opens the
     * ticket's posting, using the encoded order ID that matches the ticket.
     */
    fun editPosting(ticket: TmxEventTicketsResponseBody.EventTicket, hostOrders : List<TmxEventListResponseBody.HostOrder>){
        activity?.get()?.let {
            val accessToken = TokenManager.getInstance(it).getAccessToken(TMLoginApi.BackendName.HOST)
            ResaleSdk.setAccessToken(accessToken)
            val encodedOrderId = getEncodedOrderId(ticket, hostOrders)
            val postingId = ticket.mPostingId
            // Both IDs must be non-null and non-empty; otherwise the call does nothing.
            if(!encodedOrderId.isNullOrEmpty() && !postingId.isNullOrEmpty()){
                ResaleSdk.editPostingWithResaleWebView(
                    activity?.get() as Activity, encodedOrderId, postingId, this
                )
            }
        }
    }

    /**
     * Get encoded order ID that is required to make resale posting
     */
    private fun getEncodedOrderId(ticket: TmxEventTicketsResponseBody.EventTicket, hostOrders : List<TmxEventListResponseBody.HostOrder>) : String?{
        for(hostOrder in hostOrders){
            // A host order matches on either pair: its order ID against the ticket's ref order ID,
            // or its legacy order ID against the ticket's order ID. The first match in list order
            // wins.
            if(hostOrder.mOrderId == ticket.mRefOrderId || hostOrder.mLegacyOrderId == ticket.mOrderId){
                return hostOrder.mEncodedOrderId
            }
        }
        // An empty list or no match gives null, and callers then open nothing.
        return null
    }

    // region -- SDK Navigation controls
    // When user selects a page action (aka. initiates any operation)
    override fun onPageAction(): Void? {
        Log.d(TAG, "onPageAction")
        return null
    }

    // When a new page is viewed
    override fun onPageViewed(): Void? {
        Log.d(TAG, "onPageViewed")
        return null
    }

    // When user completes a resale transaction and clicks done in Resale SDK
    override fun done(context: Activity) {
        // The resale screen is closed first, then the listener, if still alive, is told.
        context.finish()
        listener?.get()?.done()
    }

    // When user select an event in Resale SDK
    override fun jumpToEvent(context: Activity, eventId: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(context.getString(R.string.presence_sdk_event_url, eventId))
        context.startActivity(intent)
    }

    // When url is clicked in Resale SDK
    override fun openInChromeCustomTab(context: Activity, url: String) {
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }

    // After cancelling an accountlist listing
    override fun jumpToActiveListingPage(context: Activity) {
        // This only closes the screen; the listener is not notified.
        context.finish()
    }
    // endregion
}
