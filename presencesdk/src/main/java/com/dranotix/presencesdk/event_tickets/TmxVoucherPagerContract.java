package com.dranotix.presencesdk.event_tickets;

import java.util.List;

interface TmxVoucherPagerContract {

    /**
     * Drives the voucher pager; positions are page indexes into the voucher list.
     */
    interface Presenter {
        void start();

        void swapVouchers(List<TmxEventTicketsResponseBody.EventTicket> ticketList, int position);
    }

    interface View {
        void displayVouchers(List<TmxEventTicketsResponseBody.EventTicket.AddedValue> vouchers, int currentPosition);
    }
}
