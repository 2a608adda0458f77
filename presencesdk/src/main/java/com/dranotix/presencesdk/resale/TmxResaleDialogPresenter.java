/*
 * Shared base for the resale dialog's page presenters. It holds flow state that every page reads:
 * event info, selected tickets, prices, the host flag and the payment result. It also holds the
 * consumers through which view models go back to the dialog. Subclasses implement start and
 * previous or next navigation, while helpers here turn policy errors and model responses into
 * ViewModel objects. Changing the ticket selection or destroying the view marks the shared
 * PostingPolicyCache dirty.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;

import java.util.List;

abstract class TmxResaleDialogPresenter {
    TmxEventListModel.EventInfo mEventInfo;
    int mCurrentPage;
    List<EventTicket> mSelectedTickets;
    /**
     * Starts as an empty result with all fields null, so pages reading it before the payment page
     * has set one get nulls rather than a null object.
     */
    PaymentOptionsResult paymentOptionsResult = new PaymentOptionsResult();
    TmxResaleDialogView.Parameters mParameters;
    String mListedPrice;
    String mSalePrice;
    boolean mIsHost;

    PostingPolicyRepo mPostingPolicyRepo;
    /**
     * Receives the host policy consumer from the constructor; handleArchticsPolicyError reports
     * through it.
     */
    Consumer<ViewModel> mViewModelConsumer;
    Consumer<ViewModelShowPage> mShowPageConsumer;

    TmxResaleDialogModel mModel;

    /**
     * The price page's model while this dialog runs, read by the payment page. Reset in the
     * constructor so a new dialog never sees the previous one's model.
     */
    static TmxResalePriceModel priceModel;

    TmxResaleDialogPresenter(TmxResaleDialogModel model,
            PostingPolicyRepo postingPolicyRepo,
            TmxResaleDialogView.Parameters parameters,
            Consumer<ViewModel> hostPolicyConsumer,
            Consumer<ViewModelShowPage> showPageConsumer) {
        this.mModel = model;
        this.mPostingPolicyRepo = postingPolicyRepo;
        mEventInfo = parameters.getEventInfo();
        mParameters = parameters;
        mViewModelConsumer = hostPolicyConsumer;
        mShowPageConsumer = showPageConsumer;
        priceModel = null;
    }

    @Nullable
    static TmxResalePriceModel getResalePriceModel() {
        return priceModel;
    }

    abstract void start(List<EventTicket> mTicketList,
            Consumer<ViewModelShowPage> showPageConsumer);

    abstract void onPreviousBtnClicked(Consumer<ViewModelShowPage> showPageConsumer);

    abstract void onNextBtnClicked(Consumer<ViewModel> viewModelConsumer,
            Consumer<ViewModelShowPage> showPageConsumer);

    /**
     * Marks the singleton cache dirty, the same cache the confirmation presenter reads payment
     * details from.
     */
    void onDestroyView() {
        PostingPolicyCache.getInstance().setIsDirty(true);
    }

    /**
     * Policy is fetched for a ticket list, so a new selection marks the cached policy dirty as
     * well as storing the list.
     */
    void setSelectedTickets(@NonNull List<EventTicket> ticketList) {
        this.mSelectedTickets = ticketList;
        PostingPolicyCache.getInstance().setIsDirty(true);
    }

    void setSalePrice(String mAskingPrice) {
        this.mSalePrice = mAskingPrice;
    }

    void setListedPrice(String mListedPrice) {
        this.mListedPrice = mListedPrice;
    }

    void setPaymentOptionsResult(PaymentOptionsResult paymentOptionsResult) {
        this.paymentOptionsResult = paymentOptionsResult;
    }

    /**
     * Filled by the confirmation presenter's makeResult; the digit fields carry display strings
     * such as "***5678", not bare digits.
     */
    static class PaymentOptionsResult {
        @Nullable
        String depositAccountLastDigits;
        @Nullable
        String refundAccountLastDigits;
        @Nullable
        TmxSetupPaymentAccountView.PaymentType depositAccountType;
        @Nullable
        String chosenPayoutMethod;
    }

    /**
     * It always emits an error view model first. If the JSON holds an error with the link-account
     * code, it sends a second model asking to link an account and stops at that first match. An
     * empty or unparsable message leaves just the error.
     */
    void handleArchticsPolicyError(String errorMessage) {
        mViewModelConsumer.accept(new ViewModel(false, true));
        if (!mModel.isEmpty(errorMessage)) {
            ErrorResponse error = ErrorResponse.errorFromJson(errorMessage);
            if (error != null && error.errors != null) {
                for (ErrorResponse.Error err : error.errors) {
                    if (err.errorCode == TmxConstants.Transfer.NEED_TO_LINK_ACCOUNT_ERROR_CODE) {
                        mViewModelConsumer.accept(new ViewModel(true));
                        return;
                    }
                }
            }
        }
    }

    /**
     * A null ticket list means the create or edit call failed: the model carries its error code
     * with showError true and dismiss null. Otherwise the dialog is told to dismiss, carrying the
     * tickets and sale price.
     */
    void handleModelResponse(TmxResaleDialogModel.ModelResponse response,
            Consumer<ViewModel> initiateEditCreateResaleConsumer) {
        if (null == response.getResaleTickets()) {
            initiateEditCreateResaleConsumer.accept(
                    new ViewModel(null,
                            false,
                            true,
                            response.getErrorCode()));
        } else {
            initiateEditCreateResaleConsumer.accept(
                    new ViewModel(true, false, null, null, response.getResaleTickets(), response.getSalePrice()));
        }
    }

    /**
     * Listed in the order the dialog steps through its pages.
     */
    enum ResaleFlowPage {
        SEAT_SELECTION_PAGE,
        PRICE_PAGE,
        PAYMENT_PAGE,
        CONFIRMATION_PAGE
    }

    enum ResellFlowTypes {
        RESALECREATE,
        PRICEUPDATE
    }

    /**
     * Tells the dialog which page fragment to show, which tickets to keep selected and whether the
     * previous button is visible.
     */
    static class ViewModelShowPage {
        private final Fragment fragment;
        private final List<EventTicket> storeSelectedTickets;
        private final Boolean btnPreviousVis;

        ViewModelShowPage(Fragment fragment,
                List<EventTicket> storeSelectedTickets,
                Boolean btnPreviousVis) {
            this.fragment = fragment;
            this.storeSelectedTickets = storeSelectedTickets;
            this.btnPreviousVis = btnPreviousVis;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public List<EventTicket> getStoreSelectedTickets() {
            return storeSelectedTickets;
        }

        public Boolean isBtnPreviousVis() {
            return btnPreviousVis;
        }
    }

    /**
     * Fields are boxed and each constructor leaves the ones it does not take as null, so a
     * consumer can tell set values apart from absent ones.
     */
    static class ViewModel {
        private final Boolean dismiss;
        private final Boolean showProgress;
        private final Boolean showError;
        private final Integer resaleInitiateError;
        private final List<EventTicket> resaleTickets;
        private final String salePrice;
        private final Boolean linkAccount;

        ViewModel(Boolean dismiss,
                Boolean showProgress,
                Boolean showError,
                Integer resaleInitiateError,
                List<EventTicket> resaleTickets,
                String salePrice) {
            this.dismiss = dismiss;
            this.showProgress = showProgress;
            this.showError = showError;
            this.resaleInitiateError = resaleInitiateError;
            this.resaleTickets = resaleTickets;
            this.salePrice = salePrice;
            this.linkAccount = null;
        }

        ViewModel(Boolean dismiss,
                Boolean showProgress,
                Boolean showError,
                Integer resaleInitiateError) {
            this.dismiss = dismiss;
            this.showProgress = showProgress;
            this.showError = showError;
            this.resaleInitiateError = resaleInitiateError;
            this.resaleTickets = null;
            this.salePrice = null;
            this.linkAccount = null;
        }

        /**
         * Argument order is progress first, then error; the policy error path passes (false,
         * true).
         */
        ViewModel(Boolean showProgress, Boolean showError) {
            this.showProgress = showProgress;
            this.showError = showError;
            this.dismiss = null;
            this.resaleInitiateError = null;
            this.resaleTickets = null;
            this.salePrice = null;
            this.linkAccount = null;
        }

        /**
         * Only the link-account flag is set, letting the consumer treat this model as a request to
         * open account linking.
         */
        ViewModel(Boolean openLinkedPayPalAccount) {
            this.linkAccount = openLinkedPayPalAccount;
            this.showProgress = null;
            this.showError = null;
            this.dismiss = null;
            this.resaleInitiateError = null;
            this.resaleTickets = null;
            this.salePrice = null;
        }

        Boolean isDismiss() {
            return dismiss;
        }

        Boolean isShowProgress() {
            return showProgress;
        }

        Boolean isShowError() {
            return showError;
        }

        Integer getResaleInitiateError() {
            return resaleInitiateError;
        }

        List<EventTicket> getResaleTickets() {
            return resaleTickets;
        }

        String getSalePrice() {
            return salePrice;
        }

        public Boolean getLinkAccount() {
            return linkAccount;
        }
    }
}
