/*
 * RecyclerView adapter for a ticket's detail rows, each a pair of a label and a value.
 * getItemViewType looks at the value's runtime type: a String gets the standard key/value layout,
 * and a non-empty list whose first element is a BreakdownPrice gets the price layout.
 * onBindViewHolder dispatches on the holder class. Price rows are rebuilt from scratch on each
 * bind.
 */
package com.dranotix.presencesdk.event_tickets;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranotix.presencesdk.R;

import java.util.List;

class TmxTicketDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * View type codes returned by getItemViewType and checked in onCreateViewHolder.
   */
  private final int STANDARD_SECTION = 0;
  private final int PRICE_SECTION = 1;

  /**
   * Holds the list it was given, so later changes to that list show up after the adapter is
   * notified.
   */
  private final List<Pair<String, ?>> mValues;

  TmxTicketDetailsAdapter(List<Pair<String, ?>> items) {
    mValues = items;
  }

  @Override
  public int getItemViewType(int position) {
    Pair<String, ?> value = mValues.get(position);
    Object attributeValue = value.second;
    if (attributeValue instanceof String) {
      // Only the first element of a list is checked; the rest are assumed to be BreakdownPrice
      // when the list is cast during binding.
      return STANDARD_SECTION;
    } else if (attributeValue instanceof List && !((List) attributeValue).isEmpty()
        && ((List) attributeValue)
        .get(0) instanceof TmxEventTicketsResponseBody.BreakdownPrice) {
      return PRICE_SECTION;
    } else {
      // -1 covers other value types and empty lists; onCreateViewHolder gives every type other
      // than PRICE_SECTION the standard layout.
      return -1;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == PRICE_SECTION) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.presence_sdk_fragment_ticketdetailsitem_price, parent, false);
      return new PriceViewHolder(view);
    } else {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.presence_sdk_fragment_ticketdetailsitem, parent, false);
      return new ViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
    Pair<String, ?> item = mValues.get(position);
    if (holder != null && holder instanceof ViewHolder) {
      ViewHolder viewHolder = (ViewHolder) holder;
      viewHolder.mTicketAttributeKey.setText(item.first);
      viewHolder.mTicketAttributeValue.setText((String) item.second);
    } else if (holder != null && holder instanceof PriceViewHolder) {
      PriceViewHolder priceViewHolder = (PriceViewHolder) holder;
      priceViewHolder.mTicketAttributeKey.setText(item.first);
      // Recycled holders still carry the rows from their last bind, so those are removed first.
      // The loop walks backwards so that removing a child does not shift the indices still to
      // visit. Children of other classes defined in the layout are kept.
      for (int i = priceViewHolder.mPriceLayout.getChildCount() - 1; i >= 0; i--) {
        if (priceViewHolder.mPriceLayout.getChildAt(i) instanceof PriceBreakdownItemView) {
          priceViewHolder.mPriceLayout.removeViewAt(i);
        }
      }
      List<TmxEventTicketsResponseBody.BreakdownPrice> ticketPriceBreakdown =
          (List<TmxEventTicketsResponseBody.BreakdownPrice>) item.second;
      for (int i = 0; i < ticketPriceBreakdown.size(); i++) {
        TmxEventTicketsResponseBody.BreakdownPrice price = ticketPriceBreakdown.get(i);
        PriceBreakdownItemView priceItemView = new PriceBreakdownItemView(
            priceViewHolder.itemView.getContext());
        priceViewHolder.mPriceLayout.addView(priceItemView);
        priceItemView.bind(price.description, price.currency, price.amount);
        // The last entry is styled as the total; for example, with three prices only the row at
        // index 2 gets setTotalStyle.
        if (i == ticketPriceBreakdown.size() - 1) {
          priceItemView.setTotalStyle();
        }
      }
    }
  }

  @Override
  public int getItemCount() {
    return mValues.size();
  }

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

    @Override
    public String toString() {
      // Appends the two text views' own toString output, not their text.
      return super.toString() + "'" + mTicketAttributeKey + "' '" + mTicketAttributeValue + "'";
    }
  }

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
