/*
 * Supplies one TmxSingleTicketView fragment per ticket to a ViewPager. It keeps its own copy of
 * the ticket list, plus the event info and loading flag that go into each new fragment's
 * arguments. swapData replaces the list, and because getItemPosition returns POSITION_NONE for
 * every page, notifyDataSetChanged makes the pager rebuild all pages from the new list. A loading
 * change reaches new pages through their arguments and existing pages through a local broadcast.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ViewPager that contains TmxSingleTicketView
 */

class TmxTicketsPagerAdapter extends FragmentStatePagerAdapter {

    private List<EventTicket> mTicketsInfo = new ArrayList<>();
    private TmxEventListModel.EventInfo mEventInfo;
    private boolean mIsLoading;

    TmxTicketsPagerAdapter(FragmentManager fm, List<EventTicket> ticketsInfo,
                           TmxEventListModel.EventInfo eventInfo, boolean isLoading) {
        // Only the fragment of the page on screen is resumed; pages beside it stay started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The entries are copied, so later changes to the caller's list do not change the pages
        // until swapData is called.
        mTicketsInfo.addAll(ticketsInfo);
        mEventInfo = eventInfo;
        mIsLoading = isLoading;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    void swapData(List<EventTicket> tickets) {
        // Logs only whether the new list equals the current one; the swap and rebuild happen
        // either way.
        Log.d("CompareLists", " Lists are the same: " + tickets.equals(mTicketsInfo));
        mTicketsInfo.clear();
        mTicketsInfo.addAll(tickets);
        notifyDataSetChanged();
    }

    /**
     * Stores the flag for fragments created later and broadcasts it on "is_loading_action" so
     * pages already created can react.
     */
    void setTicketsLoading(boolean isLoading, Context context) {
        mIsLoading = isLoading;
        Intent intent = new Intent("is_loading_action");
        intent.putExtra("is_loading", isLoading);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("page_position", position);
        args.putSerializable("ticket_info_object_key", mTicketsInfo.get(position));
        args.putBoolean("is_loading", mIsLoading);
        args.putParcelable("selected_event", mEventInfo);
        return TmxSingleTicketView.newInstance(args);
    }

    @Override
    public int getCount() {
        return mTicketsInfo == null || mTicketsInfo.size() <= 0 ? 0 : mTicketsInfo.size();
    }

    /**
     * Each page fills the full width of the pager.
     */
    public float getPageWidth(int position) {
        return 1f;
    }
}
