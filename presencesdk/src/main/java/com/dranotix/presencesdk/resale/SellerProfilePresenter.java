/*
 * Parses a seller profile JSON string into a SellerProfileInfoBody, gives it to the view for
 * display, and switches the form between read-only and edit modes on each button press. onTakeView
 * must run before editSaveClicked, because it stores mView and decides whether a later save
 * creates or updates the profile. A press while editing with valid input locks the form, reads its
 * values and asks the model to save them. The callback then hides progress and either closes the
 * screen or shows an error toast.
 */
package com.dranotix.presencesdk.resale;

import android.widget.Toast;

import com.google.gson.Gson;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.Log;

class SellerProfilePresenter {

    private static final String TAG = "SellerProfile";

    private final SellerProfileModel.SellerProfileInfoBody mSellerProfileInfo;
    private final SellerProfileModel mModel;

    /**
     * Defaults to true, so a null parse result (no info string) makes any save a create.
     */
    private boolean mIsNewProfile = true;

    SellerProfileView mView;

    /**
     * Starts false to match the view, which calls enableEdit(false) before creating this
     * presenter.
     */
    private boolean mEditEnabled = false;

    SellerProfilePresenter(String infoStr) {
        Gson gson = new Gson();
        mSellerProfileInfo = gson.fromJson(infoStr, SellerProfileModel.SellerProfileInfoBody.class);
        mModel = new SellerProfileModel(this);
    }

    public void onTakeView(SellerProfileView sellerProfileView) {
        mView = sellerProfileView;

        mView.setActionBarTitle(mView.getResources().getString(R.string.presence_sdk_resale_seller_profile_label));
        if (null != mSellerProfileInfo) {
            mIsNewProfile = mSellerProfileInfo.isSellerProfileEmpty();
            mView.showInfo(mSellerProfileInfo);
        }
    }

    @SuppressWarnings("EmptyMethod")
    public void onDestroy() {

    }

    void editSaveClicked(boolean isValid) {
        if (mEditEnabled) {
            // Invalid input leaves edit mode on so the user can fill in the missing fields.
            if (!isValid) {
                Toast.makeText(mView, mView.getString(R.string.presence_sdk_resale_confirmation_seller_profile_missing), Toast.LENGTH_LONG).show();
            } else {
                // The form is locked before the request is sent. On error it stays locked, and the
                // next press re-enables editing.
                mView.enableEdit(false);
                mEditEnabled = false;

                SellerProfileModel.SellerProfileInfoBody info = mView.getValues();

                mView.showProgress(true);

                mModel.save(info, mIsNewProfile, new SellerProfileModel.SellerProfileInfoListener() {
                    @Override
                    public void onSuccess(SellerProfileModel.SellerProfileInfoBody profileInfo) {
                        mView.showProgress(false);
                        // Sets a static flag on TmxResaleConfirmationView before this screen
                        // finishes, so the change is visible there.
                        TmxResaleConfirmationView.sellerProfileIsChanged = true;

                        Log.d(TAG, "SellerProfile UPDATE SUCCESSFUL. new=" + mIsNewProfile);
                        mView.finish();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        mView.showProgress(false);
                        Toast.makeText(mView,
                                mView.getString(mIsNewProfile ? R.string.presence_sdk_seller_profile_error_creating : R.string.presence_sdk_seller_profile_error_updating),
                                Toast.LENGTH_LONG).show();
                        Log.e(TAG, "Error updating profile:" +
                                (mIsNewProfile ? "Create" : "Update") +
                                " ERROR=" + errorMessage);
                    }
                });
            }
        } else {
            mView.enableEdit(true);
            mEditEnabled = true;
        }
    }
}
