/*
 * Passes the pager model's data to the view. start pushes the start page, title, background image
 * and page indicator. A back press turns the pager's position into a full-list position before
 * handing it to the view.
 */
package com.dranotix.presencesdk.event_tickets;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;

class TmxTicketBarcodePagerPresenter implements TmxTicketBarcodePagerContract.Presenter {
    private TmxTicketBarcodePagerContract.View mView;
    private TmxTicketBarcodePagerModel mModel;

    TmxTicketBarcodePagerPresenter(TmxTicketBarcodePagerContract.View view, TmxTicketBarcodePagerModel model) {
        mView = view;
        mModel = model;
    }

    @Override
    public void start() {
        mView.displayInitialPosition(mModel.getStartPosition());
        mView.displayEventTitle(mModel.getEventName());
        mView.displayBackgroundImage(mModel.getImageUrl());

        // The indicator appears only when there is more than one page to swipe between.
        mView.displayPageIndicator(mModel.getAvailableTicketCount() > 1);
    }

    @Override
    public void onBackPressed(int currentPosition) {
        mView.handleBackPressed(mModel.getCurrentTicketPosition(currentPosition));
    }

    @Override
    public int getAvailableTicketCount() {
        return mModel.getAvailableTicketCount();
    }

    @Override
    public TmxEventTicketsResponseBody.EventTicket getAvailableTicket(int position) {
        return mModel.getAvailableTicket(position);
    }

    @Override
    public boolean isRotatingBarcode(int position) {
        // This lookup uses the full ticket list, so callers pass a full-list position, not a pager
        // position. A missing ticket counts as not rotating.
        EventTicket foundTicket = mModel.getTicketFromAllTicketsList(position);
        if(foundTicket != null) {
            return foundTicket.isRotatingBarcode();
        }
        return false;
    }
}
