/*
 * Lists the seats of one group as selectable items, each with a branded label and a checkbox.
 * Binding shows "ticket N" for general-admission or unlabelled seats, or the seat label otherwise.
 * The checkbox is checked when mSelectedTickets contains the ticket. A row click sends the ticket
 * to SeatSelectedListener and flips the checkbox at once. The owner replaces the data through
 * setSeatGroup and setSelectedTickets, which do not notify, so it must call notifyDataSetChanged
 * itself.
 */
package com.dranotix.presencesdk.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

class TmxSpecificSeatAdapter extends RecyclerView.Adapter<TmxSpecificSeatAdapter.SeatHolder> {
    private Context mContext;
    private SeatSelectedListener mListener;
    private List<TmxEventTicketsResponseBody.EventTicket> mSeatGroup;
    /**
     * Starts empty, so items bound before setSelectedTickets all show unchecked; the setter keeps
     * the caller's list itself, so later changes to that list appear on the next bind.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets = new ArrayList<>();

    class SeatHolder extends RecyclerView.ViewHolder {
        AppCompatTextView mTvSeatNumber;
        AppCompatCheckBox mCbSeat;

        SeatHolder(View itemView) {
            super(itemView);
            // Each holder tints the top-rounded background with the branding ticket colour and
            // draws the label in the theme colour.
            GradientDrawable specificSeatDrawable = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.presence_sdk_top_rounded_blue_background);
            specificSeatDrawable.setColor(PresenceSdkBrandingColor.getTicketColor(mContext));
            mTvSeatNumber = itemView.findViewById(R.id.presence_sdk_tv_specific_seat_number);
            mTvSeatNumber.setBackground(specificSeatDrawable);
            mTvSeatNumber.setTextColor(PresenceSdkThemeUtil.getTheme(mContext).getColor());
            mCbSeat = itemView.findViewById(R.id.presence_sdk_seat_selected_chb);
            // The whole row, not just the checkbox, triggers selection.
            itemView.setOnClickListener(seatListener);

            List<View> widgetsToSetFont = new ArrayList<>();
            widgetsToSetFont.add(mTvSeatNumber);
            TypeFaceUtil.setTypeFace(widgetsToSetFont);
        }

        private View.OnClickListener seatListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION means the item is no longer bound to adapter data, so the click is
                // dropped rather than indexing the list with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                TmxEventTicketsResponseBody.EventTicket ticket = mSeatGroup.get(position);
                mListener.onSeatSelected(ticket);
                // This flip is local only; the next bind resets the checkbox from
                // mSelectedTickets, so it only sticks if the listener's owner updates that list.
                mCbSeat.setChecked(!mCbSeat.isChecked());
            }
        };
    }

    TmxSpecificSeatAdapter(@NonNull Context context, @NonNull List<TmxEventTicketsResponseBody.EventTicket> seatGroup, @NonNull SeatSelectedListener listener) {
        mContext = context;
        mListener = listener;
        mSeatGroup = seatGroup;
    }

    @NonNull
    @Override
    public TmxSpecificSeatAdapter.SeatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.presence_sdk_view_seat_selection_item, parent, false);
        return new TmxSpecificSeatAdapter.SeatHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TmxSpecificSeatAdapter.SeatHolder holder, int position) {
        TmxEventTicketsResponseBody.EventTicket ticket = mSeatGroup.get(position);

        String titleString;
        String numberString;
        // General-admission seats and seats without a label are numbered by 1-based position, e.g.
        // position 2 shows "3" after the ticket title; all others show their own seat label.
        if ("GA".equalsIgnoreCase(ticket.mSeatType) || TextUtils.isEmpty(ticket.mSeatLabel)) {
            titleString = mContext.getString(R.string.presence_sdk_resale_specific_seat_info_ticket);
            numberString = String.valueOf(position + 1);
        } else {
            titleString = mContext.getString(R.string.presence_sdk_resale_specific_seat_info_name);
            numberString = ticket.mSeatLabel;
        }

        holder.mTvSeatNumber.setText(String.format("%s %s", titleString, numberString));
        // The tag keeps the raw seat label even when a position number is displayed.
        holder.mTvSeatNumber.setTag(ticket.mSeatLabel);
        // Matching uses EventTicket equality, so the selected list must hold tickets that compare
        // equal to those in mSeatGroup.
        boolean isSelected = mSelectedTickets.contains(ticket);
        holder.mCbSeat.setChecked(isSelected);
    }

    List<TmxEventTicketsResponseBody.EventTicket> getSeatGroup() {
        return mSeatGroup;
    }

    void setSeatGroup(@NonNull List<TmxEventTicketsResponseBody.EventTicket> mSeatGroup) {
        this.mSeatGroup = mSeatGroup;
    }

    void setSelectedTickets(@NonNull List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets) {
        this.mSelectedTickets = mSelectedTickets;
    }

    @Override
    public int getItemCount() {
        // A null group gives zero items instead of failing.
        if (mSeatGroup == null || mSeatGroup.isEmpty()) {
            return 0;
        } else {
            return mSeatGroup.size();
        }
    }

    interface SeatSelectedListener {
        void onSeatSelected(TmxEventTicketsResponseBody.EventTicket ticket);
    }
}
