/*
 * Presents the ticket details dialog. It reads the column count and ticket from the model, and on
 * start it pushes the ticket to the view, then reports the screen-shown event with the model's
 * event ID. setView must come before start, because start reads getView.
 */
package com.dranotix.presencesdk.event_tickets.details;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.base.BasePresenter;

final class TmxTicketDetailsPresenter extends BasePresenter<TmxTicketDetailsContract.View>
        implements TmxTicketDetailsContract.Presenter {

    private TmxTicketDetailsModel model;

    TmxTicketDetailsPresenter(@NonNull TmxTicketDetailsModel model) {
        this.model = model;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public void start() {
        getView().displayTicketDetails(model.getTicketData());
        getView().sendTicketDetailsScreenShownAnalytics(model.getTicketEventID());
    }
}
