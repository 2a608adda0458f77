/*
 * Drives the seat selection screen by moving data from the model to the view. start pushes the
 * title, the grouped seat map and the seating message to the view, then restores a selection. The
 * group key and tickets from the model win over the saved values when present. Seat clicks ask the
 * model whether the clicked group can be shown as selected or the view must warn about mixing
 * groups. Resale goes ahead only when the model reports the chosen seats as contiguous.
 */
package com.dranotix.presencesdk.common;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

class TmxSeatSelectionPresenter extends BasePresenter<TmxSeatSelectionContract.View> implements TmxSeatSelectionContract.Presenter {
    private TmxSeatSelectionModel mModel;

    TmxSeatSelectionPresenter(TmxSeatSelectionModel model) {
        mModel = model;
    }

    @Override
    public void start(List<TmxEventTicketsResponseBody.EventTicket> eventTickets, TmxSpecificSeatSelectionView.TicketOperation ticketOperation, String savedGroupKey, List<TmxEventTicketsResponseBody.EventTicket> savedSelectedTickets) {
        getView().showTitle(mModel.getTitle(ticketOperation));
        TmxSeatSelectionModel.SeatsModel seatsModel = mModel.createTicketMap(eventTickets, ticketOperation);
        getView().showSeats(seatsModel.getTicketMap(), mModel.getSeatingMessage(ticketOperation));
        // The saved key and tickets are only defaults; the model's values replace them below when
        // it has any.
        String groupKey = savedGroupKey;
        List<TmxEventTicketsResponseBody.EventTicket> selectedTickets = savedSelectedTickets;
        // The model decides what counts as a non-empty key; when it does not, the saved key is
        // kept.
        if (mModel.selectedGroupKeyisNotEmpty(seatsModel.getGroupKey()))
            groupKey = seatsModel.getGroupKey();

        // An empty selection from the model keeps the saved tickets, so a restored selection
        // survives a map with nothing preselected.
        if (!seatsModel.getSelectedTickets().isEmpty()) {
            selectedTickets = seatsModel.getSelectedTickets();

        }
        getView().selectSeats(groupKey, selectedTickets);
    }

    @Override
    public void onSeatGroupSelected(String clickedGroupKey, TmxEventTicketsResponseBody.EventTicket clickedTicket,
                                    boolean isCalledByUser, String currentSelectedGroupKey,
                                    List<TmxEventTicketsResponseBody.EventTicket> currentSelectedTickets) {
        // Only this handler guards against a detached view; start and onResaleClick call getView()
        // without a check.
        if (getView() == null || clickedGroupKey == null) return;
        TmxSeatSelectionModel.AreSelectedSeats areSelectedSeats = mModel.selectSeats(clickedGroupKey, clickedTicket, isCalledByUser, currentSelectedGroupKey, currentSelectedTickets);
        if (areSelectedSeats.showSelectedSeats()) {
            // The view gets the group key chosen by the model but the caller's current ticket
            // list, not a new one.
            getView().selectSeats(areSelectedSeats.getGroupKey(), currentSelectedTickets);
        } else {
            // Both the clicked seat and the current selection are handed back, so the view has
            // everything needed to act on the user's answer.
            getView().showDialogDifferentGroupsWarning(clickedGroupKey, clickedTicket, currentSelectedGroupKey, currentSelectedTickets);
        }
    }

    @Override
    public void onResaleClick(@NonNull List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        if (mModel.areAllSeatsContiguous(selectedTickets)) {
            getView().showNextPage(selectedTickets);
        } else {
            getView().showDialogContiguousSeatsError();
        }
    }
}
