/*
 * Feeds a RecyclerView with one list that mixes invite rows and event rows. Each item reports its
 * own view type, which picks the layout and holder in onCreateViewHolder, and each item then binds
 * itself into that holder. swapInviteList keeps invites at the head of the list, swapList replaces
 * the events, and both refresh the rows they change. Event rows use the inner ViewHolder, which
 * loads images through one Picasso instance shared by every adapter and reports clicks to the
 * listener.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.transfer.EventItemUI;
import com.dranotix.presencesdk.transfer.EventListItemUI;
import com.dranotix.presencesdk.transfer.inapp.invites.di.InvitesDIFactory;
import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InviteItem;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.ImageViewKt;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TmxEventListModel.EventInfo} and makes a call to the
 * specified {@link TmxEventListView.OnListFragmentInteractionListener}.
 */
public final class TmxEventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds invite items and event items together; its order is the on-screen row order, and every
     * notify call below passes indexes into it.
     */
    private List<EventListItemUI> mEventInfoList;
    private final TmxEventListView.OnListFragmentInteractionListener mListener;
    private final InvitesDIFactory mInvitesDIFactory;
    private Picasso mPicasso;
    /**
     * Created on first use and then reused by every adapter for the life of the process.
     */
    private static Picasso sPicasso;

    public static final int INVITE_SECTION = 0;
    public static final int EVENT_SECTION = 1;

    TmxEventListAdapter(Context context, List<TmxEventListModel.EventInfo> items, TmxEventListView.OnListFragmentInteractionListener listener, InvitesDIFactory invitesDIFactory) {
        mEventInfoList = EventItemUI.mapToEventItemUI(items);
        mListener = listener;
        mInvitesDIFactory = invitesDIFactory;
        // All adapters share one Picasso instance built from the application context.
        mPicasso = getSharedPicasso(context);
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two instances. Built from the
     * application context so the shared instance holds no Activity; once it exists, the context
     * passed in later calls is ignored.
     */
    public static synchronized Picasso getSharedPicasso(Context context) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sPicasso;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // INVITE_SECTION gets the invite layout and a holder made by the factory; every other view
        // type gets an event row.
        if(viewType == INVITE_SECTION) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presence_sdk_view_transfer_inapp, parent, false);
            return mInvitesDIFactory.newViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presence_sdk_view_events_row, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item itself, so the holder built in onCreateViewHolder matches
        // the item bound to it in onBindViewHolder.
        return mEventInfoList.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Binding is delegated to the item, which receives the holder that was created for its own
        // view type.
        mEventInfoList.get(position).bind(holder, mEventInfoList.get(position));
    }

    @Override
    public int getItemCount() {
        int size = 0;
        // A null list and an empty list both count as zero rows.
        if (mEventInfoList != null && mEventInfoList.size() > 0) {
            size = mEventInfoList.size();
        }
        return size;
    }

    /**
     * Replaces every invite row with the new invites, placed at the top of the list. A null list
     * leaves the rows untouched, while an empty list removes all invites.
     */
    void swapInviteList(List<InviteItem> data) {
        if(data == null) return;
        List<Integer> itemsRemoved = new ArrayList<>();
        int currentIndex = -1;
        // Removal goes through the iterator so the list can shrink during the loop; currentIndex
        // counts positions in the list as it was before any removal.
        for(Iterator<EventListItemUI> iterator = mEventInfoList.listIterator(); iterator.hasNext();) {
            currentIndex++;
            if(iterator.next() instanceof InviteItem) {
                itemsRemoved.add(currentIndex);
                iterator.remove();
            }
        }

        // New invites go in at index 0, ahead of all events.
        mEventInfoList.addAll(0, data);

        // When the number of invites changed, the events below have moved, so the whole list is
        // refreshed; otherwise only the invite rows changed.
        if(itemsRemoved.size() != data.size()) {
            notifyDataSetChanged();
        }else {
            // Example: old invites at positions 0 and 1 replaced by two new ones give
            // notifyItemChanged(0) and notifyItemChanged(1); three new ones would instead take the
            // full refresh above.
            for(int index : itemsRemoved) {
                notifyItemChanged(index);
            }
        }
    }

    void swapList(List<TmxEventListModel.EventInfo> data) {
        // A null list keeps the current rows. Otherwise the current list is passed to
        // EventItemUI.clear, the mapped events are appended after whatever it leaves, and every
        // row is refreshed.
        if(data == null) return;
        List<EventListItemUI> eventItemUIList = EventItemUI.mapToEventItemUI(data);
        EventItemUI.clear(mEventInfoList);
        mEventInfoList.addAll(eventItemUIList);
        notifyDataSetChanged();
    }

    public void updateInviteStatus(InviteItem invite) {
        // The position comes from indexOf, which relies on the invite's equals; the invite is
        // expected to be in the list.
        notifyItemChanged(mEventInfoList.indexOf(invite));
    }

    public void removeInvite(InviteItem invite) {
        // The invite must be in the list, because indexOf returns -1 otherwise and remove rejects
        // that index with an exception.
        int inviteToRemote = mEventInfoList.indexOf(invite);
        mEventInfoList.remove(inviteToRemote);
        notifyItemRemoved(inviteToRemote);
    }

    public InviteItem getInviteAtPosition(String inviteId) {
        // A linear scan that skips event rows and returns the first invite whose id equals
        // inviteId, or null when none matches.
        for(EventListItemUI event : mEventInfoList) {
            if(event instanceof InviteItem && ((InviteItem)event).getInviteId().equals(inviteId)) {
                return (InviteItem)event;
            }
        }

        return null;
    }

    private List<String> getOrderStatuses(List<TmxEventListResponseBody.HostOrder> hostOrders){
        // A set drops repeated statuses, so orders with CONFIRMED and CONFIRMED give the one-item
        // list [CONFIRMED]. The list order is unspecified, which matters only when it holds more
        // than one status.
        Set<String> hostOrdersStatusSet = new HashSet<>();
        for(TmxEventListResponseBody.HostOrder order: hostOrders){
            hostOrdersStatusSet.add(order.mOrderStatus);
        }
        return new ArrayList<>(hostOrdersStatusSet);
    }

    /**
     * Holds the views of one event row. Lookups, fonts and the accessibility action are set up
     * once here, and bindItems then fills the row for each event. As an inner class, it reads the
     * adapter's shared Picasso and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final AppCompatTextView mEventDateTimeView;
        final AppCompatTextView mEventNameView;
        final ImageView mEventImageView;
        final AppCompatTextView mEventTickets;
        final AppCompatTextView mSentTickets;
        final AppCompatTextView mSoldTickets;
        final View mPastEventOverlay;
        final TextView mStatusLabel;
        final ImageView mHealthCheck;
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
            this.mStatusLabel = view.findViewById(R.id.presence_sdk_status_label);
            mEventContainer = view.findViewById(R.id.presence_sdk_event_layout);

            List<View> widgetsToChangeFont = new ArrayList<>();
            widgetsToChangeFont.add(mEventDateTimeView);
            widgetsToChangeFont.add(mEventNameView);
            widgetsToChangeFont.add(mEventTickets);
            widgetsToChangeFont.add(mSentTickets);
            widgetsToChangeFont.add(mSoldTickets);
            widgetsToChangeFont.add(mStatusLabel);
            // Applies the SDK typeface to all six text views in one call.
            TypeFaceUtil.setTypeFace(widgetsToChangeFont);

            // Adds a click action to the container, labelled with the double-tap tickets string,
            // which accessibility services announce for the row.
            ViewCompat.setAccessibilityDelegate(mEventContainer, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat customClick =
                        new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK,
                        mView.getContext().getString(R.string.presence_sdk_double_tap_tickets));
                    info.addAction(customClick);
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mEventNameView.getText() + "'";
        }

        /**
         * Every branch below sets both the shown and the hidden state, because holders are
         * recycled and would otherwise keep values from the event shown before.
         */
        public void bindItems(final TmxEventListModel.EventInfo data) {
            ImageViewKt.loadWithPicasso(mEventImageView, mPicasso, data.mEventImageLink, R.drawable.presence_sdk_placeholder_event_image);
            // The health check icon appears only when a large icon link exists; a failed load
            // falls back to the bundled health check drawable.
            if (data.mHealthCheck != null && data.mHealthCheck.mLargeIcon != null) {
                mHealthCheck.setVisibility(View.VISIBLE);
                mPicasso.load(data.mHealthCheck.mLargeIcon)
                    .error(R.drawable.health_check)
                    .fit()
                    .into(mHealthCheck);
            } else {
                mHealthCheck.setVisibility(View.GONE);
            }
            mEventNameView.setText(data.mEventName);
            // The live stream icon sits to the right of the title; the else branch clears it so a
            // recycled row does not keep it.
            if (data.mStreamingEvent) {
                mEventNameView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.presence_sdk_icon_live_stream,0);
            } else {
                mEventNameView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }
            // Shown for any non-zero ticket count and hidden at zero.
            if (data.mTicketCount != 0) {
                mEventTickets.setVisibility(View.VISIBLE);
                mEventTickets.setText(String.format(mEventTickets.getContext().getString(R.string.presence_sdk_event_tickets), data.mTicketCount));
            } else {
                mEventTickets.setVisibility(View.GONE);
            }
            if (data.mTransferCount > 0) {
                mSentTickets.setVisibility(View.VISIBLE);
                // Example: 4 sent and 4 completed shows the claimed text; 4 sent and 1 completed
                // shows sent-and-claimed with 4 and 1; 4 sent and none completed shows the sent
                // text.
                if(data.mTransferCount == data.mTransferCompleteCount){
                    mSentTickets.setText(String.format(mSentTickets.getContext().getString(R.string.presence_sdk_tickets_claimed), data.mTransferCount));
                }else if(data.mTransferCompleteCount > 0){
                    mSentTickets.setText(mSentTickets.getContext().getString(R.string.presence_sdk_tickets_sent_and_claimed, data.mTransferCount, data.mTransferCompleteCount));
                }else{
                    mSentTickets.setText(String.format(mSentTickets.getContext().getString(R.string.presence_sdk_tickets_sent), data.mTransferCount));
                }
            } else {
                mSentTickets.setVisibility(View.GONE);
            }

            if (data.mResaleCount > 0) {
                mSoldTickets.setVisibility(View.VISIBLE);
                // Same pattern for resale: 3 listed and 3 sold shows the sold text, 3 listed and 1
                // sold shows sold-and-listed with 3 and 1, and none sold shows the listed text.
                if(data.mResaleSoldCount == data.mResaleCount){
                    mSoldTickets.setText(String.format(mSoldTickets.getContext().getString(R.string.presence_sdk_tickets_sold), data.mResaleCount));
                }else if(data.mResaleSoldCount > 0){
                    mSoldTickets.setText(mSoldTickets.getContext().getString(R.string.presence_sdk_tickets_sold_and_listed, data.mResaleCount, data.mResaleSoldCount));
                }else{
                    mSoldTickets.setText(String.format(mSoldTickets.getContext().getString(R.string.presence_sdk_tickets_listed), data.mResaleCount));
                }
            } else {
                mSoldTickets.setVisibility(View.GONE);
            }

            setDateAndVenue(data);
            enablePastEventOverlay(data.mIsPastEvent);
            handleStatus(data);
            // Past events are not clickable
            mView.setEnabled(!data.mIsPastEvent);

            // A new listener is set on each bind so a click reports the event now shown in this
            // row; with no listener, the click does nothing.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(data);
                    }
                }
            });
        }

        private void setDateAndVenue(TmxEventListModel.EventInfo eventInfo) {
            String eventDate = DateUtil.getFormattedDate(mEventDateTimeView.getContext(), eventInfo.mEventDate);
            // When both the date and the venue are present, the row shows the combined
            // date-and-venue text.
            if (!TextUtils.isEmpty(eventDate) && !TextUtils.isEmpty(eventInfo.mEventVenue)) {
                // We have date and venue
                mEventDateTimeView.setVisibility(View.VISIBLE);
                mEventDateTimeView.setText(
                    mEventDateTimeView.getContext().getString(R.string.presence_sdk_event_date_venue, eventDate,
                        eventInfo.mEventVenue));
            } else if (TextUtils.isEmpty(eventDate)) {
                // The empty-date check comes first, so when the date and the venue are both empty,
                // the view stays visible with the empty venue text.
                mEventDateTimeView.setVisibility(View.VISIBLE);
                mEventDateTimeView.setText(eventInfo.mEventVenue);     // We only have a venue
            } else if (TextUtils.isEmpty(eventInfo.mEventVenue)) {
                mEventDateTimeView.setVisibility(View.VISIBLE);
                mEventDateTimeView.setText(eventDate);                 // We only have a date
            } else {
                mEventDateTimeView.setVisibility(View.GONE);
            }
        }

        private void enablePastEventOverlay(boolean enable) {
            // The overlay is shown and enabled when the flag is true, and hidden and disabled
            // otherwise.
            this.mPastEventOverlay.setVisibility(enable ? View.VISIBLE : View.GONE);
            this.mPastEventOverlay.setEnabled(enable);
        }

        private void handleStatus(TmxEventListModel.EventInfo eventInfo) {
            // Labels are checked in priority order: past event, then the event status POSTPONED,
            // CANCELLED or RESCHEDULED in any letter case, then the third-party resale order
            // status. Example: a past event that was cancelled shows only the past label.
            if (eventInfo.mIsPastEvent) {
                showStatusLabel(R.string.presence_sdk_past_event, R.color.presence_sdk_past_event_background);
            } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase(
                "POSTPONED")) {
                showStatusLabel(R.string.presence_sdk_event_status_postponed, R.color.presence_sdk_order_status_background);
            } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase(
                "CANCELLED")) {
                showStatusLabel(R.string.presence_sdk_event_status_canceled, R.color.presence_sdk_tm_red);
            } else if (!TextUtils.isEmpty(eventInfo.eventStatus) && eventInfo.eventStatus.equalsIgnoreCase(
                "RESCHEDULED")) {
                showStatusLabel(R.string.presence_sdk_event_status_rescheduled, R.color.presence_sdk_event_status_rescheduled_color);
            } else if (eventInfo.mThirdPartyResale && eventInfo.mHostOrders != null && !eventInfo.mHostOrders.isEmpty()) {
                List<String> orderStatuses = getOrderStatuses(eventInfo.mHostOrders);
                // More than one distinct status gives the multiple label. A single CONFIRMED or
                // TICKET_NOTIFICATION status gets its own label, and any other single status hides
                // the label.
                if (orderStatuses.size() > 1) {
                    showStatusLabel(R.string.presence_sdk_order_status_ticket_multiple,
                        R.color.presence_sdk_order_status_background);
                } else if (!orderStatuses.isEmpty() && orderStatuses.get(0).equalsIgnoreCase(
                    "CONFIRMED")) {
                    showStatusLabel(R.string.presence_sdk_order_status_confirmed,
                        R.color.presence_sdk_order_status_background);
                } else if (!orderStatuses.isEmpty() && orderStatuses.get(0).equalsIgnoreCase(
                    "TICKET_NOTIFICATION")) {
                    showStatusLabel(R.string.presence_sdk_order_delayed,
                        R.color.presence_sdk_order_status_background);
                } else {
                    mStatusLabel.setVisibility(View.GONE);
                }
            } else {
                mStatusLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the label with the given text and background. The text colour follows the
         * background: the order-status background gets the third-party text colour and any other
         * background gets white, so CANCELLED on red has white text while POSTPONED gets the
         * third-party colour.
         */
        private void showStatusLabel(int stringRes, int statusBackgroundColor) {
            mStatusLabel.setVisibility(View.VISIBLE);
            mStatusLabel.setText(stringRes);
            mStatusLabel.setBackgroundColor(
                ContextCompat.getColor(mStatusLabel.getContext(), statusBackgroundColor));
            int statusTextColor;
            if (statusBackgroundColor == R.color.presence_sdk_order_status_background) {
                statusTextColor = R.color.presence_sdk_third_party_order_status_text_color;
            } else {
                statusTextColor = android.R.color.white;
            }
            mStatusLabel.setTextColor(ContextCompat.getColor(mStatusLabel.getContext(), statusTextColor));
        }
    }
}
