/*
 * Shows the credit cards from a host posting policy as a list where the user picks the card that
 * receives refunds, opens a card to update it, or asks to add a new one. The fragment builds a
 * presenter over a model in onCreate, fills the list from the "posting_policy" argument in
 * onCreateView, and starts the presenter once the view exists. showProgress and showCards are
 * package-private so the presenter can drive the screen. Card taps and the add button go to the
 * hosting activity through PaymentAccounts. A change of refund card goes to the presenter, but
 * only when the device is online.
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

/**
 * Fragment to display the credit cards that can be chosen as the refund account.
 */
public class TmxAddRefundAccountView extends Fragment implements ToolbarChanger, TmxAddRefundCreditCardAdapter.CardListener {
    private final static String TAG = TmxAddRefundAccountView.class.getSimpleName();
    private TmxAddRefundCreditCardAdapter adapter;
    private RecyclerView cardsRecyclerView;
    /**
     * Views that get the SDK typeface once the layout is inflated; cleared in onDestroyView so a
     * recreated view does not add a second set.
     */
    private List<View> widgetsToSetFont = new ArrayList<>();
    private TmxAddRefundAccountPresenter mPresenter;
    /**
     * The hosting activity, cast in onAttach; it stays null when the activity does not implement
     * PaymentAccounts.
     */
    private PaymentAccounts mCallback;
    /**
     * Only one dialog is kept, and showProgress(true) returns early while it is showing instead of
     * stacking another.
     */
    private ProgressDialog progressDialog;

    /**
     * Create a new instance of the fragment to choose a refund account.
     */
    public static TmxAddRefundAccountView newInstance(Bundle args) {
        TmxAddRefundAccountView fragment = new TmxAddRefundAccountView();

        // With null arguments the fragment has none, so onCreateView leaves the list without an
        // adapter until showCards supplies one.
        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so getContext() is already set when the model is built.
        TmxAddRefundAccountModel model = new TmxAddRefundAccountModel(getContext());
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

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_refund_account, container, false);

        AppCompatButton btnAddCreditCard = view.findViewById(R.id.presence_sdk_btn_refund_add_credit_card);
        btnAddCreditCard.setOnClickListener(AddCardListener);

        cardsRecyclerView = view.findViewById(R.id.presence_sdk_rv_refund_cards_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cardsRecyclerView.setLayoutManager(layoutManager);
        // The divider follows the layout manager's orientation, which is vertical by default.
        cardsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), layoutManager.getOrientation()));

        Bundle bundle = getArguments();

        // The list is filled here only when a posting policy was passed; otherwise adapter stays
        // null and showCards creates it later.
        if (bundle != null && bundle.containsKey("posting_policy")) {
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy hostPostingPolicy = bundle.getParcelable("posting_policy");
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCardList = null;

            if (hostPostingPolicy != null) {
                creditCardList = hostPostingPolicy.mCreditCards;
                adapter = new TmxAddRefundCreditCardAdapter(creditCardList, this);
                cardsRecyclerView.setAdapter(adapter);
            }
        }

        widgetsToSetFont.add(btnAddCreditCard);
        widgetsToSetFont.add(view.findViewById(R.id.presence_sdk_refund_account_explanation));
        widgetsToSetFont.add(view.findViewById(R.id.presence_sdk_refund_account_title));
        TypeFaceUtil.setTypeFace(widgetsToSetFont);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TmxSetupPaymentAccountView) getActivity()).setActionBarTitle(getString(R.string.presence_sdk_add_a_refund_account));

        // The presenter starts only after the list view, adapter and fonts have been set up in
        // onCreateView.
        mPresenter.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses any open dialog so it does not outlive the view it was shown for.
        showProgress(false);
        widgetsToSetFont.clear();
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
        // An offline change shows a toast and never reaches the presenter, so the checked card
        // stays as it was.
        if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
            TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
            return;
        }

        mPresenter.changeClawback(getContext(), creditCard);
    }

    /**
     * For true, shows a dialog holding only the progress layout on a transparent background that
     * neither back nor outside taps can close; for false, dismisses the current dialog if there is
     * one.
     */
    void showProgress(boolean isLoading) {
        if (isLoading) {
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }

            // The cancelable flag passed here is overridden just below by setCancelable(false).
            progressDialog = ProgressDialog.show(getContext(), null, null, false, true);

            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            // The content view is swapped after show() so the dialog draws only the custom
            // progress layout.
            progressDialog.setContentView(R.layout.presence_sdk_progress_bar);
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * An existing adapter is reused and handed the new list; setCreditCardList works out the
     * checked row again and notifyDataSetChanged redraws every row.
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

    /**
     * Add-card clicks are passed straight to the host activity; this fragment adds nothing itself.
     */
    private final View.OnClickListener AddCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCallback.onClickAddCreditCard();
        }
    };

    /**
     * Implemented by the hosting activity to add a new card or update a chosen one.
     */
    interface PaymentAccounts {
        void onClickAddCreditCard();

        void onClickUpdateCreditCard(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard);
    }
}
