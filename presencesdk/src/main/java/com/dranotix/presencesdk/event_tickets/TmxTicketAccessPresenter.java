package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.text.TextUtils;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.util.DateUtil;

import java.util.List;

/**
 * Drives the ticket access screen from its model: which pages to show, the event title, the
 * background of the current ticket and the position handed back on exit.
 */
final class TmxTicketAccessPresenter extends BasePresenter<TmxTicketAccessContract.View> implements TmxTicketAccessContract.Presenter {

    private final TmxTicketAccessModel mModel;

    TmxTicketAccessPresenter(TmxTicketAccessModel model) {
        mModel = model;
    }

    @Override
    public void start(Context context) {
        // The vouchers tab is shown only when some available ticket carries added values.
        if (mModel.hasAddedValue() && mModel.getVouchersCount() > 0) {
            getView().displayTicketsWithAddedValue(mModel.getTabTitles(), mModel.getAvailableTickets(),
                    mModel.getVouchers(), mModel.getTicketPosition());
        } else {
            getView().displayTickets(mModel.getAvailableTickets(), mModel.getTicketPosition());
        }
        getView().displayEventTitle(mModel.getEventName(),
                DateUtil.getFormattedDate(context, mModel.getEventDate()), mModel.getEventVenue());
        getView().displayPageNavigation(mModel.getAvailableTicketCount() > 1);

        TmxAlertMessageResponseObject alertMessages = mModel.getAlertMessages();
        if (alertMessages != null) {
            getView().displayAlertMessage(alertMessages);
        }
        getView().sendAnalytics(mModel.getFirstAvailableTicket());
    }

    /**
     * A ticket's image wins over its VIP colour; each is redrawn only when it changed.
     */
    @Override
    public void backgroundChanged(String imageUrl, int vipColor) {
        if (mModel.updateImageUrl(imageUrl)) {
            getView().displayBackgroundImage(mModel.getImageUrl());
        } else if (TextUtils.isEmpty(imageUrl) && mModel.updateVipColor(vipColor)) {
            getView().displayVipColor(mModel.getVipColor());
        }
    }

    /**
     * The caller gets the position in the full ticket list, not in the available one.
     */
    @Override
    public void onBackPressed(int currentPosition) {
        getView().handleBackPressed(mModel.convertAvailableToAllTicketsPosition(currentPosition));
    }

    @Override
    public void swapTickets(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        mModel.swapTickets(tickets);
        getView().refreshTickets(mModel.getAvailableTickets());
        getView().displayPageNavigation(mModel.getAvailableTicketCount() > 1);
    }

    @Override
    public void updateTicketPosition(int currentItem) {
        mModel.updateTicketPosition(currentItem);
    }
}
