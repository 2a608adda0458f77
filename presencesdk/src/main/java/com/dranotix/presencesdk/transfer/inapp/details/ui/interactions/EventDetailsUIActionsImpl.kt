/*
 * Renders event-detail states onto the details activity's views. showDetails fills the message,
 * image, title, date and venue views from a UI model and returns the accept button to its normal
 * state. showLoading switches that button to its loading state, and showError shows a short toast.
 * Views are looked up by id on each call, so the activity's layout must already be set.
 */
package com.dranotix.presencesdk.transfer.inapp.details.ui.interactions

import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.eventlist.TmxEventListAdapter
import com.dranotix.presencesdk.transfer.inapp.common.widget.ButtonAcceptInvite
import com.dranotix.presencesdk.transfer.inapp.details.TransferInAppDetailsActivity
import com.dranotix.presencesdk.transfer.inapp.details.ui.model.EventDetailUIModel

internal class EventDetailsUIActionsImpl(private val activity: TransferInAppDetailsActivity) :
    EventDetailsUIActions {

    override fun showDetails(event: EventDetailUIModel) {
        with(activity) {
            val tvMessage =
                findViewById<TextView>(R.id.presence_sdk_transfer_inapp_details_message)
            tvMessage.text = getTransferMessage(event)

            // One Picasso instance is shared by all calls. A failed load shows the placeholder,
            // and fit() scales the image to the target view's size. Picasso refuses an empty path,
            // so an event without an image loads none.
            TmxEventListAdapter.getSharedPicasso(this).load(event.eventImageLink?.ifBlank { null })
                .error(R.drawable.presence_sdk_placeholder_event_image).fit()
                .into(findViewById<ImageView>(R.id.presence_sdk_iv_event_image))

            val tvTitle =
                findViewById<AppCompatTextView>(R.id.presence_sdk_tv_event_title)
            tvTitle.text = event.eventName
            // The else branch clears every compound drawable, so a non-streaming event does not
            // keep a live-stream icon set by an earlier call.
            if (event.streamingEvent) {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.presence_sdk_icon_live_stream,
                    0
                )
            } else {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            val tvDate =
                findViewById<AppCompatTextView>(R.id.presence_sdk_tv_event_date)
            // TextUtils.isEmpty is true for null or "", and GONE also removes the view's space. A
            // whitespace-only date still shows.
            if (!TextUtils.isEmpty(event.eventDate)) {
                tvDate.visibility = View.VISIBLE
                tvDate.text = event.eventDate
            } else {
                tvDate.visibility = View.GONE
            }

            val tvVenue =
                findViewById<AppCompatTextView>(R.id.presence_sdk_tv_event_venue)
            tvVenue.text = event.eventVenue

            // This undoes setLoadingState from showLoading. showError does not reset the button.
            findViewById<ButtonAcceptInvite>(R.id.presence_sdk_transfer_inapp_details_accept_button).setNormalState()
        }
    }

    private fun getTransferMessage(eventDetailUIModel: EventDetailUIModel): Spanned {
        val details: String
        // Picks one of four templates. A non-blank sender with a non-blank event name uses both; a
        // sender alone uses the sender template; an event name alone uses the event template. For
        // example, a blank sender with a null event name falls through to the plain message.
        // senderName is non-null here, while eventName may be null.
        details = if (eventDetailUIModel.senderName.isNotBlank() && (!eventDetailUIModel.eventName.isNullOrBlank())) {
            activity
                .getString(R.string.presence_sdk_transfer_in_app_details_message_with_sendername_and_eventname)
                .format(eventDetailUIModel.senderName, eventDetailUIModel.eventName)
        } else if (eventDetailUIModel.senderName.isNotBlank()) {
            activity.getString(R.string.presence_sdk_transfer_in_app_details_message_with_sendername)
                .format(eventDetailUIModel.senderName)
        } else if (!eventDetailUIModel.eventName.isNullOrBlank()) {
            activity.getString(R.string.presence_sdk_transfer_in_app_details_message_with_eventname)
                .format(eventDetailUIModel.eventName)
        } else {
            activity.getString(R.string.presence_sdk_transfer_in_app_details_message)
        }

        // The chosen text is parsed as HTML, so markup in the string resources is shown as styled
        // spans rather than literal tags.
        return HtmlCompat.fromHtml(details, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    override fun showLoading() {
        // This is called for the Loading state and leaves the button loading until showDetails
        // resets it.
        activity.findViewById<ButtonAcceptInvite>(R.id.presence_sdk_transfer_inapp_details_accept_button).setLoadingState()
    }

    override fun showError(errorMsg: String) {
        // The message is shown exactly as received, for the short toast duration.
        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
