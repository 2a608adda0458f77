/*
 * Runs the create-resale wizard over the ResaleFlowPage constants in declaration order, using page
 * index and ticket, price and payout state kept in the base presenter. Next on the first page
 * first makes sure a posting policy is loaded, fetching it asynchronously with this presenter as
 * the repo listener, and the policy callbacks then advance the page. Middle pages simply advance,
 * and the last page submits the resale through the model. Each page's fragment is built fresh when
 * shown and handed to the show-page consumer.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.common.TmxSpecificSeatSelectionView;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;

import java.util.List;

class TmxCreateResaleDialogPresenter extends TmxResaleDialogPresenter implements PostingPolicyRepo.PostingPolicyListener {

    /**
     * Page order is the declaration order of ResaleFlowPage. Cases 0 to 3 in onNextBtnClicked
     * depend on that order.
     */
    private static final ResaleFlowPage[] CREATE_PAGES_ARRAY = ResaleFlowPage.values();

    TmxCreateResaleDialogPresenter(TmxResaleDialogModel model, PostingPolicyRepo repo, TmxResaleDialogView.Parameters parameters, Consumer<ViewModel> viewModelConsumer, Consumer<ViewModelShowPage> viewModelShowPageConsumer) {
        super(model, repo, parameters, viewModelConsumer, viewModelShowPageConsumer);
    }

    @Override
    void start(List<TmxEventTicketsResponseBody.EventTicket> initiallySelectedTickets, Consumer<ViewModelShowPage> showPageConsumer) {
        // mIsHost comes from the first ticket only; an empty list keeps its current value. The
        // page shown is whatever mCurrentPage already holds.
        if (!initiallySelectedTickets.isEmpty()) {
            mIsHost = initiallySelectedTickets.get(0).mIsHostTicket;
        }
        final ResaleFlowPage resaleFlowPage = CREATE_PAGES_ARRAY[mCurrentPage];
        showPageConsumer.accept(new ViewModelShowPage(getFragmentForPage(resaleFlowPage, showPageConsumer), null, null));
    }

    @Override
    void onNextBtnClicked(Consumer<ViewModel> editCreateConsumer, Consumer<ViewModelShowPage> showPageConsumer) {
        // Indices other than 0 to 3 do nothing.
        switch (mCurrentPage) {
            case 0:
                // With a loaded policy page 0 advances here. Otherwise it moves forward in
                // handleOnReceivedPolicy once a policy callback arrives.
                if (!mPostingPolicyRepo.isPostingPolicyLoaded()) {
                    mPostingPolicyRepo.getPostingPolicy(mIsHost, mSelectedTickets, this);
                } else {
                    changePage(showPageConsumer);
                }
                break;
            case 1:
            case 2:
                changePage(showPageConsumer);
                break;
            case 3:
                createResale(editCreateConsumer);
                break;
        }
    }

    private void changePage(Consumer<ViewModelShowPage> showPageConsumer) {
        // The index is incremented before lookup. From onNextBtnClicked this runs only at indices
        // 0 to 2, so the lookup reaches at most index 3, for example 2 becomes 3 and shows the
        // fourth constant.
        mCurrentPage++;
        final ResaleFlowPage nextPage = CREATE_PAGES_ARRAY[mCurrentPage];
        final Fragment nextFragment = getFragmentForPage(nextPage, showPageConsumer);
        // After the increment the index is at least 1, so the flag is always true here.
        showPageConsumer.accept(new ViewModelShowPage(nextFragment, null, mCurrentPage > 0));
    }

    @VisibleForTesting
    void handleOnReceivedPolicy() {
        // Reached from both policy-received callbacks. If the repo still reports no policy, the
        // same ViewModel(false, true) as a host policy error is sent and the page stays put.
        if (mPostingPolicyRepo.isPostingPolicyLoaded()) {
            mViewModelConsumer.accept(new ViewModel(false, null));
            changePage(mShowPageConsumer);
        } else {
            mViewModelConsumer.accept(new ViewModel(false, true));
        }
    }

    @VisibleForTesting
    void createResale(Consumer<ViewModel> editCreateConsumer) {
        // The (true, null) view model is sent before the request starts, matching
        // onPostingPolicyRequested, and the response is handed to the base class's
        // handleModelResponse with the same consumer.
        editCreateConsumer.accept(new ViewModel(true, null));
        mModel.initiateResale(mSelectedTickets, mIsHost, mSalePrice, paymentOptionsResult.chosenPayoutMethod,
                resultModelResponse -> handleModelResponse(resultModelResponse, editCreateConsumer));
    }

    @VisibleForTesting
    Fragment getFragmentForPage(ResaleFlowPage resaleFlowPage, Consumer<ViewModelShowPage> showPageConsumer) {
        switch (resaleFlowPage) {
            case SEAT_SELECTION_PAGE:
                return TmxSpecificSeatSelectionView.newInstance(mParameters.getEventTicketsFileName(),
                        TmxSpecificSeatSelectionView.TicketOperation.RESELL);
            case PRICE_PAGE:
                // The price and confirmation pages first push the selected tickets through a
                // fragment-less ViewModelShowPage; the caller then shows the returned fragment in
                // a second accept.
                showPageConsumer.accept(new ViewModelShowPage(null, mSelectedTickets, null));
                // The first selected ticket's face-to-face exchange flag chooses the fixed-price
                // view over the editable price view, so mSelectedTickets must be non-empty here.
                return mSelectedTickets.get(0).mIsF2FExchangeEnabled ?
                        TmxResaleFixedPriceView.newInstance("presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser") : TmxResalePriceView.newInstance("presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser", false, null);
            case PAYMENT_PAGE:
                return TmxResalePaymentView.newInstance(mIsHost);
            case CONFIRMATION_PAGE:
                showPageConsumer.accept(new ViewModelShowPage(null, mSelectedTickets, null));
                final Fragment confirmation = TmxResaleConfirmationView.newInstance(mEventInfo, mIsHost, false, "presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser", mListedPrice, mSalePrice);
                // The payout method the fan chose on the payment page.
                confirmation.getArguments().putString("payout_method", paymentOptionsResult.chosenPayoutMethod);
                return confirmation;
        }
        // Reached only for a page constant not listed above.
        return null;
    }

    @Override
    void onPreviousBtnClicked(Consumer<ViewModelShowPage> showPageConsumer) {
        // On the first page nothing happens, so the index never goes below 0; going back never
        // touches the policy.
        if (mCurrentPage > 0) {
            mCurrentPage--;
            final ResaleFlowPage previousPage = CREATE_PAGES_ARRAY[mCurrentPage];
            final Fragment previousFragment = getFragmentForPage(previousPage, showPageConsumer);
            showPageConsumer.accept(new ViewModelShowPage(previousFragment, null, mCurrentPage > 0));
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
    public void onHostPolicyError(int code, String message) {
        // Host errors drop the code and message, while Archtics errors pass the message to the
        // base class handler.
        mViewModelConsumer.accept(new ViewModel(false, true));
    }

    @Override
    public void onArchticsPolicyReceived() {
        handleOnReceivedPolicy();
    }

    @Override
    public void onArchticsPolicyError(int code, String message) {
        handleArchticsPolicyError(message);
    }

}
