/*
 * Shows the seats of one group as items in a horizontal list, each with a label and a checkbox
 * that is checked when the ticket is in a selected list supplied by the caller. A tap does not
 * change the selection here; it only passes the ticket to a SeatSelectedListener, and the owner
 * pushes the new selection back through setSelectedTickets. The setters only swap references, so
 * the owner must call notifyDataSetChanged after them. Checked state is worked out again on each
 * bind from list membership.
 */
package com.dranotix.presencesdk.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class is responsible for showing each available seat in horizontal RecyclerView.
 * Also handles selected and deselected seats operations.
 */
class TmxSpecificSeatAdapter extends RecyclerView.Adapter<TmxSpecificSeatAdapter.SeatHolder> {

    private List<TmxEventTicketsResponseBody.EventTicket> mSeatGroup;
    private SeatSelectedListener mListener;
    /**
     * Starts empty so onBindViewHolder can call contains before setSelectedTickets runs; the
     * setter keeps the caller's list object, so later changes to that list show up on the next
     * bind.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets = new ArrayList<>();
    private Context mContext;

    TmxSpecificSeatAdapter(@NonNull Context context,
                           @NonNull List<TmxEventTicketsResponseBody.EventTicket> seatGroup,
                           @NonNull final SeatSelectedListener listener) {
        super();
        mContext = context;
        mListener = listener;
        mSeatGroup = seatGroup;
    }

    @Override
    public SeatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presence_sdk_view_seat_selection_item, parent, false);

        return new SeatHolder(itemView);
    }

    class SeatHolder extends RecyclerView.ViewHolder {
        AppCompatTextView mTvSeatNumber;
        AppCompatCheckBox mCbSeat;

        SeatHolder(View itemView) {
            super(itemView);
            GradientDrawable specificSeatDrawable =
                    (GradientDrawable) mContext.getResources()
                            .getDrawable(R.drawable.presence_sdk_top_rounded_blue_background);

            // The drawable is tinted with the branding colour before it becomes the seat label's
            // background.
            specificSeatDrawable.setColor(
                    PresenceSdkBrandingColor.getBrandingColor(mContext));

            mTvSeatNumber =
                    itemView.findViewById(R.id.presence_sdk_tv_specific_seat_number);
            mTvSeatNumber.setBackground(specificSeatDrawable);
            mTvSeatNumber.setTextColor(PresenceSdkThemeUtil.getTheme(mContext).getColor());
            mCbSeat = itemView.findViewById(R.id.presence_sdk_seat_selected_chb);
            // Field initializers run right after super(), so seatListener is already set when this
            // line runs; it is attached to the whole item view.
            itemView.setOnClickListener(seatListener);
            List<View> widgetsToSetFont = new ArrayList<>();
            widgetsToSetFont.add(mTvSeatNumber);
            TypeFaceUtil.setTypeFace(widgetsToSetFont);
        }

        private View.OnClickListener seatListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The range check skips clicks when getAdapterPosition returns NO_POSITION (-1)
                // during layout changes, or when a stale position is past the end of a seat list
                // that setSeatGroup replaced.
                int position = getAdapterPosition();
                if (position >= 0 && position < mSeatGroup.size()) {
                    TmxEventTicketsResponseBody.EventTicket ticket =
                            mSeatGroup.get(position);
                    mListener.onSeatSelected(ticket);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(SeatHolder holder, int position) {
        TmxEventTicketsResponseBody.EventTicket ticket = mSeatGroup.get(position);

        String titleString;
        String numberString;
        // GA seats and seats with no label are numbered by list position, so the third item shows
        // the ticket string followed by "3"; all other seats show their seat label.
        if ("GA".equalsIgnoreCase(ticket.mSeatType)
                || TextUtils.isEmpty(ticket.mSeatLabel)) {
            titleString =
                    mContext.getString(R.string.presence_sdk_resale_specific_seat_info_ticket);
            numberString = String.valueOf(position + 1);
        } else {
            titleString = mContext.getString(R.string.presence_sdk_resale_specific_seat_info_name);
            numberString = ticket.mSeatLabel;
        }
        holder.mTvSeatNumber.setText(String.format("%s %s", titleString, numberString));
        holder.mTvSeatNumber.setTag(ticket.mSeatLabel);
        // Membership relies on EventTicket equality, the same test the selection logic uses.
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
        // A null or empty seat group both give zero items.
        return (mSeatGroup != null && !mSeatGroup.isEmpty()) ? mSeatGroup.size() : 0;
    }

    interface SeatSelectedListener {
        void onSeatSelected(TmxEventTicketsResponseBody.EventTicket ticket);
    }
}
