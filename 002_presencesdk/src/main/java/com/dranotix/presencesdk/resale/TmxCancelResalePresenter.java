/*
 * Holds the cancel-resale model and the host and Archtics tokens taken from the arguments, and
 * passes listener, delete and clear calls on to the model. The model asks for these tokens when it
 * has no context while building request headers.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.os.Bundle;

class TmxCancelResalePresenter {
    private Context mContext;
    private Bundle mArguments;
    private TmxCancelResaleModel mModel;
    private String mHostAccessToken;
    private String mArchticsAccessToken;

    TmxCancelResalePresenter(Context context, Bundle arguments) {
        this.mContext = context;
        this.mArguments = arguments;
        this.mModel = new TmxCancelResaleModel(mContext, this, mArguments);
        if (arguments != null) {
            mHostAccessToken = arguments.getString("host_access_token");
            mArchticsAccessToken = arguments.getString("archtics_access_token");
        }
    }

    void setListener(TmxCancelResaleListener cancelResaleListener) {
        mModel.setListener(cancelResaleListener);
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
