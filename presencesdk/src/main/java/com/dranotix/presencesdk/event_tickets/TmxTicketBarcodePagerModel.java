/*
 * Holds the ticket list, the start index and a preferences store for the pager, and answers the
 * presenter's questions about tickets, background and the time prompt. needShowTOTPPopup combines
 * four checks. The presenter then records the prompt time and clears the time-changed flag, and
 * those two preference writes are what later checks read back. The background image always comes
 * from the first ticket, while the VIP color follows the given page.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.util.DateUtil;

import java.util.List;

class TmxTicketBarcodePagerModel {
    private List<TmxEventTicketsResponseBody.EventTicket> mAllTickets;
    private int mAllTicketsIndex;
    private SharedPreferences sharedPreferences;

    TmxTicketBarcodePagerModel(List<TmxEventTicketsResponseBody.EventTicket> allTickets, int allTicketsIndex, SharedPreferences sharedPrefs) {
        this.sharedPreferences = sharedPrefs;
        mAllTickets = allTickets;
        mAllTicketsIndex = allTicketsIndex;
    }

    void swapTickets(List<TmxEventTicketsResponseBody.EventTicket> allTickets) {
        this.mAllTickets = allTickets;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getAvailableTickets() {
        return mAllTickets;
    }

    int getStartPosition() {
        return mAllTicketsIndex;
    }

    int getAvailableTicketCount() {
        return mAllTickets == null || mAllTickets.isEmpty() ? 0 : mAllTickets.size();
    }

    String getImageUrl() {
        TmxEventTicketsResponseBody.EventTicket firstAvailableTicket = getFirstAvailableTicket();
        return !(firstAvailableTicket == null || firstAvailableTicket.mEventImageLink == null) ? firstAvailableTicket.mEventImageLink : "";
    }

    @ColorInt
    int getVipColor(int currentPosition) {
        try {
            TmxEventTicketsResponseBody.EventTicket eventTicket = mAllTickets.get(currentPosition);
            return eventTicket.getVipColor();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            // shouldn't happen but protective against NPE
            return Color.WHITE;
        }
    }

    private TmxEventTicketsResponseBody.EventTicket getFirstAvailableTicket() {
        return mAllTickets == null || mAllTickets.isEmpty() ?
                null : mAllTickets.get(0);
    }

    private boolean hasRETTickets() {
        if (getAvailableTickets() == null || getAvailableTickets().size() == 0) {
            return false;
        }

        for (TmxEventTicketsResponseBody.EventTicket eventTicket : getAvailableTickets()) {
            // A single ticket with a rotating segment type, plain or NFC, is enough; the match is
            // case-sensitive.
            if (eventTicket.mDelivery != null &&
                    (TmxTicketBarcodeModel.SegmentType.ROTATING_SYMBOLOGY.name().equals(eventTicket.mDelivery.segmentType) || TmxTicketBarcodeModel.SegmentType.NFC_ROTATING_SYMBOLOGY.name().equals(eventTicket.mDelivery.segmentType))) {
                return true;
            }
        }
        return false;
    }

    private TmxEventListResponseBody.EventDate getEventDate() {
        if (this.getAvailableTickets() == null || this.getAvailableTickets().size() == 0) {
            return null;
        }
        // The first ticket's date stands for the whole list.
        return this.getAvailableTickets().get(0).mEventDate;
    }

    boolean needShowTOTPPopup() {
        // The checks short-circuit left to right, so preferences are read only when rotating
        // tickets exist and DateUtil.isGameDay accepts the first ticket's date.
        return hasRETTickets() && (DateUtil.isGameDay(getEventDate(), false))
                && hasTimeBeenChanged() && ntpPopupWasLongAgo();
    }

    void clearTimeBeenChangedFlag() {
        sharedPreferences.edit().remove(TmxTicketBarcodePagerView.TIME_CHANGED_PREF).apply();
    }

    private boolean hasTimeBeenChanged() {
        return sharedPreferences.getBoolean(TmxTicketBarcodePagerView.TIME_CHANGED_PREF, false);
    }

    void saveNtpPopupTime() {
        sharedPreferences.edit()
                .putLong(TmxTicketBarcodePagerView.NTP_POPUP_TIME, System.currentTimeMillis())
                .apply();
    }

    private boolean ntpPopupWasLongAgo() {
        // No stored time counts as long ago. Otherwise more than NTP_POPUP_DELAY (30 minutes) must
        // have passed; a prompt shown 20 minutes ago gives false.
        if (!sharedPreferences.contains(TmxTicketBarcodePagerView.NTP_POPUP_TIME)) {
            return true;
        } else {
            long previousTime = sharedPreferences.getLong(TmxTicketBarcodePagerView.NTP_POPUP_TIME, 0);
            // more than 30 min ago?
            return System.currentTimeMillis() - previousTime > TmxTicketBarcodePagerView.NTP_POPUP_DELAY;
        }
    }
}
