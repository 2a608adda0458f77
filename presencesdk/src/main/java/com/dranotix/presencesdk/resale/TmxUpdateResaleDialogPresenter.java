/*
 * Steps through a fixed price, payment and confirmation sequence. start shows the page at
 * mCurrentPage and requests the posting policy, Next and Previous move that index, and Next on the
 * last page submits the new price through the model. Loading and error state go out through
 * ViewModel consumers: the first flag is set true when a policy or price request starts and false
 * when it ends, and the second is true on a host policy error or a missing posting. Before a
 * fragment is returned, the price and confirmation pages republish the selected tickets.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

/**
 * Presenter for updating the price of an existing resale listing: a price page, the payment
 * page and a confirmation page.
 */
class TmxUpdateResaleDialogPresenter extends TmxResaleDialogPresenter implements PostingPolicyRepo.PostingPolicyListener {
    private static final String TAG = TmxUpdateResaleDialogPresenter.class.getSimpleName();
    /**
     * mCurrentPage indexes this array, so it must stay within 0..2.
     */
    private static final ResaleFlowPage[] UPDATE_PAGES_ARRAY = {ResaleFlowPage.PRICE_PAGE, ResaleFlowPage.PAYMENT_PAGE, ResaleFlowPage.CONFIRMATION_PAGE};

    TmxUpdateResaleDialogPresenter(TmxResaleDialogModel model, PostingPolicyRepo postingPolicyRepo, TmxResaleDialogView.Parameters params,
                                   Consumer<ViewModel> viewModelParametersConsumer, Consumer<ViewModelShowPage> viewModelShowPageConsumer) {
        super(model, postingPolicyRepo, params, viewModelParametersConsumer, viewModelShowPageConsumer);
    }

    @Override
    void start(List<TmxEventTicketsResponseBody.EventTicket> eventTickets,
               Consumer<ViewModelShowPage> showPageConsumer) {
        // The host flag comes from the first ticket only. With an empty list it keeps the
        // inherited value.
        if (!eventTickets.isEmpty()) {
            mIsHost = eventTickets.get(0).mIsHostTicket;
        }
        // The tickets are shown before the selection, policy request and first page are set up.
        showPageConsumer.accept(new ViewModelShowPage(null, eventTickets, null));
        setSelectedTickets(eventTickets);
        // The result comes back through this class's PostingPolicyListener callbacks, which update
        // the view model.
        mPostingPolicyRepo.getPostingPolicy(mIsHost, mSelectedTickets, this);
        // The starting page is whatever mCurrentPage holds from the superclass.
        ResaleFlowPage page = UPDATE_PAGES_ARRAY[mCurrentPage];
        Fragment showPage = getFragmentForPage(page, showPageConsumer);
        showPageConsumer.accept(new ViewModelShowPage(showPage, null, null));
    }

    @Override
    void onNextBtnClicked(Consumer<ViewModel> updateViewModelParameters, Consumer<ViewModelShowPage> showPageConsumer) {
        // On the price and payment pages, Next moves on. On the confirmation page it submits the
        // new price.
        switch (mCurrentPage) {
            // Pages 0 and 1 advance. Page 2 submits, so the index never passes the end of
            // UPDATE_PAGES_ARRAY.
            case 0:
            case 1:
                changePage(showPageConsumer);
                break;
            case 2:
                priceUpdate(updateViewModelParameters);
                break;
            default:
                break;
        }
    }

    private void changePage(Consumer<ViewModelShowPage> showPageConsumer) {
        // Only reached from pages 0 and 1, so the index stays in range.
        mCurrentPage ++;
        ResaleFlowPage page = UPDATE_PAGES_ARRAY[mCurrentPage];
        Fragment showPage = getFragmentForPage(page, showPageConsumer);
        // After advancing the index is 1 or 2, so the third value is always true here. Example:
        // from page 0 the index becomes 1 and PAYMENT_PAGE is shown.
        showPageConsumer.accept(new ViewModelShowPage(showPage, null, mCurrentPage > 0));
    }

