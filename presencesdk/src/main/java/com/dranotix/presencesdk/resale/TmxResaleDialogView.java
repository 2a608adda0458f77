/*
 * Runs a multi-page resale flow in a bottom sheet. It reads ticket, posting and event data from
 * its arguments, builds a create or price-update presenter over shared SDK services, and shows
 * whatever that presenter reports. The presenter answers through two callbacks: handleViewState
 * covers progress, errors, dismissal, results and account linking, and handleShowPage covers
 * swapping child pages and the Back button. Child pages control the shared Forward button through
 * setForwardText, setNextBtnEnabled and setOnNextClickListener. They then call setPrices,
 * setSelectedTickets or setPaymentPageResult, followed by showNextPage, to advance. Account
 * linking runs in a separate activity, and its result either retries the Next step or closes the
 * dialog.
 */
package com.dranotix.presencesdk.resale;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseBottomSheetFragment;
import com.dranotix.presencesdk.entrance.VerificationCodeActivity;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventanalytic.AnalyticsApi;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.eventlist.TmxEventListModel.EventInfo;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.TmxResaleDialogPresenter.PaymentOptionsResult;
import com.dranotix.presencesdk.resale.TmxResaleDialogPresenter.ResellFlowTypes;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepoImpl;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

import static com.dranotix.presencesdk.resale.TmxResaleDialogPresenter.ResellFlowTypes.PRICEUPDATE;
import static com.dranotix.presencesdk.resale.TmxResaleDialogPresenter.ResellFlowTypes.RESALECREATE;

public class TmxResaleDialogView extends TmxBaseBottomSheetFragment {
    private static final String TAG = TmxResaleDialogView.class.getSimpleName();
    private TextView mTvBack;
    private TextView mTvForward;
    private TextView mTvMessage;
    private View mVOverlay;
    private ProgressBar mPbForward;
    private TmxInitiateResaleListener mListener;
    private TmxResaleDialogPresenter mPresenter;
    /**
     * Request code that onActivityResult matches to pick out the result of the account-linking
     * activity.
     */
    private static final int LINK_ACCOUNT_REQUEST_CODE = 1;

    /**
     * Dialog heights that child pages pass to setHeight; the fixed-price page uses MEDIUM_DIALOG.
     */
    public static final float HIGH_DIALOG_FOR_RESALE_PRICE = 510;
    public static final float HIGH_DIALOG = 496;
    public static final float MEDIUM_DIALOG = 385;
    /**
     * Process-wide flag, set when the view is inflated and cleared on dismiss, so other code can
     * tell whether a resale dialog is open.
     */
    public static boolean isResaleDialogShown = false;

