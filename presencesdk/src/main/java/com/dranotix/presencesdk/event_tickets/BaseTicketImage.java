/*
 * Holds the steps that both ticket-header views share, once a subclass has inflated a layout into
 * this ConstraintLayout. One step writes the event name and description with the SDK typeface and
 * marks streaming events with an icon. The other maps a third-party order state to a drawable and
 * shows it in an overlay. The overlay step skips quietly when there is no state or no overlay
 * container, while the details step expects both text views to exist.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

abstract class BaseTicketImage extends ConstraintLayout {

    public BaseTicketImage(Context context) {
        super(context);
    }

    public BaseTicketImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTicketImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run after a layout containing both text-view ids has been inflated, because the lookups
     * below are used without null checks.
     */
    void showEventDetails(String eventName, String description, boolean streamingEvent) {
        TextView tvEventName = findViewById(R.id.presence_sdk_view_title_bar);
        TextView tvEventDescription = findViewById(R.id.presence_sdk_view_description_bar);

        List<View> views = new ArrayList<>();
        views.add(tvEventName);
        views.add(tvEventDescription);
        // The typeface is applied to both views before their text is set.
        TypeFaceUtil.setTypeFace(views);

        tvEventName.setText(eventName);
        tvEventDescription.setText(description);

        // The live-stream icon goes on the right-hand (end) side of the title. For non-streaming
        // events nothing is cleared, so any drawable set by the layout stays.
        if (streamingEvent) {
            tvEventName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.presence_sdk_icon_live_stream, 0);
        }
    }

    void showOverlayForState(TmxSingleTicketPresenter.ThirdPartyOrderState thirdPartyOrderState) {
        int imageResource = getImageForOverlayState(thirdPartyOrderState);
        // A zero resource means the state has no overlay, so the overlay keeps whatever visibility
        // the layout gave it.
        if (imageResource == 0)
            return;
        FrameLayout stateOverlay = findViewById(R.id.presence_sdk_fl_ticket_state_overlay);
        if (stateOverlay == null)
            return;
        stateOverlay.setVisibility(View.VISIBLE);
        // Only reached when the overlay container exists; the state ImageView is then used without
        // a null check.
        ImageView ticketState = findViewById(R.id.presence_sdk_iv_ticket_state);
        ticketState.setImageResource(imageResource);
        ticketState.setVisibility(View.VISIBLE);
    }

    /**
     * Translates an order state into a drawable id, with zero meaning no overlay. For example,
     * THIRD_PARTY_DELAYED maps to the delayed drawable, while a null state returns zero before the
     * switch is reached.
     */
    private int getImageForOverlayState(TmxSingleTicketPresenter.ThirdPartyOrderState thirdPartyOrderState) {
        if (thirdPartyOrderState == null)
            return 0;

        int imageResource = 0;

        switch (thirdPartyOrderState) {
            case SENT:
                imageResource = R.drawable.presence_sdk_send_icon_circle;
                break;
            case COMPLETED:
                imageResource = R.drawable.presence_sdk_sent_icon_circle;
                break;
            case THIRD_PARTY_NOTIFICATION:
                imageResource = R.drawable.presence_sdk_broken_third_party_ticket_state;
                break;
            case THIRD_PARTY_DELAYED:
                imageResource = R.drawable.presence_sdk_broken_third_party_delayed;
                break;
            case THIRD_PARTY_CONFIRMED:
                imageResource = R.drawable.presence_sdk_icon_confirmed_ticket;
                break;
            case ERROR:
                imageResource = R.drawable.presence_sdk_icon_voided_ticket;
                break;
            // Any state not listed above leaves imageResource at zero, so showOverlayForState
            // returns early.
            default:
                break;
        }

        return imageResource;
    }
}
