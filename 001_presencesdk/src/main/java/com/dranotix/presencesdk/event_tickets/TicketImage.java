/*
 * Builds a ticket image view from a TicketImageData. The data-taking constructor inflates the
 * image layout into this view and loads the event picture with Picasso. It then passes the event
 * name, description and third-party order state to showEventDetails and showOverlayForState.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;

public class TicketImage extends BaseTicketImage {


    /**
     * Only this constructor inflates and fills the layout; the two XML constructors leave the view
     * empty.
     */
    public TicketImage(Context context, TicketImageData ticketImageData) {
        super(context);
        init(ticketImageData);
    }

    public TicketImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TicketImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(TicketImageData ticketImageData) {
        inflate(getContext(), R.layout.presence_sdk_fragment_ticket_include_image, this);
        showEventImage(ticketImageData.getEventImage());
        showEventDetails(ticketImageData.getEventName(), ticketImageData.getEventDescription());
        showOverlayForState(ticketImageData.getThirdPartyOrderState());
    }

    private void showEventImage(final String imageLink) {
        ImageView mEventImage = findViewById(R.id.presence_sdk_iv_event_image);
        if (mEventImage != null) {
            // If the link fails to load, the placeholder drawable is shown instead.
            Picasso.get()
                    .load(imageLink)
                    .error(R.drawable.presence_sdk_placeholder_event_image)
                    .into(mEventImage);
        }
    }
}