    @VisibleForTesting
    void handleOnReceivedPolicy() {
        // Policy received from either host or Archtics clears the loading state, with no error
        // flag.
        mViewModelConsumer.accept(new ViewModel(false, null));
    }

    @VisibleForTesting
    void priceUpdate(Consumer<ViewModel> updateViewModelParameters) {
        // Loading is shown first. With no posting on the ticket it ends with the error flag and
        // the model is never called.
        updateViewModelParameters.accept(new ViewModel(true, null));
        TmxEventTicketsResponseBody.EventTicket ticketInfo = mParameters.getEventTicket();
        if (ticketInfo.mPosting == null) {
            Log.e(TAG, "createOrUpdatePosting: ticketInfo.mPosting is NULL!");
            updateViewModelParameters.accept(new ViewModel(false, true));
        } else {
            final boolean allowSplit = ticketInfo.mPosting.getAllowSplits();
            final List<TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription> seatDescriptions = ticketInfo.mPosting.getSeatDescriptions();
            // The model's response is handled by handleModelResponse using the same consumer that
            // showed the loading state.
            Consumer<TmxResaleDialogModel.ModelResponse> handleResponseConsumer = modelResponse -> handleModelResponse(modelResponse, updateViewModelParameters);
            // The payout method comes from paymentOptionsResult, and the seat descriptions and
            // split setting are copied from the existing posting.
            mModel.updateResalePostingPrice(mSelectedTickets,
                    mIsHost,
                    mParameters.getPostingId(), mSalePrice,
                    paymentOptionsResult.chosenPayoutMethod, allowSplit, seatDescriptions,
                    handleResponseConsumer
            );
        }
    }

    @VisibleForTesting
    Fragment getFragmentForPage(ResaleFlowPage resaleFlowPage, Consumer<ViewModelShowPage> showPageConsumer) {
        switch (resaleFlowPage) {
            case PRICE_PAGE:
                showPageConsumer.accept(new ViewModelShowPage(null, mSelectedTickets, null));
                // Requires mSelectedTickets to be non-empty. Only the first ticket's F2F exchange
                // flag decides between the fixed-price view and the editable price view.
                if (mSelectedTickets.get(0).mIsF2FExchangeEnabled) {
                    return TmxResaleFixedPriceView.newInstance("presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser");
                } else {
                    return TmxResalePriceView.newInstance("presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser", true, null);
                }
            case PAYMENT_PAGE:
                return TmxResalePaymentView.newInstance(mIsHost);
            case CONFIRMATION_PAGE:
                showPageConsumer.accept(new ViewModelShowPage(null, mSelectedTickets, null));
                return TmxResaleConfirmationView.newInstance(mEventInfo, mIsHost, true,
                        "presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser", mListedPrice, mSalePrice);
            // Unlisted pages return null.
            default:
                return null;

        }
    }

    @Override
    void onPreviousBtnClicked(Consumer<ViewModelShowPage> showPageConsumer) {
        // On page 0 this does nothing. Example: from page 1 the index becomes 0, PRICE_PAGE is
        // shown and the third value is false.
        if (mCurrentPage > 0) {
            mCurrentPage--;
            ResaleFlowPage page = UPDATE_PAGES_ARRAY[mCurrentPage];
            Fragment showPage = getFragmentForPage(page, showPageConsumer);
            showPageConsumer.accept(new ViewModelShowPage(showPage, null, mCurrentPage > 0));
        }
    }

    @Override
    public void onPostingPolicyRequested() {
        mViewModelConsumer.accept(new ViewModel(true, null));
    }

    @Override
    public void onHostPolicyReceived() {
        handleOnReceivedPolicy();
    }

    @Override
    public void onHostPolicyError(int statusCode, String error) {
        // A host policy error always sets the error flag. Archtics errors are left to the
        // superclass handler.
        mViewModelConsumer.accept(new ViewModel(false, true));
    }

    @Override
    public void onArchticsPolicyReceived() {
        handleOnReceivedPolicy();
    }

    @Override
    public void onArchticsPolicyError(int statusCode, String error) {
        handleArchticsPolicyError(error);
    }
}
