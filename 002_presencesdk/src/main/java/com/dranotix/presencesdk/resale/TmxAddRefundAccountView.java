/*
 * Fragment that lists the refund credit cards carried in the "posting_policy" argument and lets
 * the user add a card, open one, or choose which card gets clawback. Row taps come back from the
 * adapter through the CardListener methods. Opening and adding cards go to the host activity
 * through PaymentAccounts, while clawback changes go to the presenter created in onCreateView. The
 * presenter updates the screen through showProgress and showCards. The host activity must
 * implement PaymentAccounts and be a TmxSetupPaymentAccountView, because it is cast to both.
 */
package com.dranotix.presencesdk.resale;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TmxAddRefundAccountView extends Fragment implements ToolbarChanger, TmxAddRefundCreditCardAdapter.CardListener {
    private static final String TAG = TmxAddRefundAccountView.class.getSimpleName();

    /**
     * Implemented by the host activity, which onAttach picks up by casting the context.
     */
    interface PaymentAccounts {
        void onClickAddCreditCard();

        void onClickUpdateCreditCard(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card);
    }

    private PaymentAccounts mCallback;
    private TmxAddRefundAccountPresenter mPresenter;
    private RecyclerView cardsRecyclerView;
    private TmxAddRefundCreditCardAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Kept across view recreations, so onCreateView clears it before filling it again.
     */
    List<View> widgetsToSetFont = new ArrayList<>();

    /**
     * The bundle becomes the fragment arguments only when it is non-null; without a
     * "posting_policy" parcelable there is no adapter until showCards runs.
     */
    public static TmxAddRefundAccountView newInstance(Bundle bundle) {

        TmxAddRefundAccountView fragment = new TmxAddRefundAccountView();

        if (null != bundle)
            fragment.setArguments(bundle);

        return fragment;
    }

    public TmxAddRefundAccountView() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the cast fails, the error is only logged and mCallback keeps its previous value.
            mCallback = (PaymentAccounts) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "Parent must implement the PaymentAccountsInterface", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_refund_account, container, false);
        AppCompatButton btnAddCreditCard = (AppCompatButton) view.findViewById(R.id.presence_sdk_btn_refund_add_credit_card);
        btnAddCreditCard.setOnClickListener(AddCardListener);
        cardsRecyclerView = (RecyclerView) view.findViewById(R.id.presence_sdk_rv_refund_cards_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cardsRecyclerView.setLayoutManager(layoutManager);
        cardsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), layoutManager.getOrientation()));
        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList;
        Bundle bundle = getArguments();
        // The adapter is built here only when the arguments hold a non-null posting policy;
        // otherwise adapter stays null and showCards creates it later.
        if (null != bundle && bundle.containsKey("posting_policy")) {
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy hostPostingPolicy = bundle.getParcelable("posting_policy");
            if (null != hostPostingPolicy) {
                creditCardList = hostPostingPolicy.mCreditCards;
                adapter = new TmxAddRefundCreditCardAdapter(creditCardList, this);
                cardsRecyclerView.setAdapter(adapter);
            }
        }

        widgetsToSetFont.clear();
        widgetsToSetFont.add(btnAddCreditCard);
        widgetsToSetFont.add(view.findViewById(R.id.presence_sdk_refund_account_explanation));
        widgetsToSetFont.add(view.findViewById(R.id.presence_sdk_refund_account_title));
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        // The presenter gets this fragment so it can call showProgress and showCards; it is
        // rebuilt with each new view and torn down in onDestroyView.
        mPresenter = new TmxAddRefundAccountPresenter(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TmxSetupPaymentAccountView) getActivity()).setActionBarTitle(getString(R.string.presence_sdk_add_a_refund_account));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is torn down first, then any progress dialog still showing is dismissed so
        // it does not outlive the view.
        mPresenter.onDestroy();
        showProgress(false);
    }

    @Override
    public String getTitle() {
        return getString(R.string.presence_sdk_add_a_refund_account);
    }

    @Override
    public int getIcon() {
        return R.drawable.presence_sdk_ic_cancel_white;
    }

    @Override
    public void onCardClicked(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
        mCallback.onClickUpdateCreditCard(creditCard);
    }

    @Override
    public void onClawbackChanged(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
        // The connectivity check comes before the presenter call, so offline taps start no
        // clawback request and show a long toast instead.
        if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
            TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
            return;
        }
        mPresenter.changeClawback(creditCard);
    }

    /**
     * A dialog that is already visible is kept rather than stacked. A transparent window
     * background and a custom progress layout replace the default look, and back presses and
     * outside touches cannot close it, so only showProgress(false) does.
     */
    void showProgress(boolean show) {
        if (show) {
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }
            progressDialog = ProgressDialog.show(getContext(), null, null, false, true);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.presence_sdk_progress_bar);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The first call creates and attaches the adapter. Later calls reattach the same adapter, swap
     * its list and refresh every row, and setCreditCardList recomputes the checked clawback row.
     */
    void showCards(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList) {
        if (adapter == null) {
            adapter = new TmxAddRefundCreditCardAdapter(creditCardList, this);
            cardsRecyclerView.setAdapter(adapter);
        } else {
            cardsRecyclerView.setAdapter(adapter);
            adapter.setCreditCardList(creditCardList);
            adapter.notifyDataSetChanged();
        }
    }

    private final View.OnClickListener AddCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onClickAddCreditCard();
        }
    };

}
