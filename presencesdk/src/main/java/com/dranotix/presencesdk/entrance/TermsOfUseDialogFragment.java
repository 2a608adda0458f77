/*
 * Shows the terms of use as HTML in a WebView inside a non-cancelable dialog and passes the user's
 * choice to an optional listener. It builds its own API, model and presenter in onCreate, then
 * attaches itself as the presenter's view and starts loading in onCreateView. Accepting waits on
 * the presenter's network round trip with the buttons disabled. Declining goes through the
 * presenter and the listener before the dialog closes. A static flag records a confirmed accept
 * for other code to read and clear.
 */
package com.dranotix.presencesdk.entrance;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;

/**
 *
 * This is a dialog to show the terms of use which must be accepted in order to use TMX.
 *
 */
public class TermsOfUseDialogFragment extends DialogFragment implements TermsOfUseContract.View {

    /**
     * Used with ENCODING so showTermsText renders the loaded text as UTF-8 HTML.
     */
    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "UTF-8";

    /**
     * Left unassigned if onCreate runs without an activity.
     */
    private TermsOfUsePresenter mPresenter;
    private WebView termsTextWV;
    private ProgressBar termsProgressBar;
    private Button agreeBtn;
    private Button disagreeBtn;

    // Set when the server confirms the accept; reset by clearJustAcceptedFlag()
    public static boolean justAccepted = false;

    /**
     * Cleared in onDestroyView, so callbacks arriving after the view is gone reach no one.
     */
    @Nullable
    private TermsOfUseListener mListener;

    public static void clearJustAcceptedFlag() {
        justAccepted = false;
    }

    public static TermsOfUseDialogFragment newInstance() {
        return new TermsOfUseDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // The network queue comes from a per-activity getInstance call and is passed into the
            // API, which feeds the model and then the presenter.
            TermsOfUseApi termsOfUseApi = new TermsOfUseApi(getActivity(), TmxNetworkRequestQueue.getInstance(getActivity()));
            TermsOfUseModel termsOfUseModel = new TermsOfUseModel(termsOfUseApi);
            mPresenter = new TermsOfUsePresenter(termsOfUseModel);
        }
    }

    @Nullable
    @Override
    public android.view.View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.view.View root = inflater.inflate(R.layout.presence_sdk_fragment_terms_and_conditions, container, false);
        termsTextWV = root.findViewById(R.id.presence_sdk_termsTextWV);
        termsProgressBar = root.findViewById(R.id.presence_sdk_termsProgressBar);
        agreeBtn = root.findViewById(R.id.presence_sdk_agreeBtn);
        disagreeBtn = root.findViewById(R.id.presence_sdk_disagreeBtn);

        agreeBtn.setOnClickListener(clickListener);
        disagreeBtn.setOnClickListener(clickListener);

        // The view must be set before start, because start calls getView() without a null check.
        mPresenter.setView(this);
        mPresenter.start();
        // Together with setCanceledOnTouchOutside in onStart, this keeps the back key and outside
        // touches from closing the dialog, so only the buttons end it.
        setCancelable(false);
        return root;
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Shows either the spinner or the text and disables both buttons while loading, so a
        // second accept cannot be sent mid-request.
        termsProgressBar.setVisibility(isLoading ? android.view.View.VISIBLE : android.view.View.GONE);
        termsTextWV.setVisibility(isLoading ? android.view.View.GONE : android.view.View.VISIBLE);
        agreeBtn.setEnabled(!isLoading);
        disagreeBtn.setEnabled(!isLoading);
    }

    @Override
    public void showTermsText(String text) {
        // Empty base and history URLs; only the HTML string itself is displayed.
        termsTextWV.loadDataWithBaseURL("", text, MIME_TYPE, ENCODING, "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() can be null, for example when the fragment is not shown as a dialog, and
        // then there is nothing to configure.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setListener(@Nullable TermsOfUseListener listener) {
        mListener = listener;
    }


    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {

            // The listener is told only once the presenter confirms the accept; until then the
            // dialog stays open, loading.
            if (v.getId() == R.id.presence_sdk_agreeBtn) {
                // Returns early so the dialog is not dismissed here; the presenter calls
                // dismissView after success or error.
                setLoading(true);
                mPresenter.acceptTerms();
                return;
            } else if (v.getId() == R.id.presence_sdk_disagreeBtn) {
                // Without a listener, the presenter is not told of the decline, and the dialog
                // still closes below.
                if (mListener != null) {
                    mPresenter.declineTerms();

                    mListener.onTermsRejected();
                }
            }
            // Runs after the decline button.
            dismiss();
        }
    };

    @Override
    public void onTermsAccepted() {
        // Set before notifying the listener, so the listener already sees the flag as true.
        justAccepted = true;
        if (mListener != null) {
            mListener.onTermsAccepted();
        }
    }

    @Override
    public void onTermsRejected() {
        if (mListener != null) {
            mListener.onTermsRejected();
        }
    }

    @Override
    public void dismissView() {
        dismiss();
    }


    public interface TermsOfUseListener {
        void onTermsAccepted();

        void onTermsRejected();
    }


}
