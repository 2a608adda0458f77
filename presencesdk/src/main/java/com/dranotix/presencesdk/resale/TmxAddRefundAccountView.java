/*
 * Lists the user's credit cards from a host posting policy so that one can be picked as the refund
 * (clawback) card, and offers a button to add a new card. onCreate builds the model and presenter.
 * onViewCreated calls the presenter's start, which replaces the list with the cached policy's
 * cards when there are any. Taps on a card and on the add button go to the activity through
 * PaymentAccounts. A clawback change is sent through the presenter, which drives the progress
 * dialog and calls showCards again when the request succeeds.
 */
package com.dranotix.presencesdk.resale;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TmxAddRefundAccountView extends Fragment implements ToolbarChanger,
        TmxAddRefundCreditCardAdapter.CardListener {
    private static final String TAG = TmxAddRefundAccountView.class.getSimpleName();
    /**
     * Created in onCreate, which runs after onAttach, so getContext is available when the model
     * reads its tokens.
     */
    private TmxAddRefundAccountPresenter mPresenter;
    /**
     * Set in onAttach; it stays null if the activity does not implement PaymentAccounts.
     */
    private PaymentAccounts mCallback;
    /**
     * Cleared in onDestroyView, so a recreated view starts with an empty list.
     */
    private List<View> widgetsToSetFont = new ArrayList<>();
    private ProgressDialog progressDialog;
    private RecyclerView cardsRecyclerView;
    /**
     * Created from the "posting_policy" argument in onCreateView, or on the first showCards call
     * when that argument is absent.
     */
    private TmxAddRefundCreditCardAdapter adapter;

    public static TmxAddRefundAccountView newInstance(@Nullable Bundle bundle) {
        TmxAddRefundAccountView tmxAddRefundView = new TmxAddRefundAccountView();
        if (null != bundle) {
            tmxAddRefundView.setArguments(bundle);
        }
        return tmxAddRefundView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TmxAddRefundAccountModel model =
                new TmxAddRefundAccountModel(getContext());
        mPresenter = new TmxAddRefundAccountPresenter(this, model);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (PaymentAccounts) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Parent must implement the PaymentAccountsInterface", ex);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_refund_account, container, false);
        AppCompatButton buttonAddCard = view.findViewById(R.id.presence_sdk_btn_refund_add_credit_card);
        buttonAddCard.setOnClickListener(AddCardListener);
        cardsRecyclerView = view.findViewById(R.id.presence_sdk_rv_refund_cards_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cardsRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        cardsRecyclerView.addItemDecoration(dividerItemDecoration);
        // The initial list comes from the parcelable "posting_policy" argument; without it the
        // RecyclerView has no adapter until showCards runs.
        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> postingPolicies = null;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("posting_policy")) {
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy hostPostingPolicy =
                    bundle.getParcelable("posting_policy");
            if (hostPostingPolicy != null) {
                postingPolicies = hostPostingPolicy.mCreditCards;
                adapter = new TmxAddRefundCreditCardAdapter(postingPolicies, this);
                cardsRecyclerView.setAdapter(adapter);
            }
        }
        widgetsToSetFont.add(buttonAddCard);
        widgetsToSetFont.add(view.findViewById(R.id.presence_sdk_refund_account_explanation));
        widgetsToSetFont.add(view.findViewById(R.id.presence_sdk_refund_account_title));
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TmxSetupPaymentAccountView) getActivity())
                .setActionBarTitle(getString(R.string.presence_sdk_add_a_refund_account));
        // Runs after the view exists, so showCards can reach cardsRecyclerView.
        mPresenter.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses any open progress dialog so it does not outlive the view.
        showProgress(false);
        widgetsToSetFont.clear();
    }

    /**
     * Interface should be implemented by the Activity to get callbacks to add or update a card
     */
    interface PaymentAccounts {
        void onClickAddCreditCard();

        void onClickUpdateCreditCard(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard);
    }

    private final View.OnClickListener AddCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onClickAddCreditCard();
        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.presence_sdk_add_a_refund_account);
    }

    @Override
    public int getIcon() {
        return R.drawable.presence_sdk_ic_cancel_white;
    }

    @Override
    public void onCardClicked(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card) {
        mCallback.onClickUpdateCreditCard(card);
    }

    @Override
    public void onClawbackChanged(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card) {
        // When offline it shows a toast and sends no request.
        if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
            TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
            return;
        }
        mPresenter.changeClawback(getContext(), card);
    }

    /**
     * Shows or hides the progress dialog
     *
     * @param shouldBeShown true if should be shown false otherwise
     */
    void showProgress(boolean shouldBeShown) {
        // A second show request while a dialog is already visible is ignored, so at most one
        // dialog is open.
        if (shouldBeShown) {
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }

            // Shown first with an empty title and message, then its background is made
            // transparent, it is made non-cancelable, and its content is replaced by the SDK
            // progress layout.
            progressDialog = ProgressDialog.show(getContext(), null, null, false, true);

            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().
                        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.presence_sdk_progress_bar);
        } else {
            // Dismisses the dialog but keeps the reference; a later show creates a new dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Reuses an existing adapter and sets it again, because a recreated view has a new
     * RecyclerView that does not yet hold the adapter; the list is then swapped and fully
     * refreshed.
     */
    void showCards(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCards) {
        if (adapter == null) {
            adapter = new TmxAddRefundCreditCardAdapter(creditCards, this);
            cardsRecyclerView.setAdapter(adapter);
        } else {
            cardsRecyclerView.setAdapter(adapter);
            adapter.setCreditCardList(creditCards);
            adapter.notifyDataSetChanged();
        }
    }
}
