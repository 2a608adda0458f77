/*
 * Supplies one TmxSingleTicketView page per ticket to a view pager. It keeps its own copy of the
 * ticket list, two access tokens and a loading flag, and packs them into each page's argument
 * bundle in getItem. swapData replaces the list contents and notifies the pager, and because
 * getItemPosition returns POSITION_NONE every page is rebuilt from the new data. setTicketsLoading
 * updates the flag used for pages built afterwards and also sends it as a local broadcast with the
 * action "is_loading_action".
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;

import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

class TmxTicketsPagerAdapter extends FragmentStatePagerAdapter {
    private List<TmxEventTicketsResponseBody.EventTicket> mTicketsInfo;
    private String mHostAccessToken;
    private String mArchticsAccessToken;
    private boolean mIsLoading;

    TmxTicketsPagerAdapter(FragmentManager fm, List<TmxEventTicketsResponseBody.EventTicket> ticketsInfo, String hostAccessToken, String archticsAccessToken, boolean isLoading) {
        super(fm);
        // The list is copied, so the clear and addAll in swapData change only the adapter's own
        // list. The ticketsInfo argument must be non-null because addAll is called on it.
        mTicketsInfo = new ArrayList<>();
        mTicketsInfo.addAll (ticketsInfo);
        this.mHostAccessToken = hostAccessToken;
        this.mArchticsAccessToken = archticsAccessToken;
        this.mIsLoading = isLoading;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every fragment as gone makes notifyDataSetChanged destroy and recreate all
        // pages, so none keeps a ticket from the old list.
        return POSITION_NONE;
    }

    void swapData(List<TmxEventTicketsResponseBody.EventTicket> ticketsInfo) {

        // Only logs whether the new list equals the current one; the result does not change what
        // follows.
        Log.d("CompareLists", " Lists are the same: " + Boolean.toString(ticketsInfo.equals(this.mTicketsInfo)));

        mTicketsInfo.clear();
        mTicketsInfo.addAll(ticketsInfo);
        notifyDataSetChanged();
    }

    /**
     * Pages already created keep the flag from their bundle; only the broadcast carries the new
     * value to them.
     */
    void setTicketsLoading(boolean isLoading, Context context) {
        mIsLoading = isLoading;

        Intent intent = new Intent("is_loading_action");
        // add data
        intent.putExtra("is_loading", isLoading);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle b = new Bundle();
        b.putInt("page_position", position);
        b.putString("host_access_token", this.mHostAccessToken);
        b.putString("archtics_access_token", this.mArchticsAccessToken);
        // The position must be below getCount(); the ticket object itself goes into the bundle as
        // a Serializable.
        b.putSerializable("ticket_info_object_key", this.mTicketsInfo.get(position));
        b.putBoolean("is_loading", this.mIsLoading);
        return TmxSingleTicketView.newInstance(b);
    }

    @Override
    public int getCount() {
        int length = 0;
        // A null or empty list gives zero pages.
        if (this.mTicketsInfo != null && this.mTicketsInfo.size() > 0) {
            length = this.mTicketsInfo.size();
        }

        return length; //updatable count of tickets
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

}