    /**
     * A null Bundle leaves the arguments unset, and onCreate then dismisses the dialog at once.
     */
    public static TmxResaleDialogView newInstance(Bundle args) {
        TmxResaleDialogView mView = new TmxResaleDialogView();
        if (args != null) {
            mView.setArguments(args);
        }
        return mView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there is no flow type or ticket source, so the dialog closes and
        // mPresenter stays null. onViewCreated checks for that.
        if (getArguments() == null) {
            dismiss();
            return;
        }
        PostingPolicyRepo postingPolicyRepo = new PostingPolicyRepoImpl(getContext());
        SharedPreferences sharedPreferences =
                getContext().getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);
        VerifiedLocalStorageApiIml verifiedLocalStorageApiIml = new VerifiedLocalStorageApiIml( sharedPreferences );
        ConfigManager configManager = ConfigManager.getInstance(getContext());
        TmxNetworkRequestQueue networkRequestQueue = TmxNetworkRequestQueue.getInstance(getContext());
        UserInfoManager userInfoManager = UserInfoManager.getInstance(getContext());
        TokenManager tokenManager = TokenManager.getInstance(getContext());
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
        AnalyticsApi proxyAnalyticsApi = TmxProxyAnalyticsApi.getInstance(getContext());
        TmxResalePostingsApi resalePostingsApi = new TmxResalePostingsApiImpl(getContext(), networkRequestQueue,
                verifiedLocalStorageApiIml, userInfoManager);
        TmxResaleDialogModel resaleDialogModel = new TmxResaleDialogModel(configManager, resalePostingsApi, tokenManager,
                presenceEventAnalytics, proxyAnalyticsApi);
        Parameters viewParameters = new Parameters(getEventTicketsFileName(), getPostingId(),
                getEventTicket(), getEventInfo());
        // The "is_resale_edit" flag picks the presenter: true gives the price-update flow for an
        // existing posting, while missing or false gives the create flow. Both presenters get the
        // same model, policy repo, parameters and callbacks.
        if (getResellFlowType() == RESALECREATE) {
            mPresenter = new TmxCreateResaleDialogPresenter(resaleDialogModel, postingPolicyRepo, viewParameters,
                    viewModel -> handleViewState(viewModel),
                    viewModelShowPage -> handleShowPage(viewModelShowPage));
        } else {
            mPresenter = new TmxUpdateResaleDialogPresenter(resaleDialogModel, postingPolicyRepo, viewParameters,
                    viewModel -> handleViewState(viewModel),
                    viewModelShowPage -> handleShowPage(viewModelShowPage));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = View.inflate(getContext(), R.layout.presence_sdk_fragment_base_bottom_sheet, null);
        mTvBack = mView.findViewById(R.id.presence_sdk_tv_back);
        mTvForward = mView.findViewById(R.id.presence_sdk_tv_forward);
        mTvMessage = mView.findViewById(R.id.presence_sdk_tv_message_sell);
        // The message line starts visible and stays that way until showPage puts in the first
        // child page.
        mTvMessage.setVisibility(View.VISIBLE);
        mPbForward = mView.findViewById(R.id.presence_sdk_pb_forward);
        mVOverlay = mView.findViewById(R.id.presence_sdk_resell_overlay_main);
        mTvBack.setOnClickListener(onBackClickListener);
        isResaleDialogShown = true;
        List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(mTvForward);
        widgetsToSetFont.add(mTvBack);
        widgetsToSetFont.add(mTvMessage);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPresenter == null) {
            return;
        }
        // A create flow starts from the event ticket file and an update flow from the posted
        // ticket file. The presenter's first page arrives through handleShowPage.
        mPresenter.start(getPostedOrEventTickets(), viewModelShowPage -> handleShowPage(viewModelShowPage));
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        isResaleDialogShown = false;
    }

    public void setResaleListener(TmxInitiateResaleListener listener) {
        this.mListener = listener;
    }


    public void setForwardText( String sForwardText) {
        mTvForward.setText(sForwardText);
    }


    public void setNextBtnEnabled(boolean enable) {
        mTvForward.setEnabled(enable);
    }

    private void setPreviousBtnVisibility(boolean enable) {
        mTvBack.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void onResaleInitiateResponse(@Nullable List<EventTicket> resaleTickets, @Nullable String payoutPrice) {
        if (mListener != null) {
            mListener.onResaleInitiateResponse(resaleTickets, payoutPrice);
        }
    }

    private void onResaleInitiateError(int statusCode) {
        if (mListener != null) {
            mListener.onResaleInitiateError(statusCode);
        }
    }

    /**
     * Locks the dialog, shows the spinner on the Forward button, and raises a clickable overlay
     * that takes taps meant for the page beneath until progress is turned off.
     */
    void showProgress(boolean progress) {
        setDialogLocked(progress);
        mPbForward.setVisibility(progress ? View.VISIBLE : View.GONE);
        mVOverlay.setVisibility(progress ? View.VISIBLE : View.GONE);
        mVOverlay.setClickable(progress);
    }

    /**
     * The Forward button now reads as a retry, but its click listener stays as the current page
     * set it.
     */
    void showError() {
        mTvMessage.setText(R.string.presence_sdk_operation_failure_message);
        mTvMessage.setVisibility(View.VISIBLE);
        mTvForward.setText(R.string.presence_sdk_operation_retry);
    }


    /**
     * Child pages call this to advance. When the device is offline, a toast is shown and the
     * presenter is not called, so the flow stays on the current page.
     */
    public void showNextPage() {
        if(!TmxNetworkUtil.isDeviceConnected(getContext())){
            TmxToast.showLong(getContext(),R.string.presence_sdk_tmx_error_view_offline_error);
            return;
        }
        mPresenter.onNextBtnClicked(viewModel -> handleViewState(viewModel),
                viewModelShowPage -> handleShowPage(viewModelShowPage));
    }

    /**
     * The selection is first written to a fixed file, the same one storeSelectTicketsForResale
     * uses, and then passed to the presenter.
     */
    public void setSelectedTickets( @NonNull List<EventTicket> selectedTickets) {
        PresenceSdkFileUtils.storeTicketList(getContext(),selectedTickets,"presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser");
        mPresenter.setSelectedTickets(selectedTickets);
    }

    public void setPrices(String salePrice, String listedPrice) {
        mPresenter.setSalePrice(salePrice);
        mPresenter.setListedPrice(listedPrice);
    }

    public void setPaymentPageResult(PaymentOptionsResult paymentOptionsResult) {
        mPresenter.setPaymentOptionsResult(paymentOptionsResult);
    }


    public void setOnNextClickListener(View.OnClickListener onClickListener) {
        mTvForward.setOnClickListener(onClickListener);
    }


    /**
     * A null page is ignored. If the child fragment manager already holds a page with the same
     * class-name tag, the new instance's arguments are merged into the existing one and the
     * existing one is shown again. Each switch is added to the back stack and is committed even
     * after state has been saved.
     */
    private void showPage(@Nullable Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();

        if (fragmentManager.findFragmentByTag(fragment.getClass().getName()) != null) {
            Fragment existingFragment = fragmentManager.findFragmentByTag(fragment.getClass().getName());
            existingFragment.getArguments().putAll(fragment.getArguments());
            fragment = existingFragment;
        }
        fragmentManager.beginTransaction()
                .replace(R.id.presence_sdk_fragments_container, fragment, fragment.getClass().getName())
                .addToBackStack(fragment.getClass().getName())
                .commitAllowingStateLoss();

        // The starting message is hidden once any page is shown.
        mTvMessage.setVisibility(View.GONE);
    }

    /**
     * Nothing happens when the fragment has no activity. The extra tells the verification screen
     * it was opened from the posting flow.
     */
    private void linkAccount() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), VerificationCodeActivity.class);
            intent.putExtra("is_posting_flow", true);
            startActivityForResult(intent, LINK_ACCOUNT_REQUEST_CODE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            // The presenter is told first. The listener is then dropped, so later results are not
            // delivered to the host.
            mPresenter.onDestroyView();
        }
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == LINK_ACCOUNT_REQUEST_CODE){
            // A successful link retries the Next step that needed it. A cancel, any other result
            // code, or a missing presenter closes the dialog.
            if (resultCode == Activity.RESULT_OK && mPresenter!=null) {
                mPresenter.onNextBtnClicked(viewModel -> handleViewState(viewModel),
                        viewModelShowPage -> handleShowPage(viewModelShowPage));
            } else{
                dismissAllowingStateLoss();
            }
        }
    }

    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.onPreviousBtnClicked(viewModelShowPage -> handleShowPage(viewModelShowPage));
        }
    };

    /**
     * Presenter results can arrive after the view is gone and are ignored in that case. Each field
     * acts only when it is non-null, and several can fire in one update in this order: progress,
     * error, error code to the listener, dismiss, tickets and sale price to the listener, account
     * link.
     */
    private void handleViewState(TmxResaleDialogPresenter.ViewModel viewModel) {
        if (getView() == null) {
            return;
        }

        if (viewModel.isShowProgress() != null) {
            showProgress(viewModel.isShowProgress());
        }

        if (viewModel.isShowError() != null) {
            showError();
        }

        if (viewModel.getResaleInitiateError() != null) {
            onResaleInitiateError(viewModel.getResaleInitiateError());
        }

        if (viewModel.isDismiss() != null) {
            dismiss();
        }

        if (viewModel.getResaleTickets() != null) {
            onResaleInitiateResponse(viewModel.getResaleTickets(), viewModel.getSalePrice());
        }

        if (viewModel.getLinkAccount() != null) {
            linkAccount();
        }
    }

    /**
     * Uses the same view guard as handleViewState. The page swap runs before the ticket file write
     * and the Back button update.
     */
    private void handleShowPage(TmxResaleDialogPresenter.ViewModelShowPage viewModelShowPage) {
        if (getView() == null) {
            return;
        }
        if (viewModelShowPage.getFragment() != null) {
            showPage(viewModelShowPage.getFragment());
        }
        if ( viewModelShowPage.getStoreSelectedTickets() != null) {
            storeSelectTicketsForResale(viewModelShowPage.getStoreSelectedTickets());
        }
        if (viewModelShowPage.isBtnPreviousVis() != null) {
            setPreviousBtnVisibility(viewModelShowPage.isBtnPreviousVis());
        }
    }

    /**
     * The create flow reads the tickets named under "event_tickets". The update flow reads those
     * under "resale_tickets" and never returns null.
     */
    private List<EventTicket> getPostedOrEventTickets() {
        if (getResellFlowType() == RESALECREATE) {
            return PresenceSdkFileUtils.retrieveTicketList(getContext(), getEventTicketsFileName());
        } else {
            return getPostedTicketList();
        }
    }

    private void storeSelectTicketsForResale( List<EventTicket> selectedTickets) {
        PresenceSdkFileUtils.storeTicketList(getContext(), selectedTickets,"presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser");
    }

    /**
     * Missing arguments are treated as a new listing.
     */
    private ResellFlowTypes getResellFlowType() {
        if (getArguments() == null) {
            return RESALECREATE;
        } else {
            return getArguments().getBoolean("is_resale_edit", false) ? PRICEUPDATE : RESALECREATE;
        }
    }

    @Nullable
    private EventInfo getEventInfo() {
        if (getArguments() == null) {
            return null;
        } else {
            return getArguments().getParcelable("selected_event");
        }
    }

    /**
     * A missing or empty name is logged and returned as an empty string, the same as when there
     * are no arguments.
     */
    private String getResaleTicketsFileName() {
        if (getArguments() == null) {
            return "";
        } else {
            String fileName = getArguments().getString("resale_tickets");
            if (TextUtils.isEmpty(fileName)) {
                Log.e(TAG, "Error fetching file name where resale tickets are stored.");
                return "";
            }
            return fileName;
        }
    }

    private String getEventTicketsFileName() {
        if (getArguments() == null) {
            return "";
        } else {
            String fileName = getArguments().getString("event_tickets");
            if (TextUtils.isEmpty(fileName)) {
                Log.e(TAG, "Error fetching file name where event tickets are stored.");
                return "";
            }
            return fileName;
        }
    }

    /**
     * Can return null when the key is absent, unlike the empty string returned when there are no
     * arguments.
     */
    private String getPostingId() {
        if (getArguments() == null) {
            return "";
        } else {
            return getArguments().getString("posting_id");
        }
    }

    /**
     * Without arguments this returns an empty ticket; with arguments but no key it returns null.
     */
    private EventTicket getEventTicket() {
        if (getArguments() == null) {
            return new EventTicket();
        } else {
            return (EventTicket) getArguments().getSerializable("ticket_info_object_key");
        }
    }

    /**
     * A null read becomes an empty list, so this method always returns a list.
     */
    private List<EventTicket> getPostedTicketList() {
        List<EventTicket> postedTickets = PresenceSdkFileUtils.retrieveTicketList(getContext(),getResaleTicketsFileName());
        if(postedTickets==null){
            postedTickets = new ArrayList<>();
        }

        return postedTickets;
    }

    /**
     * Fixed set of argument values handed to either presenter, built once in onCreate.
     */
    static class Parameters {

        private final String eventTicketsFileName;
        private final String postingId;
        private final EventTicket eventTicket;
        private final EventInfo mEventInfo;

        Parameters(String eventTicketsFileName, String postingId,
                   EventTicket eventTicket, EventInfo eventInfo) {
            this.eventTicketsFileName = eventTicketsFileName;
            this.postingId = postingId;
            this.eventTicket = eventTicket;
            this.mEventInfo = eventInfo;
        }

        String getEventTicketsFileName() {
            return eventTicketsFileName;
        }

        String getPostingId() {
            return postingId;
        }

        EventTicket getEventTicket() {
            return eventTicket;
        }

        EventInfo getEventInfo() {
            return mEventInfo;
        }
    }
}
