/*
 * Renders each EventInfo as a card with an event image loaded through a shared Picasso instance, a
 * name, a date/venue line, ticket, sent and sold count lines, and a status label. The adapter
 * keeps its own list instance: swapList copies new contents into it and then triggers a full
 * refresh. Past events get an overlay and a disabled row, and tapping a row passes that row's
 * EventInfo to the listener. Each ViewHolder looks up its child views and applies the typeface
 * once, when it is created.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TmxEventListRecyclerViewAdapter extends RecyclerView.Adapter<TmxEventListRecyclerViewAdapter.ViewHolder> {

    private final TmxEventListView.OnListFragmentInteractionListener mListener;
    private List<TmxEventListModel.EventInfo> mValues;
    private Picasso mPicasso;
    private GradientDrawable mGradientDrawable;
    private Context mContext;

    TmxEventListRecyclerViewAdapter(Context context, List<TmxEventListModel.EventInfo> items,
                                    TmxEventListView.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;

        // All adapters share one Picasso instance built from the application context.
        mPicasso = TmxEventListAdapter.getSharedPicasso(mContext);

        mGradientDrawable = new GradientDrawable();
        mGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        mGradientDrawable.setColor(Color.rgb(47, 50, 58));
    }

    /**
     * A null list is ignored. A different list has its contents copied into mValues, so the
     * adapter never holds the caller's list. The identity check matters because clearing mValues
     * when data is that same list would empty both before addAll runs.
     */
    void swapList(List<TmxEventListModel.EventInfo> data) {
        if (data == null) {
            return;
        }

        if (mValues != data) {
            mValues.clear();
            mValues.addAll(data);
        }

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presence_sdk_fragment_events, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final TmxEventListModel.EventInfo eventInfo = mValues.get(position);
        // On a failed load the placeholder image is shown; fit() scales the image to the view's
        // size.
        mPicasso.load(eventInfo.mEventImageLink)
                .error(R.drawable.presence_sdk_placeholder_event_image)
                .fit()
                .into(holder.mEventImageView);
        holder.mEventNameView.setText(eventInfo.mEventName);

        // A zero ticket count hides the ticket line entirely.
        if (eventInfo.mTicketCount != 0) {
            holder.mEventTickets.setVisibility(View.VISIBLE);
            holder.mEventTickets.setText(String.format(mContext.getString(R.string.presence_sdk_event_tickets),
                    eventInfo.mTicketCount));
        } else {
            holder.mEventTickets.setVisibility(View.GONE);
        }

        // All transfers complete shows the claimed text; some complete shows both counts; none
        // complete shows only the sent count. Example: transfer 3 and complete 1 gives the
        // sent-and-claimed text with 3 and 1.
        if (eventInfo.mTransferCount > 0) {
            holder.mSentTickets.setVisibility(View.VISIBLE);
            if (eventInfo.mTransferCount == eventInfo.mTransferCompleteCount) {
                holder.mSentTickets.setText(String.format(mContext.getString(R.string.presence_sdk_tickets_claimed),
                        eventInfo.mTransferCount));
            } else if (eventInfo.mTransferCompleteCount > 0) {
                holder.mSentTickets.setText(mContext.getString(R.string.presence_sdk_tickets_sent_and_claimed,
                        eventInfo.mTransferCount,
                        eventInfo.mTransferCompleteCount));
            } else {
                holder.mSentTickets.setText(String.format(mContext.getString(R.string.presence_sdk_tickets_sent),
                        eventInfo.mTransferCount));
            }
        } else {
            holder.mSentTickets.setVisibility(View.GONE);
        }

        // This follows the same pattern for resale. Example: resale 2 and sold 2 gives the sold
        // text with 2; resale 2 and sold 0 gives the listed text.
        if (eventInfo.mResaleCount > 0) {
            holder.mSoldTickets.setVisibility(View.VISIBLE);
            if (eventInfo.mResaleSoldCount == eventInfo.mResaleCount) {
                holder.mSoldTickets.setText(String.format(mContext.getString(R.string.presence_sdk_tickets_sold),
                        eventInfo.mResaleCount));
            } else if (eventInfo.mResaleSoldCount > 0) {
                holder.mSoldTickets.setText(mContext.getString(R.string.presence_sdk_tickets_sold_and_listed,
                        eventInfo.mResaleCount,
                        eventInfo.mResaleSoldCount));
            } else {
                holder.mSoldTickets.setText(String.format(mContext.getString(R.string.presence_sdk_tickets_listed),
                        eventInfo.mResaleCount));
            }
        } else {
            holder.mSoldTickets.setVisibility(View.GONE);
        }

        // Both date and venue present gives the combined text. An empty formatted date shows the
        // venue alone, even when the venue is also empty. Otherwise the date is shown alone.
        String formattedDate = DateUtil.getFormattedDate(eventInfo.mEventDate);
        if (!TextUtils.isEmpty(formattedDate) && !TextUtils.isEmpty(eventInfo.mEventVenue)) {
            holder.mEventDateTimeView.setVisibility(View.VISIBLE);
            holder.mEventDateTimeView.setText(mContext.getString(R.string.presence_sdk_event_date_venue,
                    formattedDate,
                    eventInfo.mEventVenue));
        } else if (TextUtils.isEmpty(formattedDate)) {
            holder.mEventDateTimeView.setVisibility(View.VISIBLE);
            holder.mEventDateTimeView.setText(eventInfo.mEventVenue);
        } else if (TextUtils.isEmpty(eventInfo.mEventVenue)) {
            holder.mEventDateTimeView.setVisibility(View.VISIBLE);
            holder.mEventDateTimeView.setText(formattedDate);
        } else {
            holder.mEventDateTimeView.setVisibility(View.GONE);
        }

        // The overlay and the disabled row both follow mIsPastEvent, and the status label for past
        // events is chosen first in handleStatus.
        holder.enablePastEventOverlay(eventInfo.mIsPastEvent);
        handleStatus(holder, eventInfo);

        holder.mView.setEnabled(!eventInfo.mIsPastEvent);

        // A fresh listener is attached on every bind so that it captures the EventInfo for this
        // position; a null mListener makes the tap a no-op.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(eventInfo);
                }
            }
        });
    }

    /**
     * Collapses the orders to their distinct statuses; a HashSet does not keep order, which is
     * acceptable because callers only check the size or read the single element.
     */
    private List<String> getOrderStatuses(List<TmxEventListResponseBody.HostOrder> hostOrders) {
        Set<String> hostOrdersStatusSet = new HashSet<>();
        for (TmxEventListResponseBody.HostOrder order : hostOrders) {
            hostOrdersStatusSet.add(order.mOrderStatus);
        }
        return new ArrayList<>(hostOrdersStatusSet);
    }

    /**
     * The label is chosen by priority: past event, then postponed, cancelled or rescheduled
     * (ignoring case), then third-party resale orders. More than one distinct order status gives
     * the "multiple" label; a single CONFIRMED or TICKET_NOTIFICATION status gives its own label;
     * anything else hides the label. Example: two CONFIRMED orders collapse to one status and show
     * the confirmed label.
     */
    private void handleStatus(ViewHolder holder, TmxEventListModel.EventInfo eventInfo) {
        if (eventInfo.mIsPastEvent) {
            showStatusLabel(holder, R.string.presence_sdk_past_event, R.color.presence_sdk_past_event_background);
        } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase("POSTPONED")) {
            showStatusLabel(holder, R.string.presence_sdk_event_status_postponed, R.color.presence_sdk_tm_red);
        } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase("CANCELLED")) {
            showStatusLabel(holder, R.string.presence_sdk_event_status_canceled, R.color.presence_sdk_tm_red);
        } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase("RESCHEDULED")) {
            showStatusLabel(holder, R.string.presence_sdk_event_status_rescheduled, R.color.presence_sdk_event_status_rescheduled_color);
        } else if (eventInfo.mThirdPartyResale && eventInfo.mHostOrders != null && !eventInfo.mHostOrders.isEmpty()) {
            List<String> orderStatuses = getOrderStatuses(eventInfo.mHostOrders);
            if (orderStatuses.size() > 1) {
                showStatusLabel(holder, R.string.presence_sdk_order_status_ticket_multiple, R.color.presence_sdk_order_status_background);
            } else if (!orderStatuses.isEmpty() && orderStatuses.get(0).equalsIgnoreCase("CONFIRMED")) {
                showStatusLabel(holder, R.string.presence_sdk_order_status_confirmed, R.color.presence_sdk_order_status_background);
            } else if (!orderStatuses.isEmpty() && orderStatuses.get(0).equalsIgnoreCase("TICKET_NOTIFICATION")) {
                showStatusLabel(holder, R.string.presence_sdk_order_status_ticket_notification, R.color.presence_sdk_order_status_background);
            } else {
                holder.statusLabel.setVisibility(View.GONE);
            }
        } else {
            holder.statusLabel.setVisibility(View.GONE);
        }
    }

    private void showStatusLabel(ViewHolder holder, int textRes, int colorRes) {
        holder.statusLabel.setVisibility(View.VISIBLE);
        holder.statusLabel.setText(textRes);
        holder.statusLabel.setBackgroundColor(ContextCompat.getColor(mContext, colorRes));
        // The text colour follows the background: the order-status background gets its own text
        // colour, and every other background gets white text.
        int textColorRes = colorRes == R.color.presence_sdk_order_status_background ?
                R.color.presence_sdk_third_party_order_status_text_color : android.R.color.white;
        holder.statusLabel.setTextColor(ContextCompat.getColor(mContext, textColorRes));
    }

    @Override
    public int getItemCount() {
        // Reports 0 when the list is null or empty.
        int count = 0;

        if (mValues != null && mValues.size() > 0) {
            count = mValues.size();
        }

        return count;
    }

    /**
     * Holds the row's child views so that binding does not repeat findViewById lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final AppCompatTextView mEventDateTimeView;
        final AppCompatTextView mEventNameView;
        final ImageView mEventImageView;
        final AppCompatTextView mEventTickets;
        final AppCompatTextView mSentTickets;
        final AppCompatTextView mSoldTickets;
        final View mPastEventOverlay;
        final TextView statusLabel;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mEventDateTimeView = view.findViewById(R.id.presence_sdk_tv_event_date);
            mEventNameView = view.findViewById(R.id.presence_sdk_tv_event_title);
            mEventImageView = view.findViewById(R.id.presence_sdk_iv_event_image);
            mEventTickets = view.findViewById(R.id.presence_sdk_tv_ticket_count);
            mSentTickets = view.findViewById(R.id.presence_sdk_tv_sent);
            mSoldTickets = view.findViewById(R.id.presence_sdk_tv_sold);
            mPastEventOverlay = view.findViewById(R.id.presence_sdk_past_event_overlay_main);
            statusLabel = view.findViewById(R.id.presence_sdk_status_label);

            // These text views get the typeface once, when the holder is created, rather than on
            // each bind.
            List<View> widgetsToChangeFont = new ArrayList<>();
            widgetsToChangeFont.add(mEventDateTimeView);
            widgetsToChangeFont.add(mEventNameView);
            widgetsToChangeFont.add(mEventTickets);
            widgetsToChangeFont.add(mSentTickets);
            widgetsToChangeFont.add(mSoldTickets);
            widgetsToChangeFont.add(statusLabel);
            TypeFaceUtil.setTypeFace(widgetsToChangeFont);
        }

        void enablePastEventOverlay(boolean show) {
            mPastEventOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
            // The overlay's enabled state is switched together with its visibility.
            mPastEventOverlay.setEnabled(show);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mEventNameView.getText() + "'";
        }
    }
}
