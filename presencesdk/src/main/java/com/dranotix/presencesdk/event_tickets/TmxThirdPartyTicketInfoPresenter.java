/*
 * Reads the hosting activity's intent extras and passes them back to that activity to show as a
 * tagged fragment; the constructor triggers the first load, and refreshView can be called again to
 * reload.
 */
package com.dranotix.presencesdk.event_tickets;

import android.os.Bundle;
import androidx.annotation.Nullable;

public class TmxThirdPartyTicketInfoPresenter {

    private static final String TAG = TmxThirdPartyTicketInfoPresenter.class.getSimpleName();

    @Nullable
    TmxThirdPartyTicketInfoView mView;

    /**
     * The view is loaded at construction. An intent without extras leaves the container empty.
     */
    TmxThirdPartyTicketInfoPresenter(TmxThirdPartyTicketInfoView view) {
        mView = view;
        refreshView();
    }

    void refreshView() {
        if (mView != null) {
            Bundle bundle = mView.getIntent().getExtras();
            if (bundle != null) {
                // Passing the same tag on every load lets the activity find a fragment already
                // restored under that tag.
                mView.loadThirdPartyTicketInfoView(bundle, TmxThirdPartyTicketInfoView.FRAG_THIRD_PARTY_ORDER_STATE);
            }
        }
    }

}
