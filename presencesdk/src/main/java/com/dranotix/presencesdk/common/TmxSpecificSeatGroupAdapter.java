/*
 * Shows one row per key of a grouped ticket map. Each row has a header with section, row and
 * ticket count, plus a nested horizontal TmxSpecificSeatAdapter of its seats. Keys are copied into
 * an array at construction, and adapter positions index that array. A seat click goes from the
 * inner adapter to the row's listener, which adds the row's key and the current selection before
 * calling GroupSelectedListener. The owner then calls setGroupTicketSelected, which finds the
 * selected row, stores the tickets and rebinds every row, dimming the other groups. Position 0 can
 * use a layout that also shows an info message.
 */
package com.dranotix.presencesdk.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class TmxSpecificSeatGroupAdapter extends RecyclerView.Adapter<TmxSpecificSeatGroupAdapter.GroupHolder> {

    private static final String TAG = TmxSpecificSeatGroupAdapter.class.getSimpleName();
    private static final float ALPHA_ENABLED = 1f;
    private static final float ALPHA_DISABLED = 0.3f;
    /**
     * Positions index this array, so its order, taken from the map's iteration order, fixes the
     * row order.
     */
    private String[] ticketMapKeys;
    private Context mContext;
    private Map<String, List<TmxEventTicketsResponseBody.EventTicket>> mTicketsMap;
    private GroupSelectedListener mListener;
    /**
     * -1 means no group is selected, in which case every row is drawn enabled.
     */
    private int selectedGroupPosition = -1;
    private List<TmxEventTicketsResponseBody.EventTicket> selectedTickets = new ArrayList<>();
    private static final int GROUP_HOLDER_WITH_MESSAGE = 0;
    private static final int GROUP_HOLDER = 1;
    private String mInfoText;

    interface GroupSelectedListener {
        void onSeatGroupSelected(String groupKey, TmxEventTicketsResponseBody.EventTicket ticket, String selectedGroupKey, List<TmxEventTicketsResponseBody.EventTicket> selectedTickets);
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

        int getSeatGroupType() {
            return GROUP_HOLDER;
        }

        private TmxSpecificSeatAdapter.SeatSelectedListener groupSelectedListener = new TmxSpecificSeatAdapter.SeatSelectedListener() {
            @Override
            public void onSeatSelected(TmxEventTicketsResponseBody.EventTicket ticket) {
                int position = getAdapterPosition();
                // The bounds check also rejects NO_POSITION (-1) from a holder that is no longer
                // bound.
                if (position >= 0 && position < ticketMapKeys.length) {
                    String currentSelectedGroupKey = getSelectedGroupKey();
                    // The adapter's own selectedTickets list is passed, not a copy.
                    mListener.onSeatGroupSelected(ticketMapKeys[position], ticket, currentSelectedGroupKey, selectedTickets);
                }
            }
        };
    }

    class GroupWithMessageHolder extends GroupHolder {

        private TextView mMessage;

        GroupWithMessageHolder(View itemView) {
            super(itemView);
            mMessage = itemView.findViewById(R.id.presence_sdk_tv_message);
        }

        @Override
        int getSeatGroupType() {
            return GROUP_HOLDER_WITH_MESSAGE;
        }

        void setText(String text) {
            mMessage.setText(text);
        }
    }

    TmxSpecificSeatGroupAdapter(@NonNull Context context, @NonNull Map<String, List<TmxEventTicketsResponseBody.EventTicket>> ticketsMap, @NonNull GroupSelectedListener listener, String infoText) {
        mContext = context;
        mTicketsMap = ticketsMap;
        mListener = listener;
        // Snapshot of the keys; later changes to the map's key set are not reflected here.
        ticketMapKeys = mTicketsMap.keySet().toArray(new String[mTicketsMap.size()]);
        mInfoText = infoText;
    }

    void setGroupTicketSelected(String selectedGroupKey, @NonNull List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        // A key that matches no entry, including "" from getSelectedGroupKey or null, leaves -1,
        // which clears the selection and re-enables all rows.
        int newSelectedGroupPosition = -1;
        for (int position = 0; position < ticketMapKeys.length; position++) {
            if (ticketMapKeys[position].equals(selectedGroupKey)) {
                newSelectedGroupPosition = position;
                break;
            }
        }
        selectedGroupPosition = newSelectedGroupPosition;
        this.selectedTickets = selectedTickets;
        // A full rebind is needed because both dimming and checkbox state in every row depend on
        // the new selection.
        notifyDataSetChanged();
    }

    List<TmxEventTicketsResponseBody.EventTicket> getSelectedTickets() {
        return selectedTickets;
    }

    String getSelectedGroupKey() {
        // Returns "" when nothing is selected, which the listener receives as the current key.
        return selectedGroupPosition >= 0 ? ticketMapKeys[selectedGroupPosition] : "";
    }

    @NotNull
    @Override
    public GroupHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Position 0 gets the message layout only when there is info text; otherwise it gets a
        // plain GroupHolder.
        if (viewType == GROUP_HOLDER_WITH_MESSAGE && !TextUtils.isEmpty(mInfoText)) {
            return new GroupWithMessageHolder(inflateView(parent, R.layout.presence_sdk_pod_seating_info_message));
        } else {
            return new GroupHolder(inflateView(parent, R.layout.presence_sdk_view_group_seat_selection_row));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row can carry the message; onCreateViewHolder still decides whether it
        // actually does.
        if (position == 0) {
            return GROUP_HOLDER_WITH_MESSAGE;
        } else {
            return GROUP_HOLDER;
        }
    }

    @Override
    public void onBindViewHolder(@NotNull final GroupHolder holder, int position) {
        // Checks the holder's type rather than the position, since position 0 may hold a plain
        // GroupHolder when the info text is empty, and casting it would fail.
        if (holder.getSeatGroupType() == GROUP_HOLDER_WITH_MESSAGE) {
            GroupWithMessageHolder groupWithMessageHolder = (GroupWithMessageHolder) holder;
            groupWithMessageHolder.setText(mInfoText);
        }

        assignSeatGroupInfo(holder, position);
        List<TmxEventTicketsResponseBody.EventTicket> ticketList = mTicketsMap.get(ticketMapKeys[position]);

        //Setup the SeatSelectionRecyclerView
        if (holder.seatSelectionRv.getLayoutManager() == null) {
            // Holders are recycled, so the horizontal layout manager is attached only once per
            // holder.
            holder.seatSelectionRv.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        }
        TmxSpecificSeatAdapter adapter;
        // A recycled holder keeps its inner adapter; the seat group is swapped only when the lists
        // differ by equals.
        if (holder.seatSelectionRv.getAdapter() == null) {
            adapter = new TmxSpecificSeatAdapter(mContext, ticketList, holder.groupSelectedListener);
            holder.seatSelectionRv.setAdapter(adapter);
        } else {
            adapter = (TmxSpecificSeatAdapter) holder.seatSelectionRv.getAdapter();
            if (!adapter.getSeatGroup().equals(ticketList)) {
                adapter.setSeatGroup(ticketList);
            }
        }
        // The selection and a refresh are pushed on every bind, because the inner setters do not
        // notify on their own.
        adapter.setSelectedTickets(selectedTickets);
        adapter.notifyDataSetChanged();

        // For example, with row 1 selected, rows 0 and 2 are drawn at 0.3 alpha; only the look
        // changes, and their seats still report clicks.
        boolean isEnabled = (selectedGroupPosition == -1 || position == selectedGroupPosition);
        holder.seatSelectionRv.setAlpha(isEnabled ? ALPHA_ENABLED : ALPHA_DISABLED);

    }

    private View inflateView(ViewGroup parent, @LayoutRes int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    private void assignSeatGroupInfo(GroupHolder holder, int position) {
        // A null or empty group returns without setting the header text, tag or description.
        List<TmxEventTicketsResponseBody.EventTicket> tickets = mTicketsMap.get(ticketMapKeys[position]);
        if (tickets == null || tickets.isEmpty()) {
            Log.d(TAG, "Empty ticket list.");
            return;
        }
        String row = "";
        StringBuilder builder = new StringBuilder();
        StringBuilder builderDescription = new StringBuilder();
        // Section and row come from the first ticket only.
        builder.append(mContext.getString(R.string.presence_sdk_section_title_label)).append(" ").append(tickets.get(0).mSectionLabel);
        builderDescription.append(mContext.getString(R.string.presence_sdk_section)).append(" ").append(tickets.get(0).mSectionLabel);
        String sec = tickets.get(0).mSectionLabel;
        // The row is left out only when the first ticket is general admission and has no row
        // label; a general-admission ticket with a row label still shows it.
        if (!("GA".equalsIgnoreCase(tickets.get(0).mSeatType)) || !TextUtils.isEmpty(tickets.get(0).mRowLabel)) {
            builder.append(", ").append(mContext.getString(R.string.presence_sdk_row_title_label)).append(" ").append(tickets.get(0).mRowLabel);
            builderDescription.append(", ").append(mContext.getString(R.string.presence_sdk_row_title_label)).append(" ").append(tickets.get(0).mRowLabel);
            row = tickets.get(0).mRowLabel;
        }
        String groupName = builder.toString();
        String groupNameDescription = builderDescription.toString();
        // The plural resource picks the one-or-many form from the group size.
        String totalTickets = mContext.getResources().getQuantityString(R.plurals.presence_sdk_resale_ticket_group_count, tickets.size(), tickets.size());
        holder.mTvGroupName.setText(groupName);
        // The tag is "section:row" with an empty row when the row is omitted, e.g. "101:".
        holder.mTvGroupName.setTag(sec + ":" + row);
        holder.mTvGroupTotalTickets.setText(totalTickets);
        // The description uses the spoken section string rather than the title label.
        holder.mTvGroupName.setContentDescription(groupNameDescription);
    }

    @Override
    public int getItemCount() {
        // The count comes from the map, while binding indexes ticketMapKeys, so both must have the
        // same size.
        return mTicketsMap.size();
    }
}
