/*
 * Confirmation dialog for cancelling a transfer. Its arguments carry the transfer id, the order
 * id, the host-ticket flag and the streaming flag. onCreate copies these values and builds a
 * presenter, passing along any listener that was set beforehand. Pressing Okay dismisses the
 * dialog and asks the presenter to cancel with the copied values. Pressing Cancel releases the
 * presenter's model and dismisses the dialog. In both cases, onDestroyView tears the presenter
 * down.
 */
package com.dranotix.presencesdk.transfer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a dialog to confirm the transfer cancel
 */
public final class TmxCancelTransferView extends DialogFragment {

    private TmxCancelTransferPresenter mPresenter;
    /**
     * The listener is handed to the presenter only in onCreate, so setListener has to be called
     * before the fragment is created for it to take effect.
     */
    private TmxCancelTransferListener mListener;

    private String mTransferId;
    private String mOrderId;
    private boolean mIsHostTicket;
    private boolean mStreamingEvent;

    /**
     * Creates new instance of cancel transfer view.
     *
     * @param args Bundle containing relevant data like transfer id and order id
     * @return TmxCancelTransferView
     */
    public static TmxCancelTransferView newInstance(Bundle args) {
        TmxCancelTransferView fragment = new TmxCancelTransferView();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // The presenter is built before the fields below are read from args. The presenter itself
        // reads only transfer_quantity from them.
        mPresenter = new TmxCancelTransferPresenter(this, args);
        mPresenter.setListener(mListener);
        if (args != null) {
            mTransferId = args.getString("transfer_id");
            mOrderId = args.getString("order_id");
            // Missing flags default to false, which makes the model send the Archtics token and
            // enable the Archtics backend.
            mIsHostTicket = args.getBoolean("is_host_ticket", false);
            mStreamingEvent = args.getBoolean("is_streaming_event", false);
        }
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_cancel_dialog, container, false);
        AppCompatTextView tvMessage = view.findViewById(R.id.presence_sdk_transfer_cancel_alert_prompt_message);
        AppCompatButton btnCancel = view.findViewById(R.id.presence_sdk_btn_cancel);
        AppCompatButton btnOk = view.findViewById(R.id.presence_sdk_btn_okay);
        btnCancel.setOnClickListener(CancelListener);
        btnOk.setOnClickListener(OkayListener);

        List<View> widgetsToChangeFont = new ArrayList<>();
        widgetsToChangeFont.add(tvMessage);
        widgetsToChangeFont.add(btnCancel);
        widgetsToChangeFont.add(btnOk);

        // Applies the SDK typeface to the message and to both buttons.
        TypeFaceUtil.setTypeFace(widgetsToChangeFont);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroy drops the view; the model ignores the null listener it passes on, so a reply
        // that arrives after the dialog closed still reaches the caller.
        mPresenter.onDestroy();
        // If Cancel was pressed, clearState has already run, so this call finds no model and does
        // nothing.
        mPresenter.clearState();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog's title bar, so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setListener(TmxCancelTransferListener listener) {
        mListener = listener;
    }

    private final View.OnClickListener CancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Releasing the model here means the later teardown in onDestroyView has no model left
            // to clear.
            mPresenter.clearState();
            dismiss();
        }
    };


    private final View.OnClickListener OkayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            // This uses the values copied in onCreate. The presenter skips all of its work once
            // onDestroy has dropped its view.
            mPresenter.cancelTransfer(mTransferId, mOrderId, mIsHostTicket, mStreamingEvent);
        }
    };


    /**
     * Builds an intent with the TRANSFERCANCELLED action and the transfer and order ids as extras,
     * then hands it to PresenceEventAnalytics. Either id is null if the arguments did not contain
     * it.
     */
    void sendTransferCancelAnalyticEvent() {
        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.TRANSFERCANCELLED");
        Bundle bundle = new Bundle();
        bundle.putString("cancel_transfer_id", mTransferId);
        bundle.putString("cancel_transfer_order_id", mOrderId);
        intent.putExtras(bundle);
        new PresenceEventAnalytics(getContext()).sendAnalyticEvent(intent);
    }
}
