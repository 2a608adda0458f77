/*
 * Reads the event from its intent and builds the DI factory with this activity and the shared
 * request queue. It then shows the details, starts listening to the invite, and wires the accept
 * button to the screen controller with the event's invite id. Other screens start it through
 * newInstance, which puts the event in the intent as a Serializable extra.
 */
package com.dranotix.presencesdk.transfer.inapp.details

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.eventlist.TmxEventListView
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue
import com.dranotix.presencesdk.transfer.inapp.details.di.EventDetailsDIFactory
import com.dranotix.presencesdk.transfer.inapp.details.ui.model.EventDetailUIModel

/**
 * Shows one invite's event and lets the fan accept it; the screen closes once it is accepted.
 */
class TransferInAppDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presence_sdk_activity_transfer_inapp_details)
        // A missing extra makes this cast throw, so the activity has to be started through
        // newInstance.
        val event = intent.getSerializableExtra(EXTRA_EVENT_DETAILS) as EventDetailUIModel

        val diFactory = EventDetailsDIFactory(this, TmxNetworkRequestQueue.getInstance(this))
        diFactory.uiActions.showDetails(event)
        diFactory.screenController.listenInvite()
        // Each tap calls acceptTicket again; nothing here disables the button after the first tap.
        findViewById<View>(R.id.presence_sdk_transfer_inapp_details_accept_button).setOnClickListener {
            diFactory.screenController.acceptTicket(event.inviteId)
        }
    }

    companion object {
        private const val EXTRA_EVENT_DETAILS = "presence_sdk_transfer_inapp_event_details"

        @JvmStatic
        fun newInstance(fragment: TmxEventListView, event: EventDetailUIModel) {
            // Starts the activity through the fragment, with the fragment's context, so the
            // fragment has to be attached.
            fragment.startActivity(
                Intent(fragment.requireContext(), TransferInAppDetailsActivity::class.java)
                    .putExtra(EXTRA_EVENT_DETAILS, event)
            )
        }
    }
}
