/*
 * Drives the multi-page resale dialog for both creating a listing and updating its price. The
 * constructor reads the edit flag from the bundle to pick the flow type, which selects the page
 * sequence; mCurrentPage indexes into that sequence and each step builds a fresh page fragment.
 * Before entering the price page the posting policy must be loaded. If it is not, Next starts the
 * load instead, and the policy callbacks resume advancing. On the last page Next submits a create
 * or price-update request through TmxResaleDialogModel, whose callbacks close the dialog or show
 * an error. Child pages feed tickets, prices and payment choices in through the setters.
 * priceModel is static and shared with other classes through getResalePriceModel.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.common.TmxSpecificSeatSelectionView;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.Log;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class TmxResaleDialogPresenter implements TmxResalePriceModel.PostingPolicyListener, TmxInitiateResaleListener {
    private static final String TAG = TmxResaleDialogPresenter.class.getSimpleName();

    /**
     * The enum's declaration order defines the create flow: seat selection, price, payment,
     * confirmation; reordering the enum reorders the flow.
     */
    private static final ResaleFlowPage[] RESALE_CREATE_PAGES = ResaleFlowPage.values();
    /**
     * A price update skips seat selection because its tickets already arrive in the bundle under
     * "resale_tickets".
     */
    private static final ResaleFlowPage[] PRICE_UPDATE_PAGES = {ResaleFlowPage.PRICE_PAGE, ResaleFlowPage.PAYMENT_PAGE, ResaleFlowPage.CONFIRMATION_PAGE};

    private TmxResaleDialogView mView;
    private Bundle mBundle;

    private ResellFlowTypes mCurrentResellFlowType;

    /**
     * Index into getResaleFlowPages(), starting at 0; the same index names different pages per
     * flow, e.g. 1 is PRICE_PAGE when creating but PAYMENT_PAGE when updating.
     */
    private int mCurrentPage;
    private List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets;
    private String mSalePrice;
    private String mListedPrice;

    /**
     * Static, so every presenter shares one model; the constructor resets it to null and it
     * becomes non-null only in setSelectedTickets, which is why getResalePriceModel is marked
     * nullable.
     */
    private static TmxResalePriceModel priceModel;
    private TmxResaleDialogModel mModel;

    enum ResaleFlowPage {
        SEAT_SELECTION_PAGE,
        PRICE_PAGE,
        PAYMENT_PAGE,
        CONFIRMATION_PAGE
    }

    enum ResellFlowTypes {
        RESALECREATE, PRICEUPDATE;
    }

    private boolean mIsHost;

    private PaymentOptionsResult paymentOptionsResult = new PaymentOptionsResult();

    TmxResaleDialogPresenter(TmxResaleDialogView view, Bundle bundle) {
        mView = view;
        mBundle = bundle;
        // The flow type is fixed here from "is_resale_edit"; a missing key defaults to false,
        // giving the create flow.
        mCurrentResellFlowType = mBundle.getBoolean("is_resale_edit", false) ? ResellFlowTypes.PRICEUPDATE : ResellFlowTypes.RESALECREATE;
        priceModel = null;
    }

    /**
     * mView is reassigned because onDestroyView nulls it, so a recreated view reattaches to the
     * same presenter and state.
     */
    void onCreateView(TmxResaleDialogView view) {
        mView = view;
        if (mCurrentResellFlowType == ResellFlowTypes.PRICEUPDATE) {
            ArrayList<TmxEventTicketsResponseBody.EventTicket> selectedTickets = (ArrayList<TmxEventTicketsResponseBody.EventTicket>) mBundle.getSerializable("resale_tickets");
            if (selectedTickets != null && !selectedTickets.isEmpty()) {
                mIsHost = selectedTickets.get(0).mIsHostTicket;
            }
            // Must run before loadPostingPolicy, because it creates the priceModel that
            // loadPostingPolicy dereferences.
            setSelectedTickets(selectedTickets);
            loadPostingPolicy();
        } else {
            ArrayList<TmxEventTicketsResponseBody.EventTicket> ticketList = (ArrayList<TmxEventTicketsResponseBody.EventTicket>) mBundle.getSerializable("event_tickets");
            if (ticketList != null && !ticketList.isEmpty()) {
                mIsHost = ticketList.get(0).mIsHostTicket;
            }
        }
        // Shows the page at the current index, so after view recreation the flow resumes on the
        // same page instead of restarting.
        ResaleFlowPage page = getResaleFlowPages()[mCurrentPage];
        mView.showPage(getFragmentForPage(page));
    }

    void onDestroyView() {
        mView = null;
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (mModel != null) {
            mModel.removeResaleListener(this);
        }
    }

    private ResaleFlowPage[] getResaleFlowPages() {
        if (mCurrentResellFlowType == ResellFlowTypes.RESALECREATE) {
            return RESALE_CREATE_PAGES;
        } else
            return PRICE_UPDATE_PAGES;
    }

    /**
     * Example in the create flow: on page 0 the next page is PRICE_PAGE; if no policy is loaded
     * yet this only starts the load, and onReceivedHostPolicy or onReceivedArchticsPolicy later
     * calls this method again to advance. On the last index, length - 1, it submits instead of
     * advancing.
     */
    void onNextBtnClicked() {
        ResaleFlowPage[] pages = getResaleFlowPages();
        if (mCurrentPage < pages.length - 1) {
            // Check if posting policy is loaded and before going forward to the price page.
            if (pages[mCurrentPage + 1] == ResaleFlowPage.PRICE_PAGE && !isPostingPolicyLoaded()) {
                loadPostingPolicy();
            } else {
                mCurrentPage++;
                mView.showPage(getFragmentForPage(pages[mCurrentPage]));
                // Previous is shown whenever the current page is not the first one.
                mView.setPreviousBtnVisibility(mCurrentPage > 0);
            }
        }else{
            createOrUpdatePosting();
        }
    }

    /**
     * A new model is built per submission and this presenter registers before the request, so the
     * response callbacks reach it; progress stays shown until one of them fires.
     */
    private void createOrUpdatePosting() {
        mModel = new TmxResaleDialogModel(mView.getActivity());
        if (mCurrentResellFlowType == ResellFlowTypes.RESALECREATE) {
            mModel.addResaleListener(this);
            mView.showProgress(true);
            // The localized sale price is normalized before sending, e.g. "1,234.50" under a US
            // default locale becomes "1234.5".
            mModel.initiateResale(mSelectedTickets, mIsHost, removeLocaleSymbolsFromPrice(mSalePrice), paymentOptionsResult.chosenPayoutMethod);
        }else{
            mModel.addResaleListener(this);
            mView.showProgress(true);
            String postindId = mBundle.getString("posting_id");
            TmxEventTicketsResponseBody.EventTicket earliestEventTicket = (TmxEventTicketsResponseBody.EventTicket) mBundle.getSerializable("ticket_info_object_key");
            // The update path needs the existing posting from "ticket_info_object_key"; without
            // it, the listener and progress are undone and an error is shown instead of sending.
            if(earliestEventTicket.mPosting == null){
                Log.e(TAG,  "createOrUpdatePosting: ticketInfo.mPosting is NULL!");
                mModel.removeResaleListener(this);
                mView.showProgress(false);
                mView.showError();
                return;
            }
            // The split flag and seat descriptions are taken from the existing posting and sent
            // unchanged alongside the new price.
            boolean AllowSplits = earliestEventTicket.mPosting.getAllowSplits();
            List<TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription> seatDescriptions = earliestEventTicket.mPosting.getSeatDescriptions();

            mModel.updateResalePostingPrice(mSelectedTickets, mIsHost, postindId, removeLocaleSymbolsFromPrice(mSalePrice), paymentOptionsResult.chosenPayoutMethod, AllowSplits, seatDescriptions);
        }
    }

    void onPreviousBtnClicked() {
        ResaleFlowPage[] pages = getResaleFlowPages();
        // On the first page this does nothing.
        if (mCurrentPage > 0) {
            mCurrentPage--;
            mView.showPage(getFragmentForPage(pages[mCurrentPage]));
            mView.setPreviousBtnVisibility(mCurrentPage > 0);
        }
    }

    void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        this.mSelectedTickets = selectedTickets;
        // The tickets are written into the bundle first so the new price model is built from the
        // current selection; this replaces the shared static priceModel.
        mBundle.putSerializable("resale_tickets", (Serializable) mSelectedTickets);
        priceModel = new TmxResalePriceModel(mView.getActivity(), mBundle);
    }

    void setSalePrice(String salePrice) {
        mSalePrice = salePrice;
    }

    void setListedPrice(String listedPrice) {
        mListedPrice = listedPrice;
    }

    void setPaymentOptionsResult(PaymentOptionsResult result) {
        this.paymentOptionsResult = result;
    }

    private void loadPostingPolicy() {
        // Registering before the request ensures the callbacks from getPostingPolicy reach this
        // presenter.
        TmxResalePriceModel.addPostingPolicyListener(this);
        priceModel.getPostingPolicy();
    }

    boolean isHost() {
        return mIsHost;
    }

    @Nullable
    static TmxResalePriceModel getResalePriceModel() {
        return priceModel;
    }

    /**
     * Counts as loaded when either the host or the Archtics static policy is non-empty.
     */
    private boolean isPostingPolicyLoaded() {
        boolean isHostPolicyLoaded = TmxResalePriceModel.getHostPostingPolicy() != null && !TmxResalePriceModel.getHostPostingPolicy().isEmpty();
        boolean isArchticsPolicyLoaded = TmxResalePriceModel.getArchticsPostingPolicy() != null && !TmxResalePriceModel.getArchticsPostingPolicy().isEmpty();
        return isHostPolicyLoaded || isArchticsPolicyLoaded;
    }

    /**
     * Builds a new fragment on every call; the confirmation page receives the current prices and
     * payment options, so the setters must run before it is reached.
     */
    private Fragment getFragmentForPage(ResaleFlowPage page) {
        switch (page) {
            case SEAT_SELECTION_PAGE:
                // Get the event tickets from bundle
                ArrayList<TmxEventTicketsResponseBody.EventTicket> eventTickets = (ArrayList<TmxEventTicketsResponseBody.EventTicket>) mBundle.getSerializable("event_tickets");
                return TmxSpecificSeatSelectionView.newInstance(eventTickets, TmxSpecificSeatSelectionView.TicketOperation.RESELL);

            case PRICE_PAGE:
                return TmxResalePriceView.newInstance(mSelectedTickets, mCurrentResellFlowType == ResellFlowTypes.PRICEUPDATE, null);

            case PAYMENT_PAGE:
                return TmxResalePaymentView.newInstance(mIsHost);

            case CONFIRMATION_PAGE:
                return TmxResaleConfirmationView.newInstance(mCurrentResellFlowType == ResellFlowTypes.PRICEUPDATE, mSelectedTickets, mListedPrice, mSalePrice, paymentOptionsResult);
        }
        return null;
    }


    // TmxResalePriceModel.PostingPolicyListener implementation

    @Override
    public void onStartLoadingPostingPolicy() {
        mView.showProgress(true);
    }

    @Override
    public void onReceivedHostPolicy() {
        // Removing the listener first makes each registration serve one load; if the view is gone,
        // progress and navigation are skipped.
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (mView == null)
            return;

        mView.showProgress(false);

        // [PRICE UPDATE] if user in price update, then no need to
        // skip to the next page.
        ResaleFlowPage[] pages = getResaleFlowPages();
        // In a price update the policy load starts in onCreateView, so the result must not move
        // past the page that is shown. In every other case the load came from Next,
        // and advancing resumes.
        if (mCurrentResellFlowType == ResellFlowTypes.PRICEUPDATE)
            return;

        onNextBtnClicked();
    }

    @Override
    public void onReceivedHostPolicyError(int statusCode, String errorResponse) {
        // On failure the page stays where it is; only the progress is hidden and an error shown.
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (mView != null) {
            mView.showProgress(false);
            mView.showError();
        }
    }

    @Override
    public void onReceivedArchticsPolicy() {
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (mView == null)
            return;

        mView.showProgress(false);

        // [PRICE UPDATE] if user in price update, then no need to
        // skip to the next page.
        ResaleFlowPage[] pages = getResaleFlowPages();
        if (mCurrentResellFlowType == ResellFlowTypes.PRICEUPDATE)
            return;

        onNextBtnClicked();
    }

    @Override
    public void onReceivedArchticsPolicyError(int statusCode, String errorResponse) {
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (mView == null)
            return;
        mView.showProgress(false);

        // The error body is parsed as JSON; any error with code 5001 calls linkAccount instead of
        // the generic error, while other codes, an empty body or an unparsable one fall through to
        // showError.
        if (!TextUtils.isEmpty(errorResponse)) {
            ErrorResponse response = ErrorResponse.errorFromJson(errorResponse);
            if (response != null && response.errors != null) {
                for (ErrorResponse.Error err : response.errors) {
                    if (err.errorCode == 5001) {
                        mView.linkAccount();
                        return;
                    }
                }
            }
        }

        mView.showError();
    }

    /**
     * Parses with the default locale's NumberFormat and returns the number's string form, e.g.
     * "25.00" parses to an integral value and becomes "25"; a ParseException, such as a string
     * starting with "$", yields "".
     */
    private String removeLocaleSymbolsFromPrice(String priceLocalized) {
        String price = "";
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        try {
            price = String.valueOf(format.parse(priceLocalized));
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, String.format("Failure to remove locale specific symbols in sale price: %s.", priceLocalized));
        }
        return price;
    }

    // Resale create ticket callback
    @Override
    public void onResaleInitiateResponse(@Nullable List<TmxEventTicketsResponseBody.EventTicket> metaTickets, @Nullable String forwardMessage) {
        if (mView == null)
            return;
        // On success the dialog is dismissed, and the tickets and message are passed to the outer
        // listener before this presenter unregisters.
        mView.showProgress(false);
        TmxInitiateResaleListener listener = mView.getResaleListener();
        mView.dismiss();
        if (listener != null) {
            listener.onResaleInitiateResponse(metaTickets, forwardMessage);
        }
        mModel.removeResaleListener(this);
    }

    @Override
    public void onResaleInitiateError() {
        if (mView == null)
            return;
        // On error the outer listener is told, but the dialog stays open and shows the error, so
        // the user can retry.
        mView.showProgress(false);
        TmxInitiateResaleListener listener = mView.getResaleListener();
        if (listener != null) {
            listener.onResaleInitiateError();
        }
        mModel.removeResaleListener(this);
        mView.showError();
    }

    /**
     * Payment page choices, all nullable; a default empty instance lets the confirmation page be
     * built before setPaymentOptionsResult runs, and chosenPayoutMethod is passed along with the
     * create or update request.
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

}
