/*
 * Dialog fragment asking the user to confirm removing a payment account. It inflates a two-button
 * layout, replaces the default message when the arguments carry a non-empty one, and reports the
 * choice to a TmxRemovePaymentConfirmationListener before dismissing. Callers build it with
 * newInstance, attach a listener with setListener and then show it; with no listener, both buttons
 * only dismiss.
 */
package com.dranotix.presencesdk.resale;

import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dranotix.presencesdk.R;

public class TmxRemovePaymentAccountConfirmationView extends DialogFragment {

    private static final String TAG = TmxRemovePaymentAccountConfirmationView.class.getSimpleName();

    /**
     * Argument key for an optional message that replaces the layout's default text.
     */
    static final String CANCEL_CONFIRMATION_MESSAGE = "cancel_dialog_confirmation_message";
    /**
     * Not kept in the arguments, so a dialog re-created by the system has no listener until
     * setListener is called again.
     */
    private TmxRemovePaymentConfirmationListener mListener;

    public static TmxRemovePaymentAccountConfirmationView newInstance(Bundle arguments) {
        final TmxRemovePaymentAccountConfirmationView dialog = new TmxRemovePaymentAccountConfirmationView();
        // With null arguments getArguments stays null, which onCreateView checks before reading
        // the message.
        if (arguments != null) {
            dialog.setArguments(arguments);
        }
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.presence_sdk_fragment_cancel_resale_dialog,
                container,
                false);

        AppCompatButton btnCancel = view.findViewById(R.id.presence_sdk_btn_cancel_resale);
        AppCompatButton btnOkay = view.findViewById(R.id.presence_sdk_btn_okay_resale);
        AppCompatTextView cancelConfirmationMessage = view.findViewById(R.id.presence_sdk_tv_cancel_confirmation_message);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // An empty or missing message keeps the text defined in the layout.
            String confirmationMessage = arguments.getString(CANCEL_CONFIRMATION_MESSAGE, "");
            if (!TextUtils.isEmpty(confirmationMessage)){
                cancelConfirmationMessage.setText(confirmationMessage);
            }
        }

        // Both listeners are field initializers, so they already exist when the view is built.
        btnCancel.setOnClickListener(CancelListener);
        btnOkay.setOnClickListener(OkayListener);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is attached, and the base
        // DialogFragment attaches the view only after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setListener(TmxRemovePaymentConfirmationListener listener) {
        this.mListener = listener;
    }

    private final View.OnClickListener CancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The listener is notified before dismiss, so it runs while the dialog is still
            // attached.
            if (mListener != null) {
                mListener.onPaymentAccountRemoveConfirmedCancel();
            }
            dismiss();
        }
    };

    private final View.OnClickListener OkayListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onPaymentAccountRemoveConfirmedOkay();
            }
            dismiss();
        }
    };
}
