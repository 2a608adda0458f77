/*
 * Turns one EventTicket into labelled rows for a RecyclerView. The rows come from
 * TmxTicketDetailsHelper.getTicketData as pairs of a label and a value. The runtime type of each
 * value picks the row kind: a String gives a label-value row, and a non-empty list of
 * BreakdownPrice gives a price-breakdown row. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all depend on that same split, so a new value type must be handled in all
 * three.
 */
package com.dranotix.presencesdk.event_tickets.details;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.PriceBreakdownItemView;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.BreakdownPrice;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;

import java.util.List;

class TmxTicketDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows in display order. The value is loosely typed because it is either a String or a List of
     * BreakdownPrice, and it may be null.
     */
    private List<Pair<String, ?>> mValues;

    /**
     * View type ids returned by getItemViewType and compared in onCreateViewHolder.
     */
    private final int STANDARD_SECTION = 0;
    private final int PRICE_SECTION = 1;

    TmxTicketDetailsAdapter(@NonNull Context context, @NonNull EventTicket ticketData) {
        mValues = TmxTicketDetailsHelper.getTicketData(context,ticketData);
    }

    @Override
    public int getItemViewType(int position) {
        Object attributeValue = mValues.get(position).second;
        if (attributeValue instanceof String) {
            return STANDARD_SECTION;
        } else if (attributeValue instanceof List){
            // An empty list never yields the price type, because the first element is needed to
            // tell what the list holds.
            if (!((List) attributeValue).isEmpty() &&
                ((List) attributeValue).get(0) instanceof BreakdownPrice) {
                return PRICE_SECTION;
            }
        }
        // Any other value, including null, returns -1, which onCreateViewHolder inflates as a
        // standard row.
        return -1;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == PRICE_SECTION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.presence_sdk_fragment_ticketdetailsitem_price, parent, false);
            viewHolder = new TmxTicketDetailsAdapter.PriceViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.presence_sdk_fragment_ticketdetailsitem, parent, false);
            viewHolder = new TmxTicketDetailsAdapter.ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Pair<String, ?> item = mValues.get(position);
        // The holder class chosen in onCreateViewHolder decides which binding runs.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mTicketAttributeKey.setText(item.first);
            // A null or empty value hides the value view and leaves only the label. Price-code
            // rows and an event row without a description are shown this way.
            if (!TextUtils.isEmpty((String) item.second)) {
                viewHolder.mTicketAttributeValue.setText((String) item.second);
                viewHolder.mTicketAttributeValue.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTicketAttributeValue.setVisibility(View.GONE);
            }
        } else if (holder instanceof PriceViewHolder){
            PriceViewHolder priceViewHolder = (PriceViewHolder) holder;
            priceViewHolder.mTicketAttributeKey.setText(item.first);
            // Holders are recycled, so entries from a previously bound price list are cleared
            // before the new ones are added.
            if (priceViewHolder.mPriceLayout.getChildCount() > 0) {
                priceViewHolder.mPriceLayout.removeAllViews();
            }
            List<BreakdownPrice> ticketPriceBreakdown = (List<BreakdownPrice>)item.second;
            for(int i = 0; i < ticketPriceBreakdown.size(); i++) {
                BreakdownPrice price = ticketPriceBreakdown.get(i);
                PriceBreakdownItemView priceItemView = new PriceBreakdownItemView(priceViewHolder.itemView.getContext());
                priceViewHolder.mPriceLayout.addView(priceItemView);
                priceItemView.bind(price.getDescription(), price.getAmount());
                // The last entry gets the total style, because setTicketPrice appends the computed
                // total at the end; with two charges plus the total, the entry at index 2 is
                // styled.
                if (i == (ticketPriceBreakdown.size() - 1)) {
                    priceItemView.setTotalStyle();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Rebuilds the row list from the given ticket. No change notification is sent here.
     */
    void swapData(@NonNull Context context, @NonNull EventTicket ticketData) {
        mValues = TmxTicketDetailsHelper.getTicketData(context, ticketData);
    }

    /**
     * Holder for label-value rows; its value view is shown or hidden per row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView mTicketAttributeKey;
        final AppCompatTextView mTicketAttributeValue;
        public final View mView;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTicketAttributeKey = view.findViewById(R.id.presence_sdk_ticket_detail_attribute_key);
            mTicketAttributeValue = view.findViewById(R.id.presence_sdk_ticket_detail_attribute_value);
        }

        @Override
        @NonNull
        public String toString() {
            return super.toString() + "'" + mTicketAttributeKey +
                   "' '" + mTicketAttributeValue + "'";
        }
    }

    /**
     * Holder for the price row; its LinearLayout receives one PriceBreakdownItemView per breakdown
     * entry.
     */
    static class PriceViewHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView mTicketAttributeKey;
        final LinearLayout mPriceLayout;

        PriceViewHolder(View view) {
            super(view);
            mTicketAttributeKey = view.findViewById(R.id.presence_sdk_ticket_detail_attribute_key);
            mPriceLayout = view.findViewById(R.id.presence_sdk_price_layout);
        }
    }
}
