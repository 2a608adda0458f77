/*
 * Shows one ticket's details as a RecyclerView list of label/value rows built by
 * TmxTicketDetailsHelper.getTicketData. Each row is a Pair whose first element is the label.
 * getItemViewType looks at the second element to choose between a plain text row and a price row,
 * and onCreateViewHolder and onBindViewHolder inflate and fill the matching holder. swapData
 * rebuilds the rows with the purchase-date flag captured in the constructor; it only replaces the
 * list and makes no notify call itself.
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
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

class TmxTicketDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Ordered rows from the helper. The second element is a String, a List of BreakdownPrice, or
     * null (the event row can have a null description).
     */
    private List<Pair<String, ?>> mValues;
    private final int STANDARD_SECTION = 0;
    private final int PRICE_SECTION = 1;
    /**
     * Kept so that swapData rebuilds rows with the same purchase-date choice as the constructor.
     */
    private boolean mShouldShowPurchaseDate = false;

    TmxTicketDetailsAdapter(
            @NonNull Context context,
            @NonNull TmxEventTicketsResponseBody.EventTicket ticketData,
            boolean shouldShowPurchaseDate) {
        mShouldShowPurchaseDate = shouldShowPurchaseDate;
        mValues = TmxTicketDetailsHelper.getTicketData(context, ticketData, mShouldShowPurchaseDate);
    }

    @Override
    public int getItemViewType(int position) {
        Object attributeValue = mValues.get(position).second;
        if (attributeValue instanceof String) {
            return STANDARD_SECTION;
        } else if (attributeValue instanceof List && ((List)attributeValue).isEmpty() == false) {
            if (((List)attributeValue).get(0) instanceof TmxEventTicketsResponseBody.BreakdownPrice) {
                return PRICE_SECTION;
            }
        }
        // Null values, empty lists and any other type fall through to -1, which onCreateViewHolder
        // treats as a standard row.
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == PRICE_SECTION) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presence_sdk_fragment_ticketdetailsitem_price,
                    parent, false);
            return new PriceViewHolder(view);
        }
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presence_sdk_fragment_ticketdetailsitem,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull final RecyclerView.ViewHolder holder, final int position) {
        final Pair<String, ?> item = mValues.get(position);
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mTicketAttributeKey.setText(item.first);
            // A null second element casts cleanly and counts as empty, so its value view is
            // hidden. For example, an event with no description, or a price code row whose value
            // is "", shows only its label.
            if (TextUtils.isEmpty((String)item.second) == false) {
                viewHolder.mTicketAttributeValue.setText((String)item.second);
                viewHolder.mTicketAttributeValue.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTicketAttributeValue.setVisibility(View.GONE);
            }
        } else if (holder instanceof PriceViewHolder){
            final PriceViewHolder viewHolder = (PriceViewHolder) holder;
            viewHolder.mTicketAttributeKey.setText(item.first);

            // Holders are recycled, so price lines from the previously bound row are cleared
            // first; otherwise lines would pile up on each rebind.
            if (viewHolder.mPriceLayout.getChildCount() > 0)
                viewHolder.mPriceLayout.removeAllViews();

            // Unchecked cast, valid only because getItemViewType routed this row here after
            // checking the first element.
            List<TmxEventTicketsResponseBody.BreakdownPrice> ticketPriceBreakdown =
                        (List<TmxEventTicketsResponseBody.BreakdownPrice>)item.second;

            for(int i=0; i < ticketPriceBreakdown.size(); i++) {
                TmxEventTicketsResponseBody.BreakdownPrice price = ticketPriceBreakdown.get(i);
                PriceBreakdownItemView priceItemView = new PriceBreakdownItemView(viewHolder.itemView.getContext());
                viewHolder.mPriceLayout.addView(priceItemView);
                priceItemView.bind(price.getDescription(), price.getAmount());

                // The helper appends the computed total as the last element, so only that line
                // gets the total style. For breakdown amounts 10.0 and 2.5, the third line is
                // "12.5" and it is the one styled as the total.
                if(i==ticketPriceBreakdown.size()-1)
                    priceItemView.setTotalStyle();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Recomputes every row from the new ticket.
     */
    void swapData(@NonNull Context context, @NonNull TmxEventTicketsResponseBody.EventTicket ticketData) {
        mValues = TmxTicketDetailsHelper.getTicketData(context, ticketData, mShouldShowPurchaseDate);
    }

    /**
     * This View holder is used to show a key-value pair of the ticket details.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        final AppCompatTextView mTicketAttributeKey;
        final AppCompatTextView mTicketAttributeValue;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTicketAttributeKey = view.findViewById(R.id.presence_sdk_ticket_detail_attribute_key);
            mTicketAttributeValue = view.findViewById(R.id.presence_sdk_ticket_detail_attribute_value);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString()
                    + "'" + mTicketAttributeKey + "' '" + mTicketAttributeValue +
                    "'";
        }
    }

    /**
     * This View holder is used to show a key with multiple price lines
     * in a linear layout for the ticket details.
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
