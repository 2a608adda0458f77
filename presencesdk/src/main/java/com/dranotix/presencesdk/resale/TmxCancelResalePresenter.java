/*
 * Links a caller to TmxCancelResaleModel: it builds the model from the same arguments and keeps
 * the host and Archtics tokens from them for the model's header fallback. Listener, delete and
 * clear calls are passed on to the model unchanged.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.os.Bundle;

class TmxCancelResalePresenter {
    private TmxCancelResaleModel mModel;
    private String mHostAccessToken;
    private String mArchticsAccessToken;

    TmxCancelResalePresenter(Context context, Bundle args) {
        // The model is built before the tokens are read; it only asks for them when its request
        // headers are built, which happens later.
        mModel = new TmxCancelResaleModel(context, this, args);
        if (null != args) {
            mHostAccessToken = args.getString("host_access_token");
            mArchticsAccessToken = args.getString("archtics_access_token");
        }
    }

    void setListener(TmxCancelResaleListener listener) {
        mModel.setListener(listener);
    }

    String getHostAccessToken() {
        return mHostAccessToken;
    }

    String getArchticsAccessToken() {
        return mArchticsAccessToken;
    }

    void deleteResale() {
        mModel.deleteResale();
    }

    void clearState() {
        mModel.clearState();
    }
}
