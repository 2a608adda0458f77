/*
 * RecyclerView adapter that shows one row per refund credit card, with the card type and last four
 * digits and a radio button on the clawback card. checkedPosition marks that card and is
 * recomputed whenever a list is set. Tapping another card's account name asks the listener to move
 * clawback to it, and tapping the digits asks it to open the card. The adapter only reports taps;
 * a new clawback state comes in through setCreditCardList followed by a refresh.
 */
package com.dranotix.presencesdk.resale;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TmxAddRefundCreditCardAdapter extends RecyclerView.Adapter<TmxAddRefundCreditCardAdapter.CardHolder> {

    /**
     * Index in creditCardList of the card flagged mIsClawback; each bind compares its row position
     * with it.
     */
    private int checkedPosition;
    private List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList;
    private CardListener cardListener;

    interface CardListener {
        void onClawbackChanged(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard);
        void onCardClicked(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard);
    }

    public TmxAddRefundCreditCardAdapter(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList, CardListener cardListener) {
        this.cardListener = cardListener;
        setCreditCardList(creditCardList);
    }

    public void setCreditCardList(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList) {
        this.creditCardList = creditCardList;

        // The first flagged card wins: for cards [A, B(clawback), C(clawback)] checkedPosition
        // becomes 1. indexOf matches by equals and returns the first equal element.
        for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card : creditCardList) {
            if (card.mIsClawback) {
                checkedPosition = creditCardList.indexOf(card);
                break;
            }
        }
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presence_sdk_refund_card_item, parent, false);

        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard = creditCardList.get(position);
        // Only the clawback row shows its radio button; other rows use INVISIBLE rather than GONE,
        // so they keep the same layout.
        holder.clawback.setChecked(position == checkedPosition);
        holder.clawback.setVisibility(position == checkedPosition ? View.VISIBLE : View.INVISIBLE);
        // If either the type or the last four is empty, the label is blank; otherwise type "VISA"
        // and last four "1234" give "VISA***1234".
        if (TextUtils.isEmpty(creditCard.mType) || TextUtils.isEmpty(creditCard.mLastFour)) {
            holder.lastDigits.setText("");
        } else {
            holder.lastDigits.setText(String.format("%s***%s", creditCard.mType, creditCard.mLastFour));
        }
    }

    @Override
    public int getItemCount() {
        if (null == creditCardList)
            return 0;
        return creditCardList.size();
    }

    class CardHolder extends RecyclerView.ViewHolder {
        AppCompatRadioButton clawback;
        AppCompatTextView lastDigits;
        AppCompatTextView accountName;

        CardHolder(View itemView) {
            super(itemView);
            clawback = (AppCompatRadioButton) itemView.findViewById(R.id.presence_sdk_rb_clawback);
            lastDigits = (AppCompatTextView) itemView.findViewById(R.id.presence_sdk_tv_refund_account_last_digits);
            accountName = (AppCompatTextView) itemView.findViewById(R.id.presence_sdk_tv_refund_account_name);
            accountName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps on the row that already holds clawback, and taps during layout
                    // changes, when getAdapterPosition returns NO_POSITION.
                    if (checkedPosition != getAdapterPosition() && cardListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        cardListener.onClawbackChanged(creditCardList.get(getAdapterPosition()));
                    }
                }
            });
            lastDigits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cardListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        cardListener.onCardClicked(creditCardList.get(getAdapterPosition()));
                    }
                }
            });

            // The typeface is applied once per holder rather than on every bind, because holders
            // are reused.
            List<View> viewsToSetFont = new ArrayList<>();
            viewsToSetFont.add(clawback);
            viewsToSetFont.add(lastDigits);
            viewsToSetFont.add(accountName);
            TypeFaceUtil.setTypeFace(viewsToSetFont);
        }
    }

}
