/*
 * Drives the create-resale dialog as a three-step wizard. mCurrentPage indexes the ResaleFlowPage
 * values, and each step builds that page's fragment and pushes it through the show-page consumer.
 * Leaving seat selection needs the posting policy, so the first Next click may ask
 * PostingPolicyRepo for it, and the flow then moves forward in the listener callbacks. The last
 * Next click starts the resale through the model. Busy and error states reach the view through the
 * ViewModel consumer, while selected tickets, host flag, prices and payout choice live in the
 * shared base presenter state.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.common.TmxSpecificSeatSelectionView;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;

import java.util.List;

class TmxCreateResaleDialogPresenter extends TmxResaleDialogPresenter
        implements PostingPolicyRepo.PostingPolicyListener {

    /**
     * Page order is the enum's declaration order, so mCurrentPage 0 is the first constant;
     * reordering the constants reorders the flow.
     */
    private static final ResaleFlowPage[] CREATE_PAGES_ARRAY = ResaleFlowPage.values();

    TmxCreateResaleDialogPresenter(@NonNull final TmxResaleDialogModel resaleDialogModel,
                                   @NonNull final PostingPolicyRepo mPostingPolicyRepo,
                                   @NonNull final TmxResaleDialogView.Parameters parameters,
                                   @NonNull final Consumer<ViewModel> viewModelConsumer,
                                   @NonNull final Consumer<ViewModelShowPage> showPageConsumer) {
        super(resaleDialogModel, mPostingPolicyRepo, parameters, viewModelConsumer, showPageConsumer);
    }

    @Override
    void start(@NonNull final List<TmxEventTicketsResponseBody.EventTicket> pSelectedTickets,
               @NonNull final Consumer<ViewModelShowPage> pShowPageConsumer) {
        //the host flag is taken from the first selected ticket
        if (!pSelectedTickets.isEmpty()) {
            mIsHost =
                    pSelectedTickets.get(0).mIsHostTicket;
        }
        //show the current page
        final ResaleFlowPage pFirstResaleFlowPage = CREATE_PAGES_ARRAY[mCurrentPage];
        final Fragment pFirstFragment =
                getFragmentForPage(pFirstResaleFlowPage, pShowPageConsumer);
        pShowPageConsumer.accept(
                new ViewModelShowPage(pFirstFragment, null, null));
    }

    @Override
    void onNextBtnClicked(@NonNull final Consumer<ViewModel> viewModelConsumer,
                          @NonNull final Consumer<ViewModelShowPage> pShowPageConsumer) {
        // Page 0 never advances here. It only requests the policy, and handleOnReceivedPolicy
        // moves on once it arrives. If the policy is already loaded, this click moves on directly.
        // Indices other than 0 to 2 are ignored.
        switch (mCurrentPage) {
            case 0: //seat selection
                if (!mPostingPolicyRepo.isPostingPolicyLoaded()) {
                    mPostingPolicyRepo
                            .getPostingPolicy(mIsHost, mSelectedTickets, this);
                } else {
                    changePage(pShowPageConsumer);
                }
                break;
            case 1:
                changePage(pShowPageConsumer);
                break;
            case 2:
                createResale(viewModelConsumer);
                break;
        }
    }

    /**
     * Precondition: mCurrentPage is below the last page index, because it is incremented before
     * indexing CREATE_PAGES_ARRAY. From page 0 the new index is 1, so the third ViewModelShowPage
     * value is true.
     */
    private void changePage(@NonNull final Consumer<ViewModelShowPage> pShowPageConsumer) {
        mCurrentPage++;
        final ResaleFlowPage resaleFlowPage = CREATE_PAGES_ARRAY[mCurrentPage];
        final Fragment fragment = getFragmentForPage(resaleFlowPage, pShowPageConsumer);
        pShowPageConsumer
                .accept(new ViewModelShowPage(fragment, null, mCurrentPage > 0));
    }

    /**
     * Runs from the policy callbacks, so it uses the consumers stored at construction instead of a
     * click's parameters. It asks the repo again instead of trusting the callback: a loaded policy
     * clears the busy state and advances, and anything else keeps the page and sends the error
     * view model.
     */
    @VisibleForTesting
    void handleOnReceivedPolicy() {
        if (mPostingPolicyRepo.isPostingPolicyLoaded()) {
            mViewModelConsumer.accept(
                    new ViewModel(false, null));
            //move on to the next page as if the next button was clicked
            changePage(mShowPageConsumer);
        } else {
            //show generic error
            mViewModelConsumer.accept(new ViewModel(false, true));
        }
    }

    /**
     * Sends the same busy view model as onPostingPolicyRequested before calling the model; the
     * answer arrives later and handleModelResponse gets this same consumer to report the outcome.
     */
    @VisibleForTesting
    void createResale(@NonNull final Consumer<ViewModel> viewModelConsumer) {
        viewModelConsumer.accept(new ViewModel(true, null));
        //these are initialised by the views
        mModel.initiateResale(mSelectedTickets, mIsHost, mSalePrice,
                paymentOptionsResult.chosenPayoutMethod,
                modelResponse -> handleModelResponse(modelResponse, viewModelConsumer));
    }

    @Nullable
    @VisibleForTesting
    Fragment getFragmentForPage(@NonNull final ResaleFlowPage pPage,
                                                 @NonNull final Consumer<ViewModelShowPage> pShowPageConsumer) {
        switch (pPage) {
            case SEAT_SELECTION_PAGE:
                final String eventTicketsFileName = mParameters.getEventTicketsFileName();
                return TmxSpecificSeatSelectionView.newInstance(eventTicketsFileName,
                        TmxSpecificSeatSelectionView.TicketOperation.RESELL);
            case PRICE_PAGE:
                pShowPageConsumer
                        .accept(new ViewModelShowPage(null, mSelectedTickets, null));
                // Only the first selected ticket is checked, so a mixed selection follows that
                // ticket's F2F flag.
                if (mSelectedTickets.get(0).mIsF2FExchangeEnabled) {
                    // F2F exchange uses the fixed price view
                    return TmxResaleFixedPriceView.newInstance("presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser");
                } else {
                    // regular resale lets the seller set the price
                    return TmxResalePriceView.newInstance("presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser", false, null);
                }
            case CONFIRMATION_PAGE:
                pShowPageConsumer
                        .accept(new ViewModelShowPage(null, mSelectedTickets, null));
                // Gets the same file name as the price views, plus mListedPrice and mSalePrice as
                // they stand when this page is built.
                return TmxResaleConfirmationView
                        .newInstance(mEventInfo, mIsHost, false,
                                "presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser", mListedPrice, mSalePrice);
            default:
                return null;
        }
    }

    @Override
    void onPreviousBtnClicked(@NonNull final Consumer<ViewModelShowPage> pShowPageConsumer) {
        // On the first page Previous does nothing; otherwise the earlier page is rebuilt as a new
        // fragment instead of restored.
        if (mCurrentPage > 0) {
            mCurrentPage--;
            final ResaleFlowPage resaleFlowPage = CREATE_PAGES_ARRAY[mCurrentPage];
            final Fragment fragment = getFragmentForPage(resaleFlowPage, pShowPageConsumer);
            pShowPageConsumer.accept(
                    new ViewModelShowPage(fragment, null, mCurrentPage > 0));
        }
    }

    @Override
    public void onPostingPolicyRequested() {
        //just need to inform we are doing something
        mViewModelConsumer.accept(new ViewModel(true, null));
    }

    /**
     * Host and Archtics success both go through handleOnReceivedPolicy, so the policy type does
     * not change how the flow advances.
     */
    @Override
    public void onHostPolicyReceived() {
        handleOnReceivedPolicy();
    }

    /**
     * Host errors show the generic error right here, whereas Archtics errors go through the base
     * handleArchticsPolicyError with the server message.
     */
    @Override
    public void onHostPolicyError(int statusCode, @NonNull String pMessage) {
        //time to show a generic error to the user
        mViewModelConsumer.accept(new ViewModel(false, true));
    }

    @Override
    public void onArchticsPolicyReceived() {
        handleOnReceivedPolicy();
    }

    @Override
    public void onArchticsPolicyError(int statusCode, @NonNull String pMessage) {
        handleArchticsPolicyError(pMessage);
    }
}
