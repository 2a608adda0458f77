/*
 * Forwards column count and purchase-date queries to the model. start() displays the model's
 * ticket through getView() and then sends the screen-shown analytics event with the model's event
 * id, in that order.
 */
package com.dranotix.presencesdk.event_tickets.details;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.login.ConfigManager;

final class TmxTicketDetailsPresenter  extends BasePresenter<TmxTicketDetailsContract.View> implements TmxTicketDetailsContract.Presenter {
    private TmxTicketDetailsModel model;

    TmxTicketDetailsPresenter(@NonNull TmxTicketDetailsModel model) {
        this.model = model;
    }

    @Override
    public int getColumnCount(){
        return model.getColumnCount();
    }

    @Override
    public void start() {
        getView().displayTicketDetails(model.getTicketData());
        getView().sendTicketDetailsScreenShownAnalytics(model.getTicketEventID());
    }

    @Override
    public boolean shouldShowPurchaseDate(ConfigManager configManager) {
        return model.shouldShowPurchaseDate(configManager);
    }
}
