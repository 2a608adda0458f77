/*
 * Declares the two sides of the event list screen. The View shows events, a progress state and
 * errors, and starts invite loading. The Presenter loads events with a reset flag, updates one
 * event or many, takes the valid events once loading ends, shows error banners and refreshes the
 * list.
 */
package com.dranotix.presencesdk.eventlist;

import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

interface TmxEventListContract {

    interface View {
        void displayData(List<TmxEventListModel.EventInfo> eventInfo);

        void displayProgress(boolean isDisplayProgress);

        void reportError(boolean noValidEvent);

        void loadInvites();
    }

    interface Presenter {
        void updateEvent(TmxEventListModel.EventInfo event);

        void updateAllEvents(List<? extends TmxEventTicketsResponseBody.EventTicket> events);

        void loadEvents(boolean isReset);
        void onFinishedLoading(List<TmxEventListModel.EventInfo> validEvents);

        void displayErrorBanner(ErrorBannerHelper.ErrorType errorType);

        void refreshEventList(boolean ifSuccess);
    }
}
