/*
 * Shared base for ticket image views. A subclass inflates a layout that holds the title,
 * description and state-overlay views, then calls showEventDetails and showOverlayForState to fill
 * them. The overlay path maps a third-party order state to a drawable through
 * getImageForOverlayState and shows it only when a mapping exists. Both methods look views up by
 * id, so they only work after inflation.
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
     * Applies the shared typeface to both text views before setting their text. Both ids must
     * exist in the inflated layout, because neither lookup is null-checked.
     */
    void showEventDetails(String eventName, String description) {
        final TextView tvEventName = findViewById(R.id.presence_sdk_view_title_bar);
        final TextView tvEventDescription = findViewById(R.id.presence_sdk_view_description_bar);
        final List<View> views = new ArrayList<>();
        views.add(tvEventName);
        views.add(tvEventDescription);
        TypeFaceUtil.setTypeFace(views);
        tvEventName.setText(eventName);
        tvEventDescription.setText(description);
    }

    /**
     * A zero resource means no overlay, so a null or unmapped state returns here and leaves the
     * overlay frame untouched.
     */
    void showOverlayForState(final TmxSingleTicketPresenter.ThirdPartyOrderState thirdPartyOrderState) {
        int imageResource = getImageForOverlayState(thirdPartyOrderState);
        if (imageResource == 0) return;

        FrameLayout stateOverlay = findViewById(R.id.presence_sdk_fl_ticket_state_overlay);

        if (stateOverlay == null) return;

        stateOverlay.setVisibility(View.VISIBLE);
        final ImageView ticketState = findViewById(R.id.presence_sdk_iv_ticket_state);
        ticketState.setImageResource(imageResource);
        ticketState.setVisibility(View.VISIBLE);
    }

    /**
     * Zero is the "no image" sentinel: null returns it at once, and any state not named in the
     * switch keeps the initial 0.
     */
    private int getImageForOverlayState(final TmxSingleTicketPresenter.ThirdPartyOrderState thirdPartyOrderState) {
        if (thirdPartyOrderState == null) return 0;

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
        }

        return imageResource;
    }
}
