/*
 * Shows a list of events as RecyclerView rows, filling each row's image, title, date and venue,
 * ticket counts and a status label from one EventInfo record. onCreateViewHolder inflates a row,
 * and ViewHolder looks up its views once, applies the font helper and adds an accessibility click
 * label. onBindViewHolder then writes every part of the row on each bind, calling setDateAndVenue
 * and handleStatus, which in turn uses getOrderStatuses and showStatusLabel. Images for all
 * adapters go through one static Picasso instance. The list passed to the constructor is kept and
 * later refilled in place by swapList, which then asks the RecyclerView to redraw every row.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventlist.TmxEventListModel.EventInfo;
import com.dranotix.presencesdk.eventlist.TmxEventListView.OnListFragmentInteractionListener;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TmxEventListAdapter extends RecyclerView.Adapter<TmxEventListAdapter.ViewHolder> {

    /**
     * May be null; row taps are dropped in that case.
     */
    private final OnListFragmentInteractionListener mListener;
    /**
     * The caller's own list object, not a copy; swapList clears and refills it, so it must be
     * mutable and non-null when swapList runs.
     */
    private List<EventInfo> mEventInfoList;
    private Picasso mPicasso;
    private static Picasso sPicasso;

    TmxEventListAdapter(Context context, List<TmxEventListModel.EventInfo> items, OnListFragmentInteractionListener onListFragmentInteractionListener) {
        mEventInfoList = items;
        mListener = onListFragmentInteractionListener;
        // All adapters share one Picasso instance built from the application context.
        if (sPicasso == null) {
            // Building from the application context keeps the shared static instance from holding
            // on to whatever shorter-lived context was passed in.
            sPicasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        mPicasso = sPicasso;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row root take its layout params from the
        // RecyclerView while leaving the actual attaching to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presence_sdk_view_events_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rows are recycled, so every view below is set on both sides of each condition; leaving
        // out one branch would show the previous event's icon, count or label.
        final EventInfo eventInfo = mEventInfoList.get(position);
        // An empty link is passed as null rather than as an empty path; a failed load shows the
        // placeholder drawable, and fit() scales the image to the ImageView's size.
        mPicasso.load(TextUtils.isEmpty(eventInfo.mEventImageLink) ? null : eventInfo.mEventImageLink).
                error(R.drawable.presence_sdk_placeholder_event_image)
                .fit()
                .into(holder.mEventImageView);

        // Show the health check icon only when its data is available.
        if (eventInfo.mHealthCheck != null && eventInfo.mHealthCheck.mLargeIcon != null) {
            holder.mHealthCheck.setVisibility(View.VISIBLE);
            mPicasso.load(eventInfo.mHealthCheck.mLargeIcon).error(R.drawable.health_check).fit()
                    .into(holder.mHealthCheck);
        } else {
            holder.mHealthCheck.setVisibility(View.GONE);
        }

        holder.mEventNameView.setText(eventInfo.mEventName);

        if (eventInfo.mStreamingEvent) {
            // Puts the live-stream icon in the right-hand drawable slot of the title; the else
            // branch clears all four slots with zeros.
            holder.mEventNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.presence_sdk_icon_live_stream, 0);
        } else {
            holder.mEventNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Any nonzero count shows the label, with the count formatted into the tickets string.
        if (eventInfo.mTicketCount != 0) {
            holder.mEventTickets.setVisibility(View.VISIBLE);
            holder.mEventTickets.setText(String.format(
                    holder.mEventTickets.getContext().getString(R.string.presence_sdk_event_tickets), eventInfo.mTicketCount));
        } else {
            holder.mEventTickets.setVisibility(View.GONE);
        }

        // Three wordings, chosen by how many transfers are complete. Example: 3 sent with 3
        // complete uses the claimed string; 3 sent with 1 complete passes both numbers, 3 then 1,
        // to the sent-and-claimed string; 3 sent with 0 complete uses the sent string.
        if (eventInfo.mTransferCount > 0) {
            holder.mSentTickets.setVisibility(View.VISIBLE);
            if(eventInfo.mTransferCount == eventInfo.mTransferCompleteCount){
                holder.mSentTickets.setText(String.format(
                    holder.mSentTickets.getContext().getString(R.string.presence_sdk_tickets_claimed), eventInfo.mTransferCount));
            } else if (eventInfo.mTransferCompleteCount > 0) {
                holder.mSentTickets.setText((holder.mSentTickets.getContext().getString(R.string.presence_sdk_tickets_sent_and_claimed, eventInfo.mTransferCount, eventInfo.mTransferCompleteCount)));
            } else {
                holder.mSentTickets.setText(String.format(
                        holder.mSentTickets.getContext().getString(R.string.presence_sdk_tickets_sent), eventInfo.mTransferCount));
            }
        } else {
            holder.mSentTickets.setVisibility(View.GONE);
        }

        // Same three-way choice for resale: 4 listed with 4 sold reads as sold, 4 listed with 2
        // sold fills the sold-and-listed string with 4 then 2, and 4 listed with none sold reads
        // as listed.
        if (eventInfo.mResaleCount > 0) {
            holder.mSoldTickets.setVisibility(View.VISIBLE);
            if(eventInfo.mResaleSoldCount == eventInfo.mResaleCount){
                holder.mSoldTickets.setText(String.format(
                        holder.mSoldTickets.getContext().getString(R.string.presence_sdk_tickets_sold), eventInfo.mResaleCount));
            } else if (eventInfo.mResaleSoldCount > 0) {
                holder.mSoldTickets.setText((holder.mSoldTickets.getContext().getString(R.string.presence_sdk_tickets_sold_and_listed, eventInfo.mResaleCount, eventInfo.mResaleSoldCount)));
            } else {
                holder.mSoldTickets.setText(String.format(
                    holder.mSoldTickets.getContext().getString(R.string.presence_sdk_tickets_listed), eventInfo.mResaleCount));
            }
        } else {
            holder.mSoldTickets.setVisibility(View.GONE);
        }

        setDateAndVenue(holder, eventInfo);

        // Past events get the overlay, the past-event status label and a disabled row, all driven
        // by the same flag.
        holder.enablePastEventOverlay(eventInfo.mIsPastEvent);
        handleStatus(holder, eventInfo);
        holder.mView.setEnabled(!eventInfo.mIsPastEvent);
        // A new listener per bind captures this row's eventInfo, so a recycled row never reports
        // the event it showed before.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(eventInfo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both count as zero rows.
        int size = 0;
        if (mEventInfoList != null && mEventInfoList.size() > 0) {
            size = mEventInfoList.size();
        }
        return size;
    }

    void swapList(List<EventInfo> data) {
        // A null list is ignored: the current rows stay and no redraw is requested.
        if (data == null) {
            return;
        }
        // When the same list object is passed back, clearing it first would also empty the source,
        // so the copy is skipped and only the redraw is requested.
        if ( mEventInfoList != data) {
            mEventInfoList.clear();
            mEventInfoList.addAll(data);
        }
        // Redraws all rows, since no finer change information is kept.
        notifyDataSetChanged();
    }

    private List<String> getOrderStatuses(List<TmxEventListResponseBody.HostOrder> hostOrders) {
        // Duplicates collapse here: two orders both CONFIRMED yield one status, while CONFIRMED
        // plus TICKET_NOTIFICATION yields two. The returned order follows the HashSet, not the
        // input list.
        Set<String> hostOrdersStatusSet = new HashSet<>();
        for (TmxEventListResponseBody.HostOrder order : hostOrders) {
            hostOrdersStatusSet.add(order.mOrderStatus);
        }
        return new ArrayList<>(hostOrdersStatusSet);
    }

    /**
     * Checks run in a fixed priority and the first match wins: past event, then POSTPONED,
     * CANCELLED and RESCHEDULED in the event status with case ignored, then host order statuses
     * for third-party resale. A past event that is also cancelled shows only the past label.
     */
    private void handleStatus(ViewHolder holder, EventInfo eventInfo) {
        if (eventInfo.mIsPastEvent) {
            showStatusLabel(holder, R.string.presence_sdk_past_event, R.color.presence_sdk_past_event_background);
        } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase("POSTPONED")) {
            showStatusLabel(holder, R.string.presence_sdk_event_status_postponed, R.color.presence_sdk_order_status_background);
        } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase("CANCELLED")) {
            showStatusLabel(holder, R.string.presence_sdk_event_status_canceled, R.color.presence_sdk_tm_red);
        } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase("RESCHEDULED")) {
            showStatusLabel(holder, R.string.presence_sdk_event_status_rescheduled, R.color.presence_sdk_event_status_rescheduled_color);
        } else if (eventInfo.mThirdPartyResale && eventInfo.mHostOrders != null && !eventInfo.mHostOrders.isEmpty()) {
            List<String> orderStatuses = getOrderStatuses(eventInfo.mHostOrders);
            // More than one distinct status gets a single combined label instead of picking one of
            // them.
            if (orderStatuses.size() > 1) {
                showStatusLabel(holder, R.string.presence_sdk_order_status_ticket_multiple, R.color.presence_sdk_order_status_background);
            } else if (!orderStatuses.isEmpty() && orderStatuses.get(0).equalsIgnoreCase("CONFIRMED")) {
                showStatusLabel(holder, R.string.presence_sdk_order_status_confirmed, R.color.presence_sdk_order_status_background);
            } else if (!orderStatuses.isEmpty() && orderStatuses.get(0).equalsIgnoreCase("TICKET_NOTIFICATION")) {
                showStatusLabel(holder, R.string.presence_sdk_order_delayed, R.color.presence_sdk_order_status_background);
            } else {
                // Order status other than CONFIRMED and TICKET NOTIFICATION shouldn't display
                holder.mStatusLabel.setVisibility(View.GONE);
            }
        } else {
            holder.mStatusLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the label visible, sets its text and background, and derives the text colour from
     * which background resource was given.
     */
    private void showStatusLabel(ViewHolder holder, int textRes, int colorRes) {
        holder.mStatusLabel.setVisibility(View.VISIBLE);
        holder.mStatusLabel.setText(textRes);
        holder.mStatusLabel.setBackgroundColor(ContextCompat.getColor(holder.mStatusLabel.getContext(), colorRes));
        // Only the order-status background, used by the postponed label and the order labels, gets
        // the dedicated text colour; every other background, such as the past-event or red
        // cancelled one, gets white text.
        int textColorRes = colorRes == R.color.presence_sdk_order_status_background
                ? R.color.presence_sdk_third_party_order_status_text_color
                : android.R.color.white;
        holder.mStatusLabel.setTextColor(ContextCompat.getColor(holder.mStatusLabel.getContext(), textColorRes));
    }

    private void setDateAndVenue(ViewHolder holder, EventInfo eventInfo) {
        // mDisplayDateTime must be non-null, since isEmpty is called on it directly; a non-empty
        // value wins over formatting mEventDate through DateUtil.
        String formattedDate = "";
        if (!eventInfo.mDisplayDateTime.isEmpty()) {
            formattedDate = eventInfo.mDisplayDateTime;
        } else {
            formattedDate = DateUtil.getFormattedDate(
                    holder.mEventDateTimeView.getContext(), eventInfo.mEventDate);
        }
        // With both parts present, date and venue are joined through the format string; with one
        // part missing, the other is shown alone. If the date is empty the venue is shown even
        // when it is empty too, leaving a visible but blank line.
        if (!TextUtils.isEmpty(formattedDate) && !TextUtils.isEmpty(eventInfo.mEventVenue)){
            holder.mEventDateTimeView.setVisibility(View.VISIBLE);
            holder.mEventDateTimeView.setText(
                    holder.mEventDateTimeView.getContext().getString(R.string.presence_sdk_event_date_venue,
                            formattedDate, eventInfo.mEventVenue));
        } else if (TextUtils.isEmpty(formattedDate)){
            holder.mEventDateTimeView.setVisibility(View.VISIBLE);
            holder.mEventDateTimeView.setText(eventInfo.mEventVenue);
        } else if (TextUtils.isEmpty(eventInfo.mEventVenue)){
            holder.mEventDateTimeView.setVisibility(View.VISIBLE);
            holder.mEventDateTimeView.setText(formattedDate);
        } else {
            holder.mEventDateTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds a row's views, found once at creation so later binds do not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final AppCompatTextView mEventDateTimeView;
        final AppCompatTextView mEventNameView;
        final ImageView mEventImageView;
        final ImageView mHealthCheck;
        final AppCompatTextView mEventTickets;
        final AppCompatTextView mSentTickets;
        final AppCompatTextView mSoldTickets;
        final View mPastEventOverlay;
        final TextView mStatusLabel;
        final ConstraintLayout mEventContainer;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mEventDateTimeView = view.findViewById(R.id.presence_sdk_tv_event_date);
            mEventNameView = view.findViewById(R.id.presence_sdk_tv_event_title);
            mEventImageView = view.findViewById(R.id.presence_sdk_iv_event_image);
            mHealthCheck = view.findViewById(R.id.health_check);
            mEventTickets = view.findViewById(R.id.presence_sdk_tv_ticket_count);
            mSentTickets = view.findViewById(R.id.presence_sdk_tv_sent);
            mSoldTickets = view.findViewById(R.id.presence_sdk_tv_sold);
            mPastEventOverlay = view.findViewById(R.id.presence_sdk_past_event_overlay_main);
            mStatusLabel = view.findViewById(R.id.presence_sdk_status_label);
            mEventContainer = view.findViewById(R.id.presence_sdk_event_layout);
            // These text views get their font from TypeFaceUtil in one call; the image views and
            // the overlay are left out.
            List<View> widgetsToChangeFont = new ArrayList<>();
            widgetsToChangeFont.add(mEventDateTimeView);
            widgetsToChangeFont.add(mEventNameView);
            widgetsToChangeFont.add(mEventTickets);
            widgetsToChangeFont.add(mSentTickets);
            widgetsToChangeFont.add(mSoldTickets);
            widgetsToChangeFont.add(mStatusLabel);
            TypeFaceUtil.setTypeFace(widgetsToChangeFont);
            // The delegate sits on the container rather than on mView and adds a click action
            // labelled with the double-tap string, so accessibility services announce that text
            // for the tap.
            ViewCompat.setAccessibilityDelegate(mEventContainer, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);

                    AccessibilityNodeInfoCompat.AccessibilityActionCompat customClick =
                            new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK,
                                    mView.getContext().getString(R.string.presence_sdk_double_tap_tickets));
                    info.addAction(customClick);
                }
            });
        }

        /**
         * Visibility and enabled state move together, so a hidden overlay is also disabled.
         */
        void enablePastEventOverlay(boolean enable) {
            mPastEventOverlay.setVisibility(enable ? View.VISIBLE : View.GONE);
            mPastEventOverlay.setEnabled(enable);
        }

        @Override
        public String toString() {
            // Appends the event title in quotes to the default description, which helps tell
            // holders apart in logs.
            return super.toString() + " '" + mEventNameView.getText() + "'";
        }
    }
}
