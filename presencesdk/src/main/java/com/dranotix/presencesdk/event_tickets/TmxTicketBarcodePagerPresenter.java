/*
 * Connects the pager view to its model. start shows the tickets at the stored start index, sets
 * the background and may show the time prompt. Swaps and page changes only redraw the tickets or
 * the background, and the time prompt is checked only in start.
 */
package com.dranotix.presencesdk.event_tickets;

import com.dranotix.presencesdk.base.BasePresenter;

import java.util.List;

final class TmxTicketBarcodePagerPresenter extends BasePresenter<TmxTicketBarcodePagerContract.View> implements TmxTicketBarcodePagerContract.Presenter {
    private TmxTicketBarcodePagerModel mModel;

    TmxTicketBarcodePagerPresenter(TmxTicketBarcodePagerModel model) {
        mModel = model;
    }

    @Override
    public void start() {
        getView().displayTickets(mModel.getAvailableTickets(), mModel.getStartPosition());
        getView().displayBackgroundImage(mModel.getImageUrl(), mModel.getVipColor(mModel.getStartPosition()));
        showTOTPModalIfNeeded();
    }

    @Override
    public void swapTickets(List<TmxEventTicketsResponseBody.EventTicket> allTickets, int currentPosition) {
        mModel.swapTickets(allTickets);
        getView().displayTickets(mModel.getAvailableTickets(), currentPosition);
        getView().displayBackgroundImage(mModel.getImageUrl(), mModel.getVipColor(currentPosition));
    }

    @Override
    public void pageChanged(int newPosition) {
        getView().displayBackgroundImage(mModel.getImageUrl(), mModel.getVipColor(newPosition));
    }

    private void showTOTPModalIfNeeded() {
        // The time is saved and the flag cleared before showing, so a repeated start shows no
        // second prompt until the flag is set again and the delay has passed.
        if (mModel.needShowTOTPPopup()) {
            mModel.saveNtpPopupTime();
            mModel.clearTimeBeenChangedFlag();
            getView().showTOTPModal();
        }
    }

}
