/*
 * Drives one page of a resale listing dialog, where the seller checks the event, the ticket count
 * and price and the per-ticket earnings, then reviews or sets up the seller profile and the
 * deposit, refund or payout accounts. The fragment is a passive view: onCreateView binds the
 * widgets, wires itself to a TmxResaleDialogView parent when it has one, and starts a
 * TmxResaleConfirmationPresenter that calls back into the package-visible show/enable/hide
 * methods. Account rows launch setup activities for a result, and onActivityResult writes the
 * returned account details into presenter fields before asking it to refresh and recheck
 * readiness. Posting-policy loading reports back through the PostingPolicyListener callbacks,
 * which drive the parent's progress indicator.
 */
package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepoImpl;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Resale listing page that shows ticket price details (what the seller receives for each ticket) and required
 * payment account info (for deposit or refund).
 */
public class TmxResaleConfirmationView extends Fragment implements PostingPolicyRepo.PostingPolicyListener {

    /**
     * Sent as a Serializable extra under PAYMENT_FLOW_KEY so the launched account screen knows
     * whether it is editing the deposit or the refund account.
     */
    public enum PaymentFlow {
        DEPOSIT,
        REFUND
    }

    private static final String TAG = TmxResaleConfirmationView.class.getSimpleName();
    /**
     * onActivityResult treats a result with this request code as the payout-method result, reading
     * the "payout_method" extra and unsuffixed deposit keys.
     */
    static final int PAYOUT_METHOD_REQUEST = 5334;
    public static final String PAYMENT_FLOW_KEY = "payment_flow_key";
    /**
     * This flag is used to understand if seller profile was changed during resale listing process.
     * If seller profile was changed we need to update posting price info.
     */
    public static boolean sellerProfileIsChanged = false;

    /**
     * Request codes used to call setup/update account activity for result
     */
    public static final int ADD_DEPOSIT_ACCOUNT = 1;
    /**
     * The add/update codes are paired in onActivityResult: both deposit codes share one branch and
     * both refund codes share another, so add and update results are handled the same way.
     */
    static final int ADD_REFUND_ACCOUNT = 2;
    public static final int UPDATE_DEPOSIT_ACCOUNT = 3;
    static final int UPDATE_REFUND_ACCOUNT = 4;

    /**
     * Root of the inflated layout, kept so that the lazy findViewById lookups in the account and
     * tax methods can run after onCreateView.
     */
    private View mView;
    /**
     * Null when the fragment is not hosted by a TmxResaleDialogView, and reset to null in
     * onDestroyView; every method that uses it except the next-click listener checks for null
     * first.
     */
    private TmxResaleDialogView parentFragment;
    private TmxResaleConfirmationPresenter mPresenter;
    /**
     * Shared list for TypeFaceUtil; the enable* methods append to it and reapply the typeface to
     * the whole list, so repeated calls can list a view more than once.
     */
    List<View> widgetsToSetFont = new ArrayList<>();
    /**
     * Package-visible flag that mirrors the seller-profile progress indicator, kept in step by
     * showSellerProfileProgress.
     */
    boolean sellerProfileIsInProgress = false;

    //views
    private RelativeLayout mRlSellerProfile;
    private View mSellerProfileDivider;
    private TextView mTvSellerProfileInfo;

    private TextView mTvSellerProfilePhoneMobile;
    private View mTvSellerProfilePhoneMobileIcon;

    private TextView mTvSellerProfilePhoneHome;
    private View mTvSellerProfilePhoneHomeIcon;

    private TextView mTvSellerProfileMissing;
    private View mTvSellerProfileMissingIcon;
    private TextView mTvSellerProfileErrorMessage;
    private TextView mTvSellerProfileRetry;

    private View sellerProfileProgress;

    private View mFlDepositAccountDivider;
    private FrameLayout mFlDepositAccount;
    private View mFlRefundAccountDivider;
    private FrameLayout mFlRefundAccount;

    private View mTvArchticsPayoutMethodDivider;
    private FrameLayout mTvArchticsPayoutMethod;
    private AppCompatTextView mTvArchticsPayoutMethodInfo;

    private AppCompatTextView mTvEventName;
    private AppCompatTextView mTvEventDescription;
    private AppCompatTextView mTvListingDetailsInfo;
    private AppCompatTextView mTvEarningPerTicket;
    private AppCompatTextView mTvDepositAccountAction;
    private AppCompatTextView mTvCurrentDepositAccountInfo;
    private AppCompatTextView mTvRefundAccountAction;
    private AppCompatTextView mTvCurrentRefundAccountInfo;

