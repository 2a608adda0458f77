/*
 * Shows a transfer offer and lets the user claim it or back out, delegating the work to
 * TmxAcceptTransferPresenter and reporting the result to the host activity through Callbacks. The
 * presenter is created in onCreate from the fragment arguments. It is given this view in
 * onViewCreated, after the text views are bound, and is detached and cleared in onDestroy. The
 * hosting activity must implement Callbacks.
 */
package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.R;

public final class TmxAcceptTransferView extends Fragment {

    private TmxAcceptTransferPresenter mPresenter;
    private AppCompatTextView mTvEventName;
    private AppCompatTextView mTvEventDate;
    private Callbacks mCallbacks;

    /**
     * A null bundle leaves the arguments unset, and the presenter needs them to read the deep
     * link.
     */
    public static TmxAcceptTransferView newInstance(Bundle args) {
        TmxAcceptTransferView acceptTransferView = new TmxAcceptTransferView();
        if (args != null) {
            acceptTransferView.setArguments(args);
        }
        return acceptTransferView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new TmxAcceptTransferPresenter(getContext(), getArguments());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails fast at attach time if the host does not implement Callbacks, since success
            // and failure are delivered only through it.
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Must implement TmxAcceptTransferView.Callbacks in order to claim a ticket.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.presence_sdk_fragment_accept_transfer, container, false);
        Toolbar mToolbar = rootView.findViewById(R.id.presence_sdk_tb_transfer);
        // Navigation opens the confirm dialog instead of leaving directly; leaving happens only
        // through that dialog's positive button.
        mToolbar.setNavigationOnClickListener(NavigationListener);

        AppCompatTextView mTvGate = rootView.findViewById(R.id.presence_sdk_tv_accept_gate);
        AppCompatTextView mTvSection = rootView.findViewById(R.id.presence_sdk_tv_sec_value);
        AppCompatTextView mTvRow = rootView.findViewById(R.id.presence_sdk_tv_row_value);
        AppCompatTextView mTvSeat = rootView.findViewById(R.id.presence_sdk_tv_seat_value);

        mTvEventName = rootView.findViewById(R.id.presence_sdk_tv_accept_transfer_title);
        mTvEventDate = rootView.findViewById(R.id.presence_sdk_tv_accept_transfer_date);
        AppCompatButton btnClaimTickets = rootView.findViewById(R.id.presence_sdk_btn_claim_transfer);
        btnClaimTickets.setOnClickListener(ClaimTicketsListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the event text views are bound before the presenter writes
        // into them.
        mPresenter.onTakeView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching first makes a result that arrives later stop at the presenter instead of
        // reaching mCallbacks. clearState then releases the model's queue and context.
        mPresenter.onTakeView(null);
        mPresenter.clearState();
        mPresenter = null;
    }

    void transferAccepted(String transferId) {
        // mCallbacks is the activity cast in onAttach; the presenter calls this only while this
        // view is attached.
        mCallbacks.onTransferSuccessful(transferId);
    }

    void transferFailed() {
        mCallbacks.onTransferFailed();
    }

    void setEventTitle(String titleText) {
        mTvEventName.setText(titleText);
    }

    void setEventDate(String dateText) {
        mTvEventDate.setText(dateText);
    }

    void setTicketQuantity(int ticketQuantity) {
    }

    void setImage(String imageUrl) {
    }

    private final View.OnClickListener NavigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.getCancelDialog().show();
        }
    };

    /**
     * Click handlers read mPresenter at click time, so they rely on the fragment not having been
     * destroyed yet.
     */
    private final View.OnClickListener ClaimTicketsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.claimTransfer();
        }
    };

    public interface Callbacks {
        /**
         * Listen to on transfer is successful.
         * @param transferId id of the accepted transfer
         */
        void onTransferSuccessful(String transferId);

        /**
         * Listen to transfer failure
         */
        void onTransferFailed();
    }
}
