/*
 * Shows the confirmation step of the resale flow: the event, listing count and price, earnings per
 * ticket, payout method and the deposit and refund accounts. newInstance packs the tickets, edit
 * flag, both prices and the payment choices into the argument bundle. onCreateView inflates the
 * layout, finds the always-present views, takes over the parent dialog's height and Next button
 * when the parent is a TmxResaleDialogView, and creates the presenter. onResume then asks the
 * presenter to refresh. The package-private show and enable methods set text, icons and visibility
 * from within the package. onDestroyView detaches the Next listener.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TmxResaleConfirmationView extends Fragment {

    private final static String TAG = TmxResaleConfirmationView.class.getSimpleName();

    private AppCompatTextView mTvEventName;
    private AppCompatTextView mTvEventDescription;
    private AppCompatTextView mTvListingDetailsInfo;
    private AppCompatTextView mTvEarningPerTicket;

    private AppCompatTextView mTvDepositAccountAction;
    private AppCompatTextView mTvCurrentDepositAccountInfo;
    private AppCompatTextView mTvRefundAccountAction;
    private AppCompatTextView mTvCurrentRefundAccountInfo;
    private AppCompatImageView mIvDepositAccount;
    private AppCompatImageView mIvRefundAccount;
    private AppCompatTextView mTvPayoutMethodDescription;

    private FrameLayout mFlDepositAccount;
    private FrameLayout mFlRefundAccount;

    private View mView;
    /**
     * Views handed as a whole to TypeFaceUtil.setTypeFace; later methods append to this list and
     * pass the entire list again, so earlier views go through the call each time and a view can
     * appear more than once, e.g. mTvPayoutMethodDescription is added here in onCreateView and
     * again in enableArchticsPayoutMethod.
     */
    List<View> widgetsToSetFont = new ArrayList<>();

    /**
     * Set only when the parent fragment is a TmxResaleDialogView, and nulled in onDestroyView,
     * which is why every use of it is guarded by a null check.
     */
    private TmxResaleDialogView parentFragment;

    /**
     * Created in onCreateView; onResume dereferences it, which works because the fragment
     * lifecycle runs onCreateView before onResume.
     */
    private TmxResaleConfirmationPresenter mPresenter;

    /**
     * selectedTickets is cast to Serializable, so the list passed must be a serializable
     * implementation such as ArrayList or the cast throws; paymentOptionsResult must be non-null
     * because its fields are read directly, though each field itself may be null.
     */
    public static TmxResaleConfirmationView newInstance(boolean isPriceUpdate, List<TmxEventTicketsResponseBody.EventTicket> selectedTickets, String listPrice, String salePrice,
                                                        TmxResaleDialogPresenter.PaymentOptionsResult paymentOptionsResult) {
        TmxResaleConfirmationView fragment = new TmxResaleConfirmationView();
        Bundle bundle = new Bundle();

        bundle.putSerializable("resale_tickets", (Serializable) selectedTickets);
        bundle.putBoolean("is_resale_edit", isPriceUpdate);
        bundle.putString("listing_price", listPrice);
        bundle.putString("posting_price", salePrice);

        // Payment choices are flattened into separate bundle keys rather than stored as one
        // object, since PaymentOptionsResult is not serializable here.
        bundle.putString("deposit_account_last_digits_key", paymentOptionsResult.depositAccountLastDigits);
        bundle.putString("refund_account_last_digits_key", paymentOptionsResult.refundAccountLastDigits);
        bundle.putSerializable("deposit_account_type_key", paymentOptionsResult.depositAccountType);
        bundle.putString("payout_method", paymentOptionsResult.chosenPayoutMethod);

        fragment.setArguments(bundle);
        return fragment;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.presence_sdk_fragment_resale_confirmation, container, false);
        mFlDepositAccount = (FrameLayout) mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_deposit_account);
        mFlRefundAccount = (FrameLayout) mView.findViewById(R.id.presence_sdk_fl_resale_confirmation_refund_account);

        // Only these views are looked up up front; the deposit and refund icon and text views are
        // found later inside the enable methods.
        mTvEventName = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_event_name);
        mTvEventDescription = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_event_description);
        mTvListingDetailsInfo = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_listing_details);
        mTvEarningPerTicket = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_earnings_per_ticket);

        mTvPayoutMethodDescription = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_payout_method_description);

        // When the fragment is hosted by anything other than a TmxResaleDialogView, the page still
        // inflates but parentFragment stays null, so the Next button is not wired and
        // showForwardText does nothing.
        if (getParentFragment() != null && getParentFragment() instanceof TmxResaleDialogView) {

            parentFragment = (TmxResaleDialogView) getParentFragment();
            parentFragment.setHeight(480f);
            parentFragment.setOnNextClickListener(onNextClickListener);
        }

        // mTvPayoutMethodDescription is added here even though enableArchticsPayoutMethod may add
        // it again.
        widgetsToSetFont.add(mTvEventName);
        widgetsToSetFont.add(mTvEventDescription);
        widgetsToSetFont.add(mTvListingDetailsInfo);
        widgetsToSetFont.add(mTvEarningPerTicket);
        widgetsToSetFont.add(mTvPayoutMethodDescription);

        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        mPresenter = new TmxResaleConfirmationPresenter(this);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed from the dialog before parentFragment is cleared, so a Next
        // click after the view is destroyed cannot reach onNextClickListener, which dereferences
        // parentFragment.
        if (parentFragment != null) {
            parentFragment.setOnNextClickListener(null);
        }
        parentFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume, not only on creation, lets the page show current data when
        // it returns to the foreground.
        mPresenter.refreshView();
    }

    void showForwardText(String forwardText) {
        if (parentFragment != null) {
            parentFragment.setForwardText(forwardText);
        }
    }

    void showEventName(String eventName) {
        mTvEventName.setText(eventName);
    }

    void showEventDescription(String eventDescrition) {
        mTvEventDescription.setText(eventDescrition);
    }

    /**
     * Fixed symbol prefixed to the raw price string regardless of locale, e.g. price "25.00" is
     * shown as "$25.00".
     */
    private String currencySymbol = "$";

    void showListingDetailsInfo(int ticketCount, String price) {
        // The format resource takes an int and then a string: ticketCount 2 and price "40" become
        // the arguments 2 and "$40".
        mTvListingDetailsInfo.setText(String.format(getResources().getString(R.string.presence_sdk_resale_confirmation_listing_details), ticketCount, currencySymbol + price));
    }

    void showEarningPerTicket(String earnings) {
        mTvEarningPerTicket.setText(String.format(getResources().getString(R.string.presence_sdk_resale_confirmation_earning_info), currencySymbol + earnings));
    }

    /**
     * payoutMethod is compared case-insensitively, so "CHECK" matches too; any other value,
     * including null, leaves the description text unchanged, and visibility is decided separately
     * by enable, so text may be set on a view that is then hidden.
     */
    void enableArchticsPayoutMethod(boolean enable, String payoutMethod){

        if ("check".equalsIgnoreCase(payoutMethod))
            mTvPayoutMethodDescription.setText(R.string.presence_sdk_resale_confirmation_personal_check_description);
        else if ("account_credit".equalsIgnoreCase(payoutMethod)) {
            mTvPayoutMethodDescription.setText(R.string.presence_sdk_resale_confirmation_seller_credits_description);
        }

        if (enable) {
            widgetsToSetFont.add(mTvPayoutMethodDescription);
            TypeFaceUtil.setTypeFace(widgetsToSetFont);
            mTvPayoutMethodDescription.setVisibility(View.VISIBLE);
        } else
            mTvPayoutMethodDescription.setVisibility(View.GONE);

    }

    /**
     * Hides the refund frame and its icon, action and info views, and also the deposit info text;
     * the views are looked up here because onCreateView never assigns these fields.
     */
    void enableHideRefundAccountButton() {

        mFlRefundAccount.setVisibility(View.GONE);
        mIvRefundAccount = (AppCompatImageView) mView.findViewById(R.id.presence_sdk_iv_resale_confirmation_refund_account);
        mIvRefundAccount.setVisibility(View.GONE);
        mTvRefundAccountAction = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_action);
        mTvRefundAccountAction.setVisibility(View.GONE);
        mTvCurrentRefundAccountInfo = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_info);
        mTvCurrentRefundAccountInfo.setVisibility(View.GONE);
        mTvCurrentDepositAccountInfo = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_deposit_account_info);
        mTvCurrentDepositAccountInfo.setVisibility(View.GONE);

    }

    /**
     * getContext() must be non-null for ContextCompat, so this must only be called while the
     * fragment is attached; the refund icon is always the payment card drawable.
     */
    void enableShowRefundAccountButton(String maskedAccountNumber, TmxSetupPaymentAccountView.PaymentType paymentType) {
        mFlRefundAccount.setVisibility(View.VISIBLE);
        mIvRefundAccount = (AppCompatImageView) mView.findViewById(R.id.presence_sdk_iv_resale_confirmation_refund_account);
        mIvRefundAccount.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.presence_sdk_ic_paymentcard_colored));
        mTvRefundAccountAction = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_action);
        mTvRefundAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_refund_account));
        mTvRefundAccountAction.setTextColor(ContextCompat.getColor(getContext(), R.color.presence_sdk_gray_1));
        mTvCurrentRefundAccountInfo = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_refund_account_info);
        mTvCurrentRefundAccountInfo.setVisibility(View.VISIBLE);
        mTvCurrentRefundAccountInfo.setText(maskedAccountNumber);

        widgetsToSetFont.add(mTvRefundAccountAction);
        widgetsToSetFont.add(mTvCurrentRefundAccountInfo);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);

    }

    /**
     * Only the frame is hidden; the deposit icon and text views inside it keep their current
     * state.
     */
    void enableHideDepositAccountButton() {
              mFlDepositAccount.setVisibility(View.GONE);
    }

    /**
     * The icon depends on paymentType: ACH gets the bank account drawable, CREDITCARD or DEBITCARD
     * the payment card drawable; any other value or null leaves the icon from the layout.
     */
    void enableShowDepositAccountButton(String maskedAccountNumber, TmxSetupPaymentAccountView.PaymentType paymentType) {
        mFlDepositAccount.setVisibility(View.VISIBLE);
        mIvDepositAccount = (AppCompatImageView) mView.findViewById(R.id.presence_sdk_iv_resale_confirmation_deposit_account);

        if (TmxSetupPaymentAccountView.PaymentType.ACH == paymentType) {
            mIvDepositAccount.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.presence_sdk_ic_bankaccount_colored));
        } else if (TmxSetupPaymentAccountView.PaymentType.CREDITCARD == paymentType || TmxSetupPaymentAccountView.PaymentType.DEBITCARD == paymentType) {
            mIvDepositAccount.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.presence_sdk_ic_paymentcard_colored));
        }

        mTvDepositAccountAction = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_deposit_account_action);
        mTvDepositAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_deposit_account));
        mTvDepositAccountAction.setTextColor(ContextCompat.getColor(getContext(),R.color.presence_sdk_gray_1));
        mTvCurrentDepositAccountInfo = (AppCompatTextView) mView.findViewById(R.id.presence_sdk_tv_resale_confirmation_deposit_account_info);
        mTvCurrentDepositAccountInfo.setVisibility(View.VISIBLE);
        mTvCurrentDepositAccountInfo.setText(maskedAccountNumber);

        widgetsToSetFont.add(mTvDepositAccountAction);
        widgetsToSetFont.add(mTvCurrentDepositAccountInfo);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);

    }

    /**
     * Reads parentFragment at click time; the listener is installed only when parentFragment has
     * been set, and is removed in onDestroyView before the field is nulled.
     */
    private View.OnClickListener onNextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            parentFragment.showNextPage();
        }
    };


}
