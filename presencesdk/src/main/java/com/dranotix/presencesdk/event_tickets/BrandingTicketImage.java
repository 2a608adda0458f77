/*
 * Builds the branded ticket header from a TicketImageData. It works like the plain ticket view but
 * uses its own layout and adds an optional sponsor image. The event image loads asynchronously. If
 * that load fails, the event image is resized by a fixed aspect ratio and the sponsor image is
 * hidden, so a branded header that falls back to the placeholder drops the sponsor image too.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;

public class BrandingTicketImage extends BaseTicketImage {

    /**
     * Tag attached to the event-image Picasso request, so that request can be managed by tag
     * through Picasso. The field is public, static and not final.
     */
    public static String BRANDING_EVENT_IMAGE_TAG = "BRANDING_EVENT_IMAGE_TAG";

    public BrandingTicketImage(Context context, TicketImageData ticketImageData) {
        super(context);
        init(ticketImageData);
    }

    public BrandingTicketImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTicketImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(TicketImageData ticketImageData) {
        inflate(getContext(), R.layout.presence_sdk_fragment_branding_ticket_image, this);

        // The event image request starts before the sponsor image is shown. Its failure callback
        // arrives later and hides the sponsor image again.
        showEventImage(ticketImageData.getEventImage());
        showSponsorImage(ticketImageData.getSponsorImage());
        showEventDetails(ticketImageData.getEventName(), ticketImageData.getEventDescription(), ticketImageData.isStreamingEvent());
        showOverlayForState(ticketImageData.getThirdPartyOrderState());
    }

    private void showEventImage(String headerImage) {
        final ImageView mEventImage = findViewById(R.id.presence_sdk_iv_event_image);

        if (mEventImage != null) {
            Picasso.get().load(headerImage).tag(BRANDING_EVENT_IMAGE_TAG).error(R.drawable.presence_sdk_placeholder_event_image).into(mEventImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // Runs after Picasso has set the error placeholder. It switches the image to
                    // ratio-based sizing and removes the sponsor image.
                    scaleEventImage(mEventImage);
                    hideSponsorImage();

                }
            });
        }
    }

    private void showSponsorImage(String sponsorImage) {
        // A null or empty sponsor URL leaves the sponsor view as the layout defines it, with no
        // request made.
        if (TextUtils.isEmpty(sponsorImage))
            return;
        ImageView ivSponsorImage = findViewById(R.id.presence_sdk_iv_sponsor_image);
        if (ivSponsorImage == null)
            return;
        ivSponsorImage.setVisibility(View.VISIBLE);
        Picasso.get().load(sponsorImage).into(ivSponsorImage);
    }


    /**
     * A height of zero with a dimension ratio makes ConstraintLayout derive the height from the
     * width and the ratio in the string resource. The cast assumes the image's parent is a
     * ConstraintLayout.
     */
    private void scaleEventImage(ImageView eventImage) {
        ViewGroup.LayoutParams lp = eventImage.getLayoutParams();
        ConstraintLayout.LayoutParams clLayoutParams = (ConstraintLayout.LayoutParams) lp;
        clLayoutParams.dimensionRatio = getContext().getResources().getString(R.string.presence_sdk_ticket_image_demension_ratio);
        eventImage.getLayoutParams().height = 0;
    }

    private void hideSponsorImage() {
        ImageView sponsorImage = findViewById(R.id.presence_sdk_iv_sponsor_image);

        if (sponsorImage != null) {
            // GONE rather than INVISIBLE, so the sponsor view takes up no space in the constraint
            // layout.
            sponsorImage.setVisibility(View.GONE);
        }
    }
}
