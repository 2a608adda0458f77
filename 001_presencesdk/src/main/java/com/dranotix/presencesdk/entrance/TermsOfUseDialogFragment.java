/*
 * Shows the terms of use in a dialog that cannot be cancelled. onCreate builds the api, model and
 * presenter chain, and onCreateView binds the web view and buttons, then starts the presenter,
 * which calls back through the View methods to toggle loading, show the HTML text and report the
 * outcome. Agree sends the accept and leaves the closing to the presenter, while disagree reports
 * rejection and closes at once. The outcome goes to an optional listener, which is cleared when
 * the view is destroyed, and a static flag records a confirmed accept.
 */
package com.dranotix.presencesdk.entrance;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;

// TODO: Once there's an interface for network layer use that. TmxNetworkRequestQueue.getInstance(context)
public class TermsOfUseDialogFragment extends DialogFragment implements
        TermsOfUseContract.View {

    /**
     * Passed with ENCODING to loadDataWithBaseURL so the terms string is rendered as HTML.
     */
    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "UTF-8";

    /**
     * Set in onCreate when an activity is attached, before onCreateView hands it this view and
     * starts it.
     */
    private TermsOfUsePresenter mPresenter;

    private WebView termsTextWV;
    private ProgressBar termsProgressBar;
    private Button agreeBtn;
    private Button disagreeBtn;
    // Set when the server confirms the accept; shared across instances.
    public static boolean justAccepted = false;

    /**
     * Clears the flag that is set when the user accepts the terms.
     */
    public static void clearJustAcceptedFlag() {
        justAccepted = false;
    }

    /**
     * Receives the outcome; it is nulled in onDestroyView, so callbacks that arrive after the view
     * is gone reach no listener.
     */
    @Nullable
    private TermsOfUseListener mListener;

    public static TermsOfUseDialogFragment newInstance() {
        return new TermsOfUseDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each fragment instance gets its own presenter, model and api, but the request queue
        // comes from the shared getInstance.
        if (getActivity() != null) {
            // TODO: Instead get api and models by dependency/injection
            final TermsOfUseApi api = new TermsOfUseApi(
                    getActivity(),
                    TmxNetworkRequestQueue.getInstance(getActivity())
            );
            final TermsOfUseModel model = new TermsOfUseModel(api);
            mPresenter = new TermsOfUsePresenter(model);
        }


    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(
                R.layout.presence_sdk_fragment_terms_and_conditions,
                container,
                false
        );

        termsTextWV = view.findViewById(R.id.presence_sdk_termsTextWV);
        termsProgressBar = view.findViewById(R.id.presence_sdk_termsProgressBar);
        agreeBtn = view.findViewById(R.id.presence_sdk_agreeBtn);
        disagreeBtn = view.findViewById(R.id.presence_sdk_disagreeBtn);

        agreeBtn.setOnClickListener(clickListener);
        disagreeBtn.setOnClickListener(clickListener);

        // The view must be attached before start, because start calls setLoading on it straight
        // away.
        mPresenter.setView(this);
        mPresenter.start();
        // Blocks cancelling by back press, so the dialog closes only through the buttons or the
        // presenter.
        setCancelable(false);

        return view;
    }

    @Override
    public void setLoading(final boolean isLoading) {
        // Loading shows the spinner in place of the text and disables both buttons, so no second
        // accept can be sent while one is pending. For example, setLoading(true) hides the web
        // view and greys out agree and disagree.
        termsProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        termsTextWV.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        agreeBtn.setEnabled(!isLoading);
        disagreeBtn.setEnabled(!isLoading);
    }

    @Override
    public void showTermsText(String termsText) {
        // Uses an empty base URL and history URL, and treats the string as UTF-8 HTML.
        termsTextWV.loadDataWithBaseURL("", termsText, MIME_TYPE, ENCODING, "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog gives null when the fragment is not shown as a dialog, and then there is
        // nothing to configure.
        if (dialog == null) {
            return;
        }

        dialog.setCanceledOnTouchOutside(false);
    }

    public void setListener(@Nullable TermsOfUseListener listener) {
        mListener = listener;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The flag is set and the listener told only once the presenter confirms the
            // accept, so the dialog stays open, loading, until then.
            if (view.getId() == R.id.presence_sdk_agreeBtn) {
                setLoading(true);
                mPresenter.acceptTerms();
                return;
            } else if ((view.getId() == R.id.presence_sdk_disagreeBtn) && mListener != null) {
                mListener.onTermsRejected();

            }

            // Every other click dismisses, whether or not a listener is set.
            dismiss();
        }
    };

    public interface TermsOfUseListener {
        void onTermsAccepted();

        void onTermsRejected();
    }

    @Override
    public void onTermsAccepted() {
        // The flag is set before the listener runs, so the listener can already read justAccepted
        // as true.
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

    /**
     * The presenter calls this after an accept succeeds or after any error.
     */
    @Override
    public void dismissView() {
        dismiss();
    }

}
