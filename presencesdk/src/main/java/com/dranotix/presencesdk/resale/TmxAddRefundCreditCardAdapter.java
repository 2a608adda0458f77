/*
 * Binds a list of host credit cards to rows that show each card as its type, three stars and its
 * last four digits, with a radio button marking the refund card. The checked row is the first card
 * whose mIsClawback is true, worked out again each time a list is set. Tapping a row's name asks
 * the listener to make that card the refund card, and tapping its digits asks the listener to open
 * it. A tap never changes checkedPosition itself; the row moves only when a new list is set.
 */
package com.dranotix.presencesdk.resale;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TmxAddRefundCreditCardAdapter extends RecyclerView.Adapter<TmxAddRefundCreditCardAdapter.CardHolder> {

    private List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList;
    private CardListener cardListener;
    /**
     * Index of the refund card in creditCardList, or -1 when no card has mIsClawback set.
     */
    private int checkedPosition;

    TmxAddRefundCreditCardAdapter(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList, CardListener cardListener) {
        this.cardListener = cardListener;
        setCreditCardList(creditCardList);
    }

    /**
     * The first card with mIsClawback set becomes the checked row. If no card has it set, no
     * row is checked.
     */
    void setCreditCardList(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList) {
        this.creditCardList = creditCardList;
        checkedPosition = -1;

        for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard : creditCardList) {
            if (creditCard.mIsClawback) {
                checkedPosition = creditCardList.indexOf(creditCard);
                break;
            }
        }
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.presence_sdk_refund_card_item, parent, false);
        return new CardHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard = creditCardList.get(position);

        // Only the checked row shows its radio button; the others are INVISIBLE, which keeps their
        // space so the text in every row lines up.
        holder.clawback.setChecked(position == checkedPosition);
        holder.clawback.setVisibility(position == checkedPosition ? View.VISIBLE : View.INVISIBLE);

        // Both parts are needed: type VISA with last four 1234 gives VISA***1234, while a missing
        // part clears the label so a recycled row never keeps the previous card's text.
        if (TextUtils.isEmpty(creditCard.mType) || TextUtils.isEmpty(creditCard.mLastFour)) {
            holder.lastDigits.setText("");
        } else {
            holder.lastDigits.setText(String.format("%s***%s", creditCard.mType, creditCard.mLastFour));
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (creditCardList == null) ? 0 : creditCardList.size();
    }

    class CardHolder extends RecyclerView.ViewHolder {
        AppCompatTextView lastDigits, accountName;
        AppCompatRadioButton clawback;

        CardHolder(View view) {
            super(view);
            clawback = view.findViewById(R.id.presence_sdk_rb_clawback);
            lastDigits = view.findViewById(R.id.presence_sdk_tv_refund_account_last_digits);
            accountName = view.findViewById(R.id.presence_sdk_tv_refund_account_name);
            accountName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps on the row that is already checked and taps while the holder
                    // has no adapter position (-1).
                    if (checkedPosition != getAdapterPosition() && cardListener != null && getAdapterPosition() != -1) {
                        cardListener.onClawbackChanged(creditCardList.get(getAdapterPosition()));
                    }
                }
            });
            lastDigits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cardListener != null && getAdapterPosition() != -1) {
                        cardListener.onCardClicked(creditCardList.get(getAdapterPosition()));
                    }
                }
            });
            // The typeface is applied once per holder, not on every bind.
            List<View> widgetsToSetFont = new ArrayList<>();
            widgetsToSetFont.add(clawback);
            widgetsToSetFont.add(lastDigits);
            widgetsToSetFont.add(accountName);
            TypeFaceUtil.setTypeFace(widgetsToSetFont);
        }
    }

    /**
     * Implemented by TmxAddRefundAccountView, which passes itself to the constructor.
     */
    interface CardListener {
        void onCardClicked(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard);

        void onClawbackChanged(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard);
    }
}
