/*
 * A confirmation dialog for taking a ticket off resale: it builds a presenter from its arguments
 * when created, and its two buttons either drop the presenter's state or ask it to delete the
 * posting. The listener must be set before the fragment is created, since it is handed to the
 * presenter only once, in onCreate.
 */
package com.dranotix.presencesdk.resale;

import android.app.Dialog;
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
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a dialog to confirm cancelling a resale posting. Okay deletes the posting of the ticket
 * stored under "cancelled_event_ticket"; the listener follows the request.
 */
public final class TmxCancelResaleView extends DialogFragment {

    private TmxCancelResalePresenter mPresenter;
    /**
     * Read only in onCreate; a value set after that never reaches the presenter.
     */
    private TmxCancelResaleListener mListener;

    /**
     * @param args Bundle with the stored ticket file ("cancelled_event_ticket") and both access tokens
     */
    public static TmxCancelResaleView newInstance(Bundle args) {
        TmxCancelResaleView fragment = new TmxCancelResaleView();
        // With null args no arguments are set, so the presenter receives null from getArguments().
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built anew each time the fragment is created, always from the same
        // arguments bundle.
        mPresenter = new TmxCancelResalePresenter(getContext(), getArguments());
        mPresenter.setListener(mListener);
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The message view's id comes from the transfer cancel prompt, so its text is set here to
        // the resale message.
        View view = inflater.inflate(R.layout.presence_sdk_fragment_cancel_dialog, container, false);
        AppCompatTextView tvMessage = view.findViewById(R.id.presence_sdk_transfer_cancel_alert_prompt_message);
        tvMessage.setText(R.string.presence_sdk_resale_cancel_alert_prompt_message);
        AppCompatButton btnCancel = view.findViewById(R.id.presence_sdk_btn_cancel);
        AppCompatButton btnOk = view.findViewById(R.id.presence_sdk_btn_okay);
        btnCancel.setOnClickListener(CancelListener);
        btnOk.setOnClickListener(OkayListener);

        List<View> widgetsToChangeFont = new ArrayList<>();
        widgetsToChangeFont.add(tvMessage);
        widgetsToChangeFont.add(btnCancel);
        widgetsToChangeFont.add(btnOk);
        TypeFaceUtil.setTypeFace(widgetsToChangeFont);

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why it
        // is done as soon as the dialog exists.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setListener(TmxCancelResaleListener listener) {
        mListener = listener;
    }

    private final View.OnClickListener CancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The posting stays; the model is dropped so no request can follow.
            mPresenter.clearState();
            dismiss();
        }
    };

    private final View.OnClickListener OkayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog closes at once; the outcome of the delete reaches the listener through
            // the presenter, not this view.
            dismiss();
            mPresenter.deleteResale();
        }
    };
}
