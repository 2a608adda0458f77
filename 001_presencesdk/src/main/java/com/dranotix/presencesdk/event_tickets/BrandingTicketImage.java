/*
 * Builds a branded ticket view from a TicketImageData. The data constructor inflates the layout,
 * loads the event and sponsor images with Picasso, then fills the title, description and state
 * overlay through the base class. If the event image fails to load, the view shows the
 * placeholder, sizes the image by a fixed aspect ratio and hides the sponsor image. The
 * attribute-set constructors do no inflation or binding, so a view created from XML stays empty.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;

public class BrandingTicketImage extends BaseTicketImage {

    /**
     * Tag set on the event image request, so Picasso can pause, resume or cancel these loads as a
     * group.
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

    /**
     * Inflation must come first because each later step looks up child views in the inflated
     * layout.
     */
    private void init(final TicketImageData ticketImageData) {
        inflate(getContext(), R.layout.presence_sdk_fragment_branding_ticket_image, this);
        showEventImage(ticketImageData.getEventImage());
        showSponsorImage(ticketImageData.getSponsorImage());
        showEventDetails(ticketImageData.getEventName(), ticketImageData.getEventDescription());
        showOverlayForState(ticketImageData.getThirdPartyOrderState());
    }

    private void showEventImage(String headerImage) {
        final ImageView mEventImage = findViewById(R.id.presence_sdk_iv_event_image);
        if (mEventImage != null) {
            Picasso.get().load(headerImage).tag(BRANDING_EVENT_IMAGE_TAG).
                    error(R.drawable.presence_sdk_placeholder_event_image).
                    into(mEventImage, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        // On failure Picasso has already set the error placeholder; the
                        // placeholder is then sized by ratio and the sponsor image is removed.
                        @Override
                        public void onError(Exception e) {
                            scaleEventImage(mEventImage);
                            hideSponsorImage();
                        }
                    });
        }
    }

    private void showSponsorImage(String sponsorImage) {
        // A null or empty URL leaves the sponsor view at its layout visibility.
        if (TextUtils.isEmpty(sponsorImage)) return;

        final ImageView ivSponsorImage = findViewById(R.id.presence_sdk_iv_sponsor_image);

        if (ivSponsorImage == null) return;

        ivSponsorImage.setVisibility(View.VISIBLE);
        Picasso.get().load(sponsorImage).into(ivSponsorImage);
    }

    /**
     * Setting the height to 0 (match constraint) lets ConstraintLayout derive the height from the
     * width and the ratio string read from resources.
     */
    private void scaleEventImage(final ImageView eventImage) {
        final ConstraintLayout.LayoutParams constraintLayoutParams = (LayoutParams) eventImage.getLayoutParams();
        constraintLayoutParams.dimensionRatio = getContext().getResources().getString(R.string.presence_sdk_ticket_image_demension_ratio);
        eventImage.getLayoutParams().height = 0;
    }

    private void hideSponsorImage() {
        final ImageView sponsorImage = findViewById(R.id.presence_sdk_iv_sponsor_image);
        if (sponsorImage != null) {
            sponsorImage.setVisibility(View.GONE);
        }
    }
}
