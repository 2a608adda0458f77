/*
 * Shows a title-less confirmation dialog before a ticket transfer is cancelled, and hands the
 * user's choice to a TmxCancelTransferPresenter that is built in onCreate from the fragment's
 * arguments. The transfer id, order id and host-ticket flag also come from those arguments.
 * Confirming dismisses the dialog and asks the presenter to cancel with those values. Declining
 * only clears presenter state and dismisses. A separate package-private method broadcasts an
 * analytic event for a cancelled transfer.
 */
package com.dranotix.presencesdk.transfer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public final class TmxCancelTransferView extends DialogFragment {

    private String mTransferId;

    private String mOrderId;
	
	private boolean mIsHostTicket;

    private TmxCancelTransferPresenter mPresenter;

    private TmxCancelTransferListener mListener;

    /**
     * Arguments are attached only when non-null. Without them onCreate reads nothing, so the
     * transfer and order ids stay null and the host-ticket flag stays false.
     */
    public static TmxCancelTransferView newInstance(Bundle args) {
        TmxCancelTransferView fragment = new TmxCancelTransferView();
        if (null != args) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mPresenter = new TmxCancelTransferPresenter(this, args);
        // The presenter receives whatever listener is held at this moment, so setListener must be
        // called before onCreate. A later call updates only this fragment's field, not the
        // presenter.
        mPresenter.setListener(mListener);
        if (null != args) {
            mTransferId = args.getString("transfer_id");
            mOrderId = args.getString("order_id");
            // A missing key defaults to false, so the ticket is treated as not a host ticket.
            mIsHostTicket = args.getBoolean("is_host_ticket", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_cancel_dialog,container,false);

        AppCompatTextView tvMessage = (AppCompatTextView) view.findViewById(R.id.presence_sdk_transfer_cancel_alert_prompt_message);

        AppCompatButton btnCancel = (AppCompatButton) view.findViewById(R.id.presence_sdk_btn_cancel);
        AppCompatButton btnOk = (AppCompatButton) view.findViewById(R.id.presence_sdk_btn_okay);

        btnCancel.setOnClickListener(CancelListener);
        btnOk.setOnClickListener(OkayListener);

        List<View> widgetsToChangeFont = new ArrayList<>();
        widgetsToChangeFont.add(tvMessage);
        widgetsToChangeFont.add(btnCancel);
        widgetsToChangeFont.add(btnOk);
        TypeFaceUtil.setTypeFace(widgetsToChangeFont);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is torn down and its state cleared whenever the view is destroyed. This
        // includes after either button dismisses the dialog.
        mPresenter.onDestroy();
        mPresenter.clearState();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar must be removed before the dialog gets its content. That is why it is
        // requested here, on the freshly created dialog, rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setListener(final TmxCancelTransferListener listener) {
        mListener = listener;
    }

    private final View.OnClickListener CancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.clearState();
            dismiss();
        }
    };

    private final View.OnClickListener OkayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The ids and flag passed here are the ones read from the arguments in onCreate.
            dismiss();
            mPresenter.cancelTransfer(mTransferId, mOrderId, mIsHostTicket);
        }
    };

	void sendTransferCancelAnalyticEvent() {
        // Only the transfer and order ids go into the extras; the host-ticket flag is not sent.
        final Intent intentAnalytic = new Intent("com.dranotix.presencesdk.eventanalytic.action.TRANSFERCANCELLED");
        Bundle bundle = new Bundle();
        bundle.putString("cancel_transfer_id", mTransferId);
        bundle.putString("cancel_transfer_order_id", mOrderId);
        intentAnalytic.putExtras(bundle);
        PresenceEventAnalytics.sendAnalyticEvent(getContext(), intentAnalytic);
    }
}
