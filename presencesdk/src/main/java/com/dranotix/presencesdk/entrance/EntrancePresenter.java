/*
 * Keeps the entrance fragment and a TourModel built from its context, and feeds the tour pager its
 * page count and per-position data, which are 0 and null until a view is taken.
 */
package com.dranotix.presencesdk.entrance;

import androidx.annotation.Nullable;

class EntrancePresenter {

    @Nullable private EntranceView mView;
    @Nullable private TourModel mTourModel;

    EntrancePresenter() {
    }

    void onTakeView(EntranceView view) {
        mView = view;
        refreshView();
    }

    /**
     * The model is only rebuilt for a non-null view, so onTakeView(null) keeps the previous model.
     */
    private void refreshView() {
        if (mView != null) {
            mTourModel = new TourModel(mView.getContext());
        }
    }

    int getCount() {
        if (mTourModel != null) {
            return mTourModel.getCount();
        }
        return 0;
    }

    @Nullable
    TourData getNextItem(int position) {
        if (mTourModel != null) {
            return mTourModel.getNextItem(position);
        }
        return null;
    }

    void login() {
        if (mView != null) {
            mView.showLoginOption();
        }
    }
}
