/*
 * A ticket view that inflates its layout, loads the event image and passes the event name,
 * description, streaming flag and third-party order state to the base class's display helpers.
 * Only the TicketImageData constructor inflates and fills the view; the AttributeSet constructors
 * do neither.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.ImageViewKt;

public class TicketImage extends BaseTicketImage {

    public TicketImage(Context context, TicketImageData ticketImageData) {
        super(context);
        init(ticketImageData);
    }

    public TicketImage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TicketImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(final TicketImageData ticketImageData) {
        // The layout must be inflated first so that the findViewById calls in the following steps
        // can find their views.
        inflate(getContext(), R.layout.presence_sdk_fragment_ticket_include_image, this);
        showEventImage(ticketImageData.getEventImage());
        showEventDetails(ticketImageData.getEventName(),
                ticketImageData.getEventDescription(),
                ticketImageData.isStreamingEvent());
        showOverlayForState(ticketImageData.getThirdPartyOrderState());
    }

    private void showEventImage(String imageLink) {
        ImageView mEventImage = findViewById(R.id.presence_sdk_iv_event_image);
        // If the layout has no image view with this id, the image is skipped without error.
        if (mEventImage != null) {
            // Loads the URL through Picasso's shared instance, with the event placeholder drawable
            // passed in.
            ImageViewKt.loadWithPicasso(mEventImage, Picasso.get(), imageLink, R.drawable.presence_sdk_placeholder_event_image);
        }
    }


}
