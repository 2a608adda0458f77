package com.dranotix.presencesdk.base;

/**
 * Base of the contract presenters: holds the view that the presenter drives. The view hands
 * itself in through setView before it starts the presenter.
 *
 * @param <V> the view contract
 */
public abstract class BasePresenter<V> {

    private V mView;

    public void setView(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }
}
