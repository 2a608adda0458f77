/*
 * Holds the edit-listing sheet's state: the two access tokens, the posting id and the tickets file
 * from the fragment arguments, plus the current view and cancel listener. When the delete option
 * is chosen it repackages these values into a new bundle and opens the cancel-resale dialog. The
 * view supplies itself in onCreateView and the listener in onViewCreated. Both must be set before
 * showCancelPostingDialog does anything useful.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import androidx.annotation.Nullable;

class TmxEditResalePresenter {
    @Nullable
    private TmxEditResaleView mView;
    @Nullable
    private TmxCancelResaleListener mListener;
    private String mHostAccessToken;
    private String mArchticsAccessToken;
    private String mPostingId;
    private String mTicketsFile;

    /**
     * With null arguments all four strings stay null and are later copied into the cancel bundle
     * as nulls.
     */
    TmxEditResalePresenter(Bundle args) {
        if (args != null) {
            mHostAccessToken = args.getString("host_access_token");
            mArchticsAccessToken = args.getString("archtics_access_token");
            mPostingId = args.getString("posting_id");
            mTicketsFile = args.getString("resale_tickets");
        }
    }

    void onTakeView(TmxEditResaleView view) {
        mView = view;
        if (mView != null) {
            refreshView();
        }
    }

    private void refreshView() {
    }

    void setListener(TmxCancelResaleListener listener) {
        mListener = listener;
    }

    /**
     * Without a listener this returns silently and no dialog is created. The tickets file is
     * passed on under a different key than the one it was read from.
     */
    void showCancelPostingDialog() {
        if (mListener == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("posting_id", mPostingId);
        // The cancel model reads the listed ticket from this file.
        bundle.putString("cancelled_event_ticket", mTicketsFile);
        bundle.putString("host_access_token", mHostAccessToken);
        bundle.putString("archtics_access_token", mArchticsAccessToken);
        TmxCancelResaleView fragment = TmxCancelResaleView.newInstance(bundle);
        fragment.setListener(mListener);
        // The dialog is shown through the view's child fragment manager, so it is nested under the
        // edit sheet. With no view attached, the fragment is built but never shown.
        if (mView != null) {
            fragment.show(mView.getChildFragmentManager(), fragment.getTag());
        }
    }
}