    /**
     * Packs the page inputs into arguments; "resale_tickets" holds a file name, not ticket data,
     * which getPayoutIntent and loadPostingPolicy later read back through PresenceSdkFileUtils.
     */
    public static TmxResaleConfirmationView newInstance(TmxEventListModel.EventInfo selectedEvent, boolean isHostEvent, boolean isEdit,
                                                        String selectedEventFileName, String listingPrice, String postingPrice) {
        TmxResaleConfirmationView fragment = new TmxResaleConfirmationView();
        Bundle args = new Bundle();
        args.putParcelable("selected_event", selectedEvent);
        args.putString("resale_tickets", selectedEventFileName);
        args.putBoolean("is_resale_edit", isEdit);
        args.putString("listing_price", listingPrice);
        args.putString("posting_price", postingPrice);
        args.putBoolean("is_host_event", isHostEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.presence_sdk_fragment_resale_confirmation, container, false);

        mRlSellerProfile = mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_seller_profile);
        mSellerProfileDivider = mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_seller_profile_divider);
        mTvSellerProfileInfo = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_info);

        mTvSellerProfilePhoneMobile = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_phone_mobile);
        mTvSellerProfilePhoneMobileIcon = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_phone_mobile_image);
        mTvSellerProfilePhoneHome = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_phone_home);
        mTvSellerProfilePhoneHomeIcon = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_phone_home_image);

        mTvSellerProfileMissing = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_missing);
        mTvSellerProfileMissingIcon = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_missing_ic);

        mTvSellerProfileRetry = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_retry);
        mTvSellerProfileErrorMessage = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_error_message);

        sellerProfileProgress = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_seller_profile_progress);

        mFlDepositAccountDivider = mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_deposit_account_divider);
        mFlDepositAccount = mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_deposit_account);
        mFlRefundAccountDivider = mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_refund_account_divider);
        mFlRefundAccount = mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_refund_account);

        mTvEventName = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_event_name);
        mTvEventDescription = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_event_description);
        mTvListingDetailsInfo = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_listing_details);
        mTvEarningPerTicket = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_earnings_per_ticket);

        mTvArchticsPayoutMethodInfo = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_archtics_payout_method_info);
        mTvArchticsPayoutMethodDivider = mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_archtics_payout_method_divider);
        mTvArchticsPayoutMethod = mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_archtics_payout_method);

        // Only a TmxResaleDialogView parent is wired up, to the tall dialog height and this page's
        // next action; under any other parent, parentFragment stays null and the forward text,
        // next button and progress calls do nothing.
        if (this.getParentFragment() != null && this.getParentFragment() instanceof TmxResaleDialogView) {
            parentFragment = (TmxResaleDialogView) this.getParentFragment();
            parentFragment.setHeight(TmxResaleDialogView.HIGH_DIALOG);
            parentFragment.setOnNextClickListener(onNextClickListener);
        }
        // The list is cleared first because it is an instance field, and a recreated view must not
        // keep references to views from the previous layout.
        widgetsToSetFont.clear();
        widgetsToSetFont.add(mTvEventName);
        widgetsToSetFont.add(mTvEventDescription);
        widgetsToSetFont.add(mTvListingDetailsInfo);
        widgetsToSetFont.add(mTvEarningPerTicket);
        widgetsToSetFont.add(mTvArchticsPayoutMethodInfo);

        TypeFaceUtil.setTypeFace(widgetsToSetFont);

        // The presenter is built and started only after every view field and parentFragment are
        // assigned, so view methods that start() triggers can use them.
        PostingPolicyRepo postingPolicyRepo = new PostingPolicyRepoImpl(getContext());
        mPresenter = new TmxResaleConfirmationPresenter(this, postingPolicyRepo);
        mPresenter.start();

        mRlSellerProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.launchSellerProfile();
            }
        });

        mTvArchticsPayoutMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.launchPayoutMethod();
            }
        });

        // Retry asks the presenter to request the profile again and hides itself at once, so it
        // cannot be tapped twice while the request is pending; showSellerProfileError shows it
        // again on failure.
        mTvSellerProfileRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.getSellerProfilerInfo();
                mTvSellerProfileRetry.setVisibility(View.GONE);
            }
        });
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends focus to the info wrapper so accessibility services start reading this page from
        // its summary block.
        LinearLayout llResaleConfirmationInfo = view.findViewById(R.id.presence_sdk_resale_confirmation_info_wrapper);
        llResaleConfirmationInfo.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the parent here makes later posting-policy callbacks and setNextEnabled return
        // early instead of touching a dialog whose view is gone.
        this.parentFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is static, so it is shared by every instance and outlives a recreated fragment;
        // it is reset before the reload so the reload runs once per change.
        if (sellerProfileIsChanged) {
            sellerProfileIsChanged = false;
            mPresenter.dropPolicyData();
            loadPostingPolicy();
        }
    }

    void showForwardText(String forwardText) {
        if (this.parentFragment != null) {
            this.parentFragment.setForwardText(forwardText);
        }
    }

    void showEventName(String text) {
        mTvEventName.setText(text);
    }

    void showEventDescription(String text) {
        mTvEventDescription.setText(text);
    }

    /**
     * Fixed prefix for every amount on this page; the amounts passed in are expected without a
     * symbol.
     */
    private String currencySymbol = "$";

    /**
     * ticketsNumber both selects the plural form and fills the first format argument; for example
     * 2 and "45.00" fill the plural text with 2 and "$45.00".
     */
    void showListingDetailsInfo(int ticketsNumber, String ticketPrice) {
        mTvListingDetailsInfo.setText(getResources().getQuantityString(R.plurals.presence_sdk_resale_confirmation_listing_details,
                ticketsNumber, ticketsNumber, currencySymbol + ticketPrice));
    }

    /**
     * The earning string gets the symbol-prefixed amount, so "40.50" is shown as "$40.50" inside
     * the template.
     */
    void showEarningPerTicket(String text) {
        mTvEarningPerTicket.setText(getResources().getString(R.string.presence_sdk_resale_confirmation_earning_info, currencySymbol + text));
    }

    /**
     * The action and info views are looked up here as well as in the show/add methods, because
     * whichever method the presenter calls first has to bind them.
     */
    void enableHideRefundAccountButton() {
        mFlRefundAccountDivider.setVisibility(View.GONE);
        mFlRefundAccount.setVisibility(View.GONE);
        mTvRefundAccountAction = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_action);
        mTvRefundAccountAction.setVisibility(View.GONE);
        mTvCurrentRefundAccountInfo = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_info);
        mTvCurrentRefundAccountInfo.setVisibility(View.GONE);
    }

    /**
     * Shows the current refund account in gray with its details, routes taps to the update flow,
     * and marks the refund account ready on the presenter.
     */
    void enableShowRefundAccountButton(String refundAccountInfo) {
        mFlRefundAccountDivider.setVisibility(View.VISIBLE);
        mFlRefundAccount.setVisibility(View.VISIBLE);
        mTvRefundAccountAction = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_action);
        mTvRefundAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_refund_account));
        mTvRefundAccountAction.setTextColor(ContextCompat.getColor(mTvRefundAccountAction.getContext(), R.color.presence_sdk_gray_1));
        mTvCurrentRefundAccountInfo = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_info);
        mTvCurrentRefundAccountInfo.setVisibility(View.VISIBLE);
        mTvCurrentRefundAccountInfo.setText(refundAccountInfo);
        widgetsToSetFont.add(mTvRefundAccountAction);
        widgetsToSetFont.add(mTvCurrentRefundAccountInfo);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        mFlRefundAccount.setOnClickListener(mShowRefundAccountListener);
        mPresenter.mRefundAccountReady = true;
    }

    /**
     * The "add" state shows blue action text with no details, routes taps to the add flow, and
     * clears the presenter's refund-ready flag, which the Next button state depends on.
     */
    void enableAddRefundAccountButton() {
        mTvRefundAccountAction = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_action);
        mTvRefundAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_add_refund_account));
        mTvRefundAccountAction.setTextColor(ContextCompat.getColor(mTvRefundAccountAction.getContext(), R.color.presence_sdk_subtitle_blue));
        mTvCurrentRefundAccountInfo = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_info);
        mTvCurrentRefundAccountInfo.setVisibility(View.GONE);
        mFlRefundAccount.setOnClickListener(mAddRefundAccountListener);
        mPresenter.mRefundAccountReady = false;
        widgetsToSetFont.add(mTvCurrentRefundAccountInfo);
        widgetsToSetFont.add(mTvRefundAccountAction);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
    }

    /**
     * Shows the payout-method row together with its divider, since the two are always toggled
     * together.
     */
    public void showArchticsPayoutMethod(String payoutMethod) {
        mTvArchticsPayoutMethod.setVisibility(View.VISIBLE);
        mTvArchticsPayoutMethodDivider.setVisibility(View.VISIBLE);
        mTvArchticsPayoutMethodInfo.setText(payoutMethod);
    }

    public void hidePayoutMethod() {
        mTvArchticsPayoutMethod.setVisibility(View.GONE);
        mTvArchticsPayoutMethodDivider.setVisibility(View.GONE);
    }

    void hideSellerProfileButton() {
        mRlSellerProfile.setVisibility(View.GONE);
        mSellerProfileDivider.setVisibility(View.GONE);
    }

    /**
     * Unlike hideSellerProfileButton, the row stays visible but no longer responds to taps.
     */
    void disableSellerProfileButton() {
        mRlSellerProfile.setVisibility(View.VISIBLE);
        mRlSellerProfile.setEnabled(false);
        mSellerProfileDivider.setVisibility(View.VISIBLE);
    }

    void showSellerProfileButton() {
        mRlSellerProfile.setVisibility(View.VISIBLE);
        mSellerProfileDivider.setVisibility(View.VISIBLE);
    }

    void enableHideDepositAccountButton() {
        mFlDepositAccount.setVisibility(View.GONE);
        mFlDepositAccountDivider.setVisibility(View.GONE);
    }

    /**
     * The title depends on isHostWithFanWallet, matching the activity that getPayoutIntent will
     * open for the same condition.
     */
    void enableShowDepositAccountButton(String depositAccountInfo) {
        mFlDepositAccountDivider.setVisibility(View.VISIBLE);
        mFlDepositAccount.setVisibility(View.VISIBLE);
        mTvDepositAccountAction = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_deposit_account_action);
        if (isHostWithFanWallet()) {
            mTvDepositAccountAction.setText(getString(R.string.presence_sdk_resale_fan_wallet_payout_account_title));
        } else {
            mTvDepositAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_deposit_account));
        }
        mTvDepositAccountAction.setTextColor(ContextCompat.getColor(mTvDepositAccountAction.getContext(), R.color.presence_sdk_gray_1));
        mTvCurrentDepositAccountInfo = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_deposit_account_info);
        mTvCurrentDepositAccountInfo.setVisibility(View.VISIBLE);
        mTvCurrentDepositAccountInfo.setText(depositAccountInfo);
        widgetsToSetFont.add(mTvDepositAccountAction);
        widgetsToSetFont.add(mTvCurrentDepositAccountInfo);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        mFlDepositAccount.setOnClickListener(mShowDepositAccountListener);
        mPresenter.mDepositAccountReady = true;
    }

    /**
     * Mirrors enableAddRefundAccountButton for the deposit row: blue prompt, no details, add
     * listener, and the presenter's deposit-ready flag is cleared.
     */
    void enableAddDepositAccountButton() {
        mTvDepositAccountAction = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_deposit_account_action);
        mTvDepositAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_add_deposit_account));
        mTvDepositAccountAction.setTextColor(ContextCompat.getColor(mTvDepositAccountAction.getContext(), R.color.presence_sdk_subtitle_blue));
        mTvCurrentDepositAccountInfo = mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_deposit_account_info);
        mTvCurrentDepositAccountInfo.setVisibility(View.GONE);
        mFlDepositAccount.setOnClickListener(mAddDepositAccountListener);
        mPresenter.mDepositAccountReady = false;
        widgetsToSetFont.add(mTvDepositAccountAction);
        widgetsToSetFont.add(mTvCurrentDepositAccountInfo);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
    }

    /**
     * Registered only on a TmxResaleDialogView parent, so parentFragment is set whenever this
     * runs; the presenter's result is stored on the parent before it advances, so the next page
     * can read it.
     */
    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            parentFragment.setPaymentPageResult(mPresenter.makeResult());
            parentFragment.showNextPage();
        }
    };

    public void showSellerProfileInfo(SellerProfileModel.SellerProfileInfoBody body) {
        // An explicit null address from the server is shown as an empty one.
        if (body.address == null) {
            body.address = body.new Address();
        }
        // Builds three lines: name, street lines, then city with region and postal code; for
        // example "A B\n1 Main St Suite 2\nTown, RG 12345". A null field is printed as the text
        // "null" by String.format.
        String template = "%s %s\n%s %s\n%s, %s %s";
        String sellerProfileInfo = String.format(template, body.firstName, body.lastName,
                body.address.line1, body.address.line2,
                body.address.city, body.address.region, body.address.postalCode);
        mTvSellerProfileInfo.setText(sellerProfileInfo);

        // Each phone line and its icon are hidden together when the number is empty, so no icon is
        // left without a number.
        if (TextUtils.isEmpty(body.address.mobilePhone)) {
            mTvSellerProfilePhoneMobile.setVisibility(View.GONE);
            mTvSellerProfilePhoneMobileIcon.setVisibility(View.GONE);
        } else {
            mTvSellerProfilePhoneMobile.setVisibility(View.VISIBLE);
            mTvSellerProfilePhoneMobileIcon.setVisibility(View.VISIBLE);
            mTvSellerProfilePhoneMobile.setText(body.address.mobilePhone);
        }

        if (TextUtils.isEmpty(body.address.homePhone)) {
            mTvSellerProfilePhoneHome.setVisibility(View.GONE);
            mTvSellerProfilePhoneHomeIcon.setVisibility(View.GONE);
        } else {
            mTvSellerProfilePhoneHome.setVisibility(View.VISIBLE);
            mTvSellerProfilePhoneHomeIcon.setVisibility(View.VISIBLE);
            mTvSellerProfilePhoneHome.setText(body.address.homePhone);
        }
        // The completeness result goes to the presenter as well as to the "missing" hint, so
        // incomplete profile data is visible to its readiness checks.
        boolean missingInfo = someSellerInfoMissing(body);
        mPresenter.sellerProfileDataIsComplete = !missingInfo;
        mTvSellerProfileMissing.setVisibility(missingInfo ? View.VISIBLE : View.GONE);
        mTvSellerProfileMissingIcon.setVisibility(missingInfo ? View.VISIBLE : View.GONE);

        // A successful load clears any earlier error and retry state from showSellerProfileError.
        mTvSellerProfileRetry.setVisibility(View.GONE);
        mTvSellerProfileErrorMessage.setVisibility(View.GONE);
    }

    void showSellerProfileError(final int errorResource) {
        // The default Handler posts to the looper of the calling thread, so the changes run on a
        // later pass of that thread's message queue, not inline.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                mTvSellerProfileErrorMessage.setVisibility(View.VISIBLE);
                mTvSellerProfileErrorMessage.setText(errorResource);
                mTvSellerProfileRetry.setVisibility(View.VISIBLE);
                // The profile text and both phone rows are cleared so old data is not shown beside
                // the error; the "missing" hint is left as it was.
                mTvSellerProfileInfo.setText("");

                mTvSellerProfilePhoneMobile.setVisibility(View.GONE);
                mTvSellerProfilePhoneMobileIcon.setVisibility(View.GONE);
                mTvSellerProfilePhoneHome.setVisibility(View.GONE);
                mTvSellerProfilePhoneHomeIcon.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Complete means first name, last name, city, country, region, postal code, line1 and both
     * phone numbers are non-empty; line2 is optional and country is checked though it is not
     * displayed. Any single empty field gives true.
     */
    private boolean someSellerInfoMissing(SellerProfileModel.SellerProfileInfoBody body) {
        if (body == null) {
            return true;
        }
        if (TextUtils.isEmpty(body.firstName)) {
            return true;
        }
        if (TextUtils.isEmpty(body.lastName)) {
            return true;
        }
        if (body.address == null) {
            return true;
        }
        if (TextUtils.isEmpty(body.address.city)) {
            return true;
        }
        if (TextUtils.isEmpty(body.address.country)) {
            return true;
        }
        if (TextUtils.isEmpty(body.address.region)) {
            return true;
        }
        if (TextUtils.isEmpty(body.address.postalCode)) {
            return true;
        }
        if (TextUtils.isEmpty(body.address.line1)) {
            return true;
        }
        if (TextUtils.isEmpty(body.address.mobilePhone)) {
            return true;
        }
        if (TextUtils.isEmpty(body.address.homePhone)) {
            return true;
        }
        return false;
    }

    /**
     * Each of the four account listeners checks connectivity first and shows an offline toast
     * instead of launching. They put the page title and payment flow into the fragment arguments
     * bundle, or a new one, and pass them as extras.
     */
    private final View.OnClickListener mShowRefundAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
            } else {
                Intent intent = getPayoutIntent();
                Bundle bundle = getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("fan_wallet_page_title",
                        getString(R.string.presence_sdk_resale_payment_page_refund_account));
                bundle.putSerializable(PAYMENT_FLOW_KEY, PaymentFlow.REFUND);
                intent.putExtras(bundle);
                // UPDATE_REFUND_ACCOUNT routes the result to the refund branch of
                // onActivityResult, the same branch as the add flow.
                startActivityForResult(intent, UPDATE_REFUND_ACCOUNT);
            }
        }
    };

    private final View.OnClickListener mAddRefundAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
            } else {
                Intent intent = getPayoutIntent();
                Bundle bundle = getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("fan_wallet_page_title",
                        getString(R.string.presence_sdk_resale_payment_page_refund_account));
                bundle.putSerializable(PAYMENT_FLOW_KEY, PaymentFlow.REFUND);
                intent.putExtras(bundle);
                startActivityForResult(intent, ADD_REFUND_ACCOUNT);
            }
        }
    };

    private final View.OnClickListener mAddDepositAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
            } else {
                Intent intent = getPayoutIntent();
                Bundle bundle = getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("fan_wallet_page_title",
                        getString(R.string.presence_sdk_resale_fan_wallet_payout_account_title));
                // The deposit flows also pass their request code as an extra, so the launched
                // screen can tell an add from an update.
                bundle.putInt("payment_request_code", ADD_DEPOSIT_ACCOUNT);
                bundle.putSerializable(PAYMENT_FLOW_KEY, PaymentFlow.DEPOSIT);
                intent.putExtras(bundle);
                startActivityForResult(intent, ADD_DEPOSIT_ACCOUNT);
            }
        }
    };

    private final View.OnClickListener mShowDepositAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
            } else {
                Intent intent = getPayoutIntent();
                Bundle bundle = getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("fan_wallet_page_title",
                        getString(R.string.presence_sdk_resale_fan_wallet_payout_account_title));
                // Update passes the account the presenter currently holds, last digits and type,
                // so the screen can show what is being replaced.
                bundle.putString("deposit_account_last_digits", mPresenter.mDepositAccountLastDigits);
                bundle.putSerializable("deposit_account_type", mPresenter.mDepositAccountType);
                bundle.putInt("payment_request_code", UPDATE_DEPOSIT_ACCOUNT);
                bundle.putSerializable(PAYMENT_FLOW_KEY, PaymentFlow.DEPOSIT);
                intent.putExtras(bundle);
                startActivityForResult(intent, UPDATE_DEPOSIT_ACCOUNT);
            }
        }
    };

    /**
     * In the fan-wallet case FanWalletView is opened without the ticket file; otherwise
     * TmxSetupPaymentAccountView also gets the "resale_tickets" file name from the arguments.
     */
    private Intent getPayoutIntent() {
        Intent intent;
        if (isHostWithFanWallet()) {
            intent = new Intent(getContext(), FanWalletView.class);
        } else {
            intent = new Intent(getContext(), TmxSetupPaymentAccountView.class);
            String resaleTicketsFileName = getArguments().getString("resale_tickets");
            intent.putExtra("resale_tickets", resaleTicketsFileName);
        }
        return intent;
    }

    /**
     * True only when the SDK is logged into the host, the arguments mark a host event, and the
     * config enables fan wallet; missing arguments give false.
     */
    private boolean isHostWithFanWallet() {
        if (PresenceSDK.getPresenceSDK(getContext()).isLoggedIntoHost()) {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                boolean isHostEvent = bundle.getBoolean("is_host_event", false);
                if (isHostEvent && ConfigManager.getInstance(getContext()).isFanWalletEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each change of the profile loading state makes the presenter recheck payment readiness and
     * the Next button, so Next reflects whether a profile load is running.
     */
    public void showSellerProfileProgress(boolean b) {
        sellerProfileProgress.setVisibility(b ? View.VISIBLE : View.GONE);
        sellerProfileIsInProgress = b;
        mPresenter.checkPaymentDataReady();
        mPresenter.updateNextButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without extras is ignored whatever its resultCode, so backing out of a setup
        // screen leaves the current state as it was.
        if (data == null || data.getExtras() == null) { //don't handle user cancellation
            return;
        }
        Bundle bundle = data.getExtras();
        // This branch reads unsuffixed keys, while the deposit and refund branches below read
        // "_key"-suffixed ones; each branch must match the keys its activity returns.
        if (PAYOUT_METHOD_REQUEST == requestCode) { //Archtics branch
            mPresenter.chosenArchticsPayoutMethod = bundle.getString("payout_method");
            mPresenter.mDepositAccountLastDigits = bundle.getString("deposit_account_last_digits");
            mPresenter.mDepositAccountType = (TmxSetupPaymentAccountView.PaymentType) bundle
                    .getSerializable("deposit_account_type");
            mPresenter.showArchticsPayoutMethod();
            mPresenter.checkPaymentDataReady();
            // The posting policy is dropped and reloaded only when the result reports a changed
            // deposit account, because the policy data depends on it.
            if (bundle.getBoolean("deposit_account_changed", false)) {
                mPresenter.dropPolicyData();
                loadPostingPolicy();
            }
        }
        // Request codes are distinct, so at most one of these independent branches runs for a
        // result.
        if ((ADD_DEPOSIT_ACCOUNT == requestCode) || (UPDATE_DEPOSIT_ACCOUNT == requestCode)) {
            mPresenter.mDepositAccountLastDigits = bundle.getString("deposit_account_last_digits_key");
            mPresenter.mDepositAccountType = (TmxSetupPaymentAccountView.PaymentType) bundle
                    .getSerializable("deposit_account_type_key");
            mPresenter.refreshDepositAccountView();
            mPresenter.checkPaymentDataReady();
        }
        if ((ADD_REFUND_ACCOUNT == requestCode) || (UPDATE_REFUND_ACCOUNT == requestCode)) {
            mPresenter.mRefundAccountLastDigits = bundle.getString("refund_account_last_digits_key");
            mPresenter.refreshRefundAccountView();
            mPresenter.checkPaymentDataReady();
        }
    }

    /**
     * Without a parent dialog there is no Next button, so the call is ignored.
     */
    void setNextEnabled(boolean enabled) {
        if (parentFragment != null) {
            parentFragment.setNextBtnEnabled(enabled);
        }
    }

    /**
     * Posting policy requesting callback interface
     */

    @Override
    public void onPostingPolicyRequested() {
        // The policy callbacks only drive the parent's progress indicator; without a parent, or
        // after onDestroyView, they return at once.
        if (parentFragment == null) {
            return;
        }
        parentFragment.showProgress(true);
    }

    @Override
    public void onHostPolicyReceived() {
        if (parentFragment == null) {
            return;
        }
        parentFragment.showProgress(false);
    }

    /**
     * The error code and message are not used; an error only stops the progress indicator.
     */
    @Override
    public void onHostPolicyError(int errorCode, String message) {
        if (parentFragment == null) {
            return;
        }
        parentFragment.showProgress(false);
    }

    @Override
    public void onArchticsPolicyReceived() {
        if (parentFragment == null) {
            return;
        }
        parentFragment.showProgress(false);
        Log.d(TAG, "Finish reLoading Posting policy");
        // Only an Archtics policy result refreshes the page through the presenter; a host policy
        // result just ends the progress.
        mPresenter.refreshView(true);
    }

    @Override
    public void onArchticsPolicyError(int errorCode, String message) {
        if (parentFragment == null) {
            return;
        }
        parentFragment.showProgress(false);
    }

    /**
     * Reads the selected tickets from the file named in the arguments and passes this fragment as
     * listener, so the onPostingPolicyRequested/Received/Error callbacks above report the reload.
     */
    private void loadPostingPolicy() {
        Log.d(TAG, "start reLoading Posting policy");
        String resaleTicketsFileName = getArguments().getString("resale_tickets");
        List<TmxEventTicketsResponseBody.EventTicket> selectedTickets = PresenceSdkFileUtils
                .retrieveTicketList(getContext(), resaleTicketsFileName);
        mPresenter.getPostingPolicy(selectedTickets, this);
    }

    public void showTaxInfo() {
        TextView mTvTaxInfo = mView.findViewById(R.id.presence_sdk_tv_tax_info);
        // LinkMovementMethod makes any links in the tax text respond to taps.
        mTvTaxInfo.setMovementMethod(LinkMovementMethod.getInstance());
        mTvTaxInfo.setVisibility(View.VISIBLE);
    }
}
