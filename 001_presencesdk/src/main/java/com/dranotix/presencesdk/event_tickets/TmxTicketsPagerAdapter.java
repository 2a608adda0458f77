/*
 * Feeds a pager with one TmxSingleTicketView per ticket, held in the adapter's own list copy. Each
 * page gets its position, its ticket and the current loading flag in its arguments. Since
 * getItemPosition always reports POSITION_NONE, swapData's notifyDataSetChanged rebuilds every
 * page. Loading changes are stored for future pages and broadcast locally to pages that already
 * exist.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

class TmxTicketsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The adapter's own list: the constructor and swapData copy elements in, so changes to the
     * caller's list do not reach the pager.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> mTicketsInfo = new ArrayList<>();
    private boolean mIsLoading;

    /**
     * Constructor for tickets pager adapter
     *
     * @param fm      fragment manager
     * @param tickets list of ticket info
     */
    TmxTicketsPagerAdapter(FragmentManager fm, List<TmxEventTicketsResponseBody.EventTicket> tickets, boolean isLoading) {
        // With this behaviour only the visible page is moved to the resumed state; neighbouring
        // pages stay started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mTicketsInfo.addAll(tickets);
        mIsLoading = isLoading;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on each data change,
        // instead of trying to keep pages whose ticket has not moved.
        return PagerAdapter.POSITION_NONE;
    }

    void swapData(List<TmxEventTicketsResponseBody.EventTicket> tickets) {

        // Only a debug trace. List.equals compares element by element, and the result does not
        // change what follows.
        Log.d("CompareLists", " Lists are the same: " + tickets.equals(
                mTicketsInfo
        ));

        mTicketsInfo.clear();
        mTicketsInfo.addAll(tickets);
        notifyDataSetChanged();
    }

    void setTicketsLoading(boolean isLoading, Context context) {
        mIsLoading = isLoading;

        // Existing pages already hold the old flag in their arguments, so the change reaches them
        // through this local broadcast, while getItem passes mIsLoading to new pages.
        Intent intent = new Intent("is_loading_action");
        intent.putExtra("is_loading", isLoading);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("page_position", position);
        bundle.putSerializable("ticket_info_object_key", mTicketsInfo.get(position));
        bundle.putBoolean("is_loading", mIsLoading);
        return TmxSingleTicketView.newInstance(bundle);
    }

    @Override
    public int getCount() {
        // mTicketsInfo is never null, so this is simply its size; an empty list gives 0 pages.
        return (mTicketsInfo == null || mTicketsInfo.size() <= 0) ? 0 : mTicketsInfo.size();
    }

    @Override
    public float getPageWidth(int position) {
        return 1;
    }
}
