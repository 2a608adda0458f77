/*
 * Shows one row per ticket group, each with a section and row title, a ticket count and a nested
 * horizontal TmxSpecificSeatAdapter listing that group's seats. Row positions map to map keys
 * taken once in the constructor, in the map's iteration order. A seat tap in a nested list is
 * turned into a group key and ticket pair for a GroupSelectedListener. The resulting selection
 * comes back through setGroupTicketSelected, which records the selected group's position and
 * tickets and rebinds every row, dimming rows of other groups.
 */
package com.dranotix.presencesdk.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for handling groups of tickets that can be selected.
 */
class TmxSpecificSeatGroupAdapter
        extends RecyclerView.Adapter<TmxSpecificSeatGroupAdapter.GroupHolder> {

    private static final String TAG = TmxSpecificSeatGroupAdapter.class.getSimpleName();

    /**
     * Opacity of a row's nested seat list; rows outside the selected group drop to 30%.
     */
    private static final float ALPHA_ENABLED = 1.0f;
    private static final float ALPHA_DISABLED = 0.3f;

    private Map<String, List<TmxEventTicketsResponseBody.EventTicket>> mTicketsMap;
    private GroupSelectedListener mListener;
    private Context mContext;
    private String[] ticketMapKeys;
    /**
     * -1 means no group is selected, which onBindViewHolder treats as every row enabled.
     */
    private int selectedGroupPosition = -1;
    private List<TmxEventTicketsResponseBody.EventTicket> selectedTickets = new ArrayList<>();

    TmxSpecificSeatGroupAdapter(@NonNull Context context,
                                @NonNull final Map<String,
                                        List<TmxEventTicketsResponseBody.EventTicket>> ticketsMap,
                                @NonNull final GroupSelectedListener listener) {
        super();
        mContext = context;
        mTicketsMap = ticketsMap;
        mListener = listener;

        // Fixes the position to key mapping; getTickets in the selection logic indexes keys the
        // same way.
        ticketMapKeys = mTicketsMap.keySet().toArray(new String[mTicketsMap.size()]);
    }

    void setGroupTicketSelected(String selectedGroupKey,
                                List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        // Resetting to -1 first means a key that matches no row, such as the empty key left after
        // the last ticket is removed, dims nothing. With keys [A, B, C] and key "B" the loop stops
        // at position 1.
        selectedGroupPosition = -1;
        for (int position = 0; position < ticketMapKeys.length; position++) {
            if (ticketMapKeys[position].equals(selectedGroupKey)) {
                selectedGroupPosition = position;
                break;
            }
        }
        this.selectedTickets = selectedTickets;
        // A full refresh is needed because the dimming of every row depends on the selected
        // position.
        notifyDataSetChanged();
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.presence_sdk_view_group_seat_selection_row, parent, false);

        return new GroupHolder(itemView);
    }

    class GroupHolder extends RecyclerView.ViewHolder {
        private RecyclerView seatSelectionRv;
        private AppCompatTextView mTvGroupName;
        private AppCompatTextView mTvGroupTotalTickets;

        GroupHolder(View itemView) {
            super(itemView);

            seatSelectionRv = itemView.findViewById(R.id.presence_sdk_seat_selection_rv);
            mTvGroupName = itemView.findViewById(R.id.presence_sdk_group_title_tv);
            mTvGroupTotalTickets = itemView.findViewById(R.id.presence_sdk_tickets_count_tv);
            List<View> widgetsToSetFonts = new ArrayList<>();
            widgetsToSetFonts.add(mTvGroupName);
            widgetsToSetFonts.add(mTvGroupTotalTickets);
            TypeFaceUtil.setTypeFace(widgetsToSetFonts);
        }

        /**
         * Adds the group key for the holder's current position, so a recycled holder reports the
         * group it now shows rather than the one it was created for.
         */
        private TmxSpecificSeatAdapter.SeatSelectedListener groupSelectedListener =
                new TmxSpecificSeatAdapter.SeatSelectedListener() {

                    @Override
                    public void onSeatSelected(TmxEventTicketsResponseBody.EventTicket ticket) {
                        int position = getAdapterPosition();
                        if (position >= 0 && position < ticketMapKeys.length) {
                            mListener.onSeatGroupSelected(ticketMapKeys[position], ticket);
                        }
                    }
                };

    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {

        assignSeatGroupInfo(holder, position);

        List<TmxEventTicketsResponseBody.EventTicket> ticketList =
                mTicketsMap.get(ticketMapKeys[position]);

        // The layout manager and nested adapter are created only on a holder's first bind;
        // recycled holders reuse them and only swap the seat list.
        if (holder.seatSelectionRv.getLayoutManager() == null) {
            holder.seatSelectionRv
                    .setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        }

        TmxSpecificSeatAdapter adapter;
        if (holder.seatSelectionRv.getAdapter() == null) {
            adapter = new TmxSpecificSeatAdapter(mContext, ticketList, holder.groupSelectedListener);
            holder.seatSelectionRv.setAdapter(adapter);
        } else {
            adapter = (TmxSpecificSeatAdapter) holder.seatSelectionRv.getAdapter();
            // The seat list is replaced only when List equality says it differs from the one
            // already shown.
            if (!adapter.getSeatGroup().equals(ticketList)) {
                adapter.setSeatGroup(ticketList);
            }
        }

        // Every nested adapter gets the same selected list, so only seats in that list are
        // checked, whatever row they sit in.
        adapter.setSelectedTickets(selectedTickets);
        // Needed because setSeatGroup and setSelectedTickets do not notify on their own.
        adapter.notifyDataSetChanged();

        // Enable/disable group row
        boolean isEnabled = selectedGroupPosition == -1 || position == selectedGroupPosition;
        holder.seatSelectionRv.setAlpha(isEnabled ? ALPHA_ENABLED : ALPHA_DISABLED);
    }

    private void assignSeatGroupInfo(GroupHolder holder, int position) {
        List<TmxEventTicketsResponseBody.EventTicket> tickets =
                mTicketsMap.get(ticketMapKeys[position]);

        if (tickets != null && !tickets.isEmpty()) {
            String row = "";
            StringBuilder builder = new StringBuilder();
            builder.append("Sec ").append(tickets.get(0).mSectionLabel);

            String sec = tickets.get(0).mSectionLabel;
            // For GA seats the row part is added only when a row label exists; other seat types
            // always get it. Section 101, row C gives "Sec 101, Row C".
            if ("GA".equalsIgnoreCase(tickets.get(0).mSeatType)) {
                if (!TextUtils.isEmpty(tickets.get(0).mRowLabel)) {
                    builder.append(", ").append("Row ").append(tickets.get(0).mRowLabel);
                    row = tickets.get(0).mRowLabel;
                }
            } else {
                builder.append(", ").append("Row ").append(tickets.get(0).mRowLabel);
                row = tickets.get(0).mRowLabel;
            }
            holder.mTvGroupName.setText(builder.toString());
            // The tag joins section and row with a colon; a GA group with no row label gives
            // "101:".
            holder.mTvGroupName.setTag(sec + ":" + row);

            // The count picks the plural form and is also passed as the format argument.
            holder.mTvGroupTotalTickets.setText(
                    mContext.getResources().getQuantityString(R.plurals.presence_sdk_resale_ticket_group_count,
                            tickets.size(), tickets.size()));
        } else {
            // A null or empty group only logs and leaves the row's texts as they were.
            Log.d(TAG, "Empty ticket list.");
        }
    }

    @Override
    public int getItemCount() {
        return mTicketsMap.size();
    }

    interface GroupSelectedListener {
        void onSeatGroupSelected(String key, TmxEventTicketsResponseBody.EventTicket eventTicket);
    }
}
