/*
 * Displays terms-of-use HTML in a non-cancelable dialog with agree and disagree buttons, driven by
 * a TermsOfUsePresenter that loads the text through TermsOfUseModel. Attaching the view in
 * onCreateView makes the presenter start loading. While loading, setLoading hides the text and
 * disables both buttons until the text or an error arrives. A button press notifies the optional
 * TermsOfUseListener, sends the accept request on agree, and then dismisses the dialog.
 * onDestroyView detaches the presenter and drops the listener.
 */
package com.dranotix.presencesdk.entrance;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dranotix.presencesdk.R;

public class TermsOfUseDialogFragment extends DialogFragment {

    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "UTF-8";

    private TermsOfUsePresenter mPresenter;

    private WebView termsTextWV;

    private ProgressBar termsProgressBar;

    private Button agreeBtn;

    private Button disagreeBtn;

    /**
     * Static, so it is shared by every instance and outlives any one dialog. It is set on agree
     * and reset only by clearJustAcceptedFlag.
     */
    public static boolean justAccepted = false;
    public static void clearJustAcceptedFlag() {
        justAccepted = false;
    }

    public static TermsOfUseDialogFragment newInstance() {
        return new TermsOfUseDialogFragment();
    }

    @Nullable
    TermsOfUseListener listener;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new TermsOfUsePresenter(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.presence_sdk_fragment_terms_and_conditions, container, false);

        termsTextWV = rootView.findViewById(R.id.presence_sdk_termsTextWV);
        termsProgressBar = rootView.findViewById(R.id.presence_sdk_termsProgressBar);
        agreeBtn = rootView.findViewById(R.id.presence_sdk_agreeBtn);
        disagreeBtn = rootView.findViewById(R.id.presence_sdk_disagreeBtn);

        agreeBtn.setOnClickListener(clickListener);
        disagreeBtn.setOnClickListener(clickListener);

        // Attaching the view makes the presenter show the loading state and request the terms, so
        // the widgets above must be bound first.
        mPresenter.onTakeView(this);

        // Together with setCanceledOnTouchOutside in onStart, neither a back press nor an outside
        // tap closes the dialog. Closing takes a button press or a dismiss from the presenter.
        setCancelable(false);

        return rootView;
    }
    public void setLoading(boolean isLoading) {
        termsProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        termsTextWV.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        agreeBtn.setEnabled(!isLoading);
        disagreeBtn.setEnabled(!isLoading);
    }

    public void showTermsText (String text) {
        // Both the base URL and the history URL are empty, and the text is rendered as UTF-8 HTML.
        termsTextWV.loadDataWithBaseURL("", text, MIME_TYPE, ENCODING, "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the presenter detached and the listener cleared, network replies that arrive after
        // the view is gone reach neither the view nor the listener.
        mPresenter.onTakeView(null);
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog can return null, and then there is no dialog to configure.
        if (dialog == null) {return;}

        dialog.setCanceledOnTouchOutside(false);
    }

    public void setListener(@Nullable TermsOfUseListener mListener) {
        this.listener = mListener;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.presence_sdk_agreeBtn) {
                // The presenter sends the accept request only if it already holds the loaded
                // version. The listener is told right away, whatever that request's outcome.
                justAccepted = true;
                mPresenter.acceptTerms();
                if (listener != null) {
                    listener.onTermsAccepted();
                }
            } else if (v.getId() == R.id.presence_sdk_disagreeBtn) {
                if (listener != null) {
                    listener.onTermsRejected();
                }
            }
            // Runs for both buttons, after the listener has been called.
            dismiss();
        }
    };

    public interface TermsOfUseListener {

        void onTermsAccepted();

        void onTermsRejected();

    }

}
