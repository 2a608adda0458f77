/*
 * Runs a multi-page resale flow inside a bottom-sheet dialog, with back and forward buttons, a
 * message line and a progress overlay around a child page container. onCreate builds a
 * TmxResaleDialogPresenter from the fragment arguments, and onCreateView hands it the view once
 * the widgets exist. Tickets, prices, payment results and button clicks go to the presenter, which
 * drives the UI back through setForwardText, showProgress, showPage and showError. A static flag
 * marks a shown dialog from view creation until dismiss. Account linking starts a verification
 * activity, and its result either resumes the presenter's next step or closes the dialog.
 */
package com.dranotix.presencesdk.resale;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseBottomSheetFragment;
import com.dranotix.presencesdk.entrance.VerificationCodeActivity;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet dialog view to create a resale ticket.
 */

public class TmxResaleDialogView extends TmxBaseBottomSheetFragment {
    private static final String TAG = TmxResaleDialogView.class.getSimpleName();
    /**
     * Request code for the account-linking activity; onActivityResult only reacts to results that
     * carry this code.
     */
    private static final int LINK_ACCOUNT_REQUEST_CODE = 1;

    public static final float LOW_DIALOG = 240f;

    public static final float MEDIUM_DIALOG = 360f;

    public static final float HIGH_DIALOG = 480f;

    private TmxResaleDialogPresenter mPresenter;

    private TextView mTvBack;
    private TextView mTvForward;
    private TextView mTvMessage;
    private View mVOverlay;

    private ProgressBar mPbForward;

    private TmxInitiateResaleListener mListener;

    /**
     * Static, so it is shared by every instance: set true in onCreateView and false in onDismiss.
     */
    public static boolean isReasaleDialogShown = false;

    /**
     * With null args no bundle is attached, so getArguments() is null and the presenter is built
     * with null arguments.
     */
    public static TmxResaleDialogView newInstance(Bundle args) {
        TmxResaleDialogView fragment = new TmxResaleDialogView();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    public void setResaleListener(TmxInitiateResaleListener listener) {
        this.mListener = listener;
    }

    TmxInitiateResaleListener getResaleListener() {
        return this.mListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before onCreateView, because onCreateView calls
        // mPresenter.onCreateView and the back listener calls it on click.
        this.mPresenter = new TmxResaleDialogPresenter(this, getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = View.inflate(getContext(), R.layout.presence_sdk_fragment_base_bottom_sheet, null);
        mTvBack = (TextView) rootView.findViewById(R.id.presence_sdk_tv_back);
        mTvForward = (TextView) rootView.findViewById(R.id.presence_sdk_tv_forward);
        mTvMessage = (TextView) rootView.findViewById(R.id.presence_sdk_tv_message_sell);

        // The message line is visible by default; showPage hides it when a page is shown, and
        // showError shows it again with the failure text.
        mTvMessage.setVisibility(View.VISIBLE);
        mPbForward = (ProgressBar) rootView.findViewById(R.id.presence_sdk_pb_forward);
        mVOverlay = rootView.findViewById(R.id.presence_sdk_resell_overlay_main);

        mTvBack.setOnClickListener(onBackClickListener);
        // Called only after every widget is found and the back listener is set, so the presenter
        // can safely call the setters. The forward button gets its click listener only through
        // setOnNextClickListener.
        this.mPresenter.onCreateView(TmxResaleDialogView.this);

        isReasaleDialogShown = true;
        List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(mTvForward);
        widgetsToSetFont.add(mTvBack);
        widgetsToSetFont.add(mTvMessage);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isReasaleDialogShown = false;
    }

    public void setForwardText(String text) {
        this.mTvForward.setText(text);
    }

    public void setNextBtnEnabled(boolean enable) {
        this.mTvForward.setEnabled(enable);
    }

    public void setPreviousBtnVisibility(boolean enable) {
        this.mTvBack.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * true: show progress bar and prevent touch event
     */
    void showProgress(boolean progress) {
        // The base class locks the dialog while progress is shown, and progress=false unlocks it
        // again.
        setDialogLocked(progress);
        this.mPbForward.setVisibility(progress ? View.VISIBLE : View.GONE);
        this.mVOverlay.setVisibility(progress ? View.VISIBLE : View.GONE);
        // A clickable overlay takes the touches, so the page underneath cannot be used while a
        // request runs.
        this.mVOverlay.setClickable(progress);
    }

    void showError() {
        this.mTvMessage.setText(R.string.presence_sdk_operation_failure_message);
        this.mTvMessage.setVisibility(View.VISIBLE);
        this.mTvForward.setText(R.string.presence_sdk_operation_retry);
    }

    public void showNextPage() {
        // When offline the step is not advanced; only a toast is shown and the presenter is not
        // called.
        if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
            TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
            return;
        }
        this.mPresenter.onNextBtnClicked();
    }

    public void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        this.mPresenter.setSelectedTickets(tickets);
    }

    public void setPrices(String salePrice, String listedPrice) {
        this.mPresenter.setSalePrice(salePrice);
        this.mPresenter.setListedPrice(listedPrice);
    }

    public void setPaymentPageResult(TmxResaleDialogPresenter.PaymentOptionsResult result) {
        this.mPresenter.setPaymentOptionsResult(result);
    }


    public void setOnNextClickListener(View.OnClickListener onClickListener) {
        this.mTvForward.setOnClickListener(onClickListener);
    }

    /**
     * Show the target page.
     */
    void showPage(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();

        // Pages are tagged by class name, so a second request for the same page class reuses the
        // existing instance and merges the new arguments into its bundle. Both fragments must
        // carry argument bundles.
        if (fragmentManager.findFragmentByTag(fragment.getClass().getName()) != null) {
            Fragment newerfragment = fragmentManager.findFragmentByTag(fragment.getClass().getName());
            newerfragment.getArguments().putAll(fragment.getArguments());
            fragment = newerfragment;
        }
        // Each page goes on the back stack under its class name. commitAllowingStateLoss lets the
        // switch happen even after the fragment state has been saved.
        fragmentManager.beginTransaction()
                .replace(R.id.presence_sdk_fragments_container, fragment, fragment.getClass().getName())
                .addToBackStack(fragment.getClass().getName())
                .commitAllowingStateLoss();
        mTvMessage.setVisibility(View.GONE);
    }

    void linkAccount() {
        if (getActivity() != null) {
            Intent accountLinkingIntent =
                    new Intent(getActivity(), VerificationCodeActivity.class);
            accountLinkingIntent.putExtra("is_posting_flow", true);
            startActivityForResult(accountLinkingIntent, LINK_ACCOUNT_REQUEST_CODE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mPresenter.onDestroyView();
        // The listener is dropped with the view, so a caller must call setResaleListener again
        // after the view is recreated.
        this.mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LINK_ACCOUNT_REQUEST_CODE) {
            // Only RESULT_OK with a presenter continues the flow; a cancelled or failed link, or a
            // missing presenter, closes the dialog.
            if (resultCode == Activity.RESULT_OK && mPresenter != null) {
                mPresenter.onNextBtnClicked();
            } else {
                this.dismissAllowingStateLoss();
            }
        }
    }

    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPresenter.onPreviousBtnClicked();
        }
    };

}
