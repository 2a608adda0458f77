/*
 * Fragment that shows one event's tickets in a swipeable pager above a bar of send, sell,
 * experience and more-options buttons, and acts as the passive view of a view/presenter pair.
 * onCreate builds the model, a multi-factor validator and the presenter from the fragment
 * arguments. onViewCreated wires the widgets, starts the presenter and registers a connectivity
 * receiver whose result goes back to the presenter. Button taps go to the presenter, which calls
 * the display methods here to toggle buttons, swap pager data and open the transfer, resale, MFA
 * and barcode flows. Transfer and resale outcomes reach the host activity through RequestTickets,
 * and a weakly referenced Handler delays the one-time send-tickets tooltip.
 */
package com.dranotix.presencesdk.event_tickets;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;
import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.ExperienceConfiguration;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.customui.dialog.AuroraBaseDialog;
import com.dranotix.presencesdk.customui.dialog.AuroraDialog;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.TicketAction;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody.HealthCheck;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;
import com.dranotix.presencesdk.mfa.MultiFactorAuthListener;
import com.dranotix.presencesdk.mfa.ValidatorApi;
import com.dranotix.presencesdk.mfa.ValidatorApiImpl;
import com.dranotix.presencesdk.mfa.ValidatorModel;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
import com.dranotix.presencesdk.mfa.VerifiedTokenStorageApi;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.resale.TmxCancelResaleListener;
import com.dranotix.presencesdk.resale.TmxInitiateResaleListener;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.resale.TmxSeriesSaleDialog;
import com.dranotix.presencesdk.resale.resalesdk.ResaleSdkDelegate;
import com.dranotix.presencesdk.transfer.TmxCancelTransferListener;
import com.dranotix.presencesdk.transfer.TmxCancelTransferResponseBody;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferListener;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferPostBody;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDialogView;
import com.dranotix.presencesdk.transfer.TmxTransferError;
import com.dranotix.presencesdk.transfer.TransferRecipientType;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.DialogUtils;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxWebUriHelper;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Besides the presenter contract, the fragment is its own listener for transfer and resale start,
 * response and cancel callbacks, and the click listener for every button initUI sets up and every
 * dynamic action button built in showTicketActions.
 */
public final class TmxTicketsPagerView extends Fragment implements TmxTicketsPagerContract.View, TmxCancelTransferListener,
    TmxCancelResaleListener, TmxInitiateTransferListener, TmxInitiateResaleListener, View.OnClickListener {
    private static final String TAG = TmxTicketsPagerView.class.getSimpleName();

    public static final String PAGE_POSITION = "page_position";

    /**
     * Message id that PopupHandler reacts to; setSendButtonState queues it and onDestroyView
     * clears it.
     */
    private static final int SHOW_SEND_POPUP = 1;
    /**
     * Delay between the send button becoming eligible and the tooltip appearing; repeated enables
     * inside this window reschedule rather than stack, so the tooltip shows once.
     */
    private static final int SHOW_POPUP_THRESHOLD = 300; // 300ms

    public static final String KEY_TRANSFER_ENABLED = "transfer_enabled";
    public static final String KEY_RESALE_ENABLED = "resale_enabled";

    /**
     * Parsed from the arguments in onCreate. When it is transfer or sell, the first time the
     * matching button is enabled the flow starts by itself, and the field is then set to view so
     * it never starts again for this fragment.
     */
    private PresenceSDK.ActionType mActionType;
    private ViewPager mVpTickets;
    private PageIndicatorView mPiTickets;
    private Button mBtnUpgradeTickets;
    private Button mBtnSitWithFriends;
    private Button mBtnNotGoing;
    private ProgressBar mBtnSendProgress;
    private Button mBtnSendTickets;
    private ProgressBar mBtnSellProgress;
    private FrameLayout mFlSellTicketsWrapper;
    private Button mBtnSellTickets;
    private FrameLayout mFlExperienceWrapper;
    private Button mBtnExperience;
    private FrameLayout mFlMoreOptionsWrapper;
    private Button mBtnMoreOptions;
    private LinearLayout mLlDynamicActions;
    private ProgressBar mBtnSellActionProgress;
    /**
     * The host activity, cast in onAttach; left null when the host does not implement
     * RequestTickets, in which case the ClassCastException is only logged.
     */
    private RequestTickets mCallback;
    private PopupWindow mPopupWindow;
    private ProgressDialog mProgressDialog;
    /**
     * Set from a stored preference in initUI and set to true by displayPopup, which also saves the
     * preference, so the send-tickets tooltip appears at most once across launches.
     */
    private boolean mIsSendPopupShown = false;
    /**
     * Streaming events style the main buttons with the promoter branding instead of the default
     * branding; both values come from the selected event in onCreate.
     */
    private boolean mStreamingEvent = false;
    private TmxEventListResponseBody.PromoterBranding mPromoterBranding;
    /**
     * Holds only a weak reference to the fragment, so a delayed popup message cannot keep it
     * alive. onDestroyView nulls the field and onViewCreated creates a new one, so a rebuilt view
     * gets a fresh handler.
     */
    private Handler mHandler = new PopupHandler(new WeakReference<>(this));
    private LinearLayout mExperienceFeaturesBar;
    private MenuItem mExperienceButton;
    private LinearLayout mExperienceButtonWrapper;
    private TextView mTvTransferResaleDisabledLabel;
    private TextView mHealthCheckMoreInfo;
    private View mHealthCheck;
    private LinearLayout mLlMoreOptionsActionSheet;
    private LinearLayout mLlMoreOptionsActionWrapper;
    private Button mRefundBarSellButton;

    private TmxTicketsPagerAdapter mAdapter;
    private TmxTicketsPagerContract.Presenter mPresenter;

    /**
     * The options menu is turned on here so onCreateOptionsMenu runs and the experience menu item
     * exists. onCreate reads the selected event, the series flag and the action type from these
     * arguments.
     */
    public static TmxTicketsPagerView newInstance(Bundle args) {
        TmxTicketsPagerView fragment = new TmxTicketsPagerView();
        fragment.setHasOptionsMenu(true);
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * The cast failing is logged and not thrown, so the fragment can attach to any context; the
     * RequestTickets callbacks then have no receiver.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mCallback = (RequestTickets) context;
        } catch (ClassCastException ex) {
            Log.e("Interface", "Failed to implement the interface RequestTickets in parent activity" , ex);
        }
    }

    /**
     * Wires the presenter's dependencies: a validator backed by a private preferences store and
     * the shared request queue, with host and Archtics MFA switches read from ConfigManager, plus
     * a model built from the experience configuration, the selected event and the series flag.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);
        VerifiedTokenStorageApi multiFactorAuthLocalApiIml = new VerifiedLocalStorageApiIml(sharedPreferences);
        ValidatorApi validatorApi = new ValidatorApiImpl(getContext(), TmxNetworkRequestQueue.getInstance(getContext()), multiFactorAuthLocalApiIml);
        boolean isMfaHostEnabled = ConfigManager.getInstance(getContext()).mMfaHostEnabled;
        boolean isMfaArchticsEnabled = ConfigManager.getInstance(getContext()).mMfaArchticsEnabled;
        ValidatorModel validatorModel = new ValidatorModel(isMfaHostEnabled, isMfaArchticsEnabled, validatorApi);
        PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(getContext().getApplicationContext());
        ExperienceConfiguration experienceConfiguration = presenceSDK.getExperienceConfiguration();
        TmxEventListModel.EventInfo eventInfo = getArguments().getParcelable("selected_event");
        boolean isSeriesChild = getArguments().getBoolean("is_series_child", false);

        String actionTypeString = getArguments().getString("JUMPTOEVENT_action_type");
        // valueOf needs the stored string to name an ActionType constant exactly; a missing or
        // unknown value throws here and the fragment fails to create.
        mActionType = PresenceSDK.ActionType.valueOf(actionTypeString);
        // Without an event both branding fields keep their defaults, so initUI takes the default
        // branding path.
        if (eventInfo != null) {
            mStreamingEvent = eventInfo.mStreamingEvent;
            mPromoterBranding =  eventInfo.mPromoterBranding;
        }
        TmxTicketsPagerModel tmxTicketsPagerModel = new TmxTicketsPagerModel(getContext(), experienceConfiguration, eventInfo, isSeriesChild);
        mPresenter = new TmxTicketsPagerPresenter(this, tmxTicketsPagerModel, getContext(), getArguments(), validatorModel);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.presence_sdk_fragment_event_tickets, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHandler == null) {
            mHandler = new PopupHandler(new WeakReference<>(this));
        }
        initUI();
        mPresenter.start();
        // Paired with the unregister call in onDestroyView; every connectivity change after this
        // point re-runs the presenter's button-state update.
        getContext().registerReceiver(mConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.presence_sdk_menu_experience, menu);
        // Kept so displayExperienceMenuItem can show or hide the item later; that method checks
        // for null because the presenter can report before the menu is built.
        mExperienceButton = menu.findItem(R.id.presence_sdk_experience_action);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.presence_sdk_experience_action) {
            showExperienceButtonBar();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        Picasso.get().cancelTag(BrandingTicketImage.BRANDING_EVENT_IMAGE_TAG);
        if (getContext() != null) {
            getContext().unregisterReceiver(mConnectionChangeReceiver);
        }
    }

    /**
     * Binds every widget, click listener, branding and typeface. The pager adapter starts with an
     * empty list and gets tickets later through populateEventList. A missing root view makes this
     * a no-op.
     */
    private void initUI() {
        View view = getView();
        if (view == null) {
            return;
        }
        mHealthCheck = view.findViewById(R.id.health_check_row);
        mHealthCheckMoreInfo = view.findViewById(R.id.health_check_more_info);
        mHealthCheckMoreInfo.setOnClickListener(this);
        mAdapter = new TmxTicketsPagerAdapter(
                getChildFragmentManager(),
                new ArrayList<>(),
                mPresenter.getEventInfo(),
                true
        );
        List<View> allViews = new ArrayList<>();
        mVpTickets = view.findViewById(R.id.presence_sdk_vp_event_tickets);
        mVpTickets.setClipToPadding(false);
        // An 8dp gap between pages, converted to pixels for the current screen density.
        mVpTickets.setPageMargin((int) DeviceDimensionHelper.convertDpToPixel(8, getContext()));
        mVpTickets.setAdapter(mAdapter);

        mPiTickets = view.findViewById(R.id.presence_sdk_cpi_tickets);
        mPiTickets.setViewPager(mVpTickets);
        mVpTickets.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Keeps the indicator's accessibility text current and tells the presenter the new
            // page; for example selecting index 1 of 3 pages gives "page 2 of 3".
            @Override
            public void onPageSelected(int position) {
                if (mVpTickets.getAdapter() == null) {
                    return;
                }
                int count = mVpTickets.getAdapter().getCount();
                mPiTickets.setContentDescription("page " + (position + 1) + " of " + count);
                mPresenter.onPageChanged(position);
            }
        });

        mBtnSendTickets = view.findViewById(R.id.presence_sdk_btn_send_tickets);
        mBtnSendTickets.setOnClickListener(this);
        mBtnSendProgress = view.findViewById(R.id.presence_sdk_btn_send_progress);

        mFlSellTicketsWrapper = view.findViewById(R.id.presence_sdk_fl_sell_tickets_wrapper);
        mBtnSellTickets = view.findViewById(R.id.presence_sdk_btn_sell_tickets);
        mBtnSellTickets.setOnClickListener(this);
        mBtnSellProgress = view.findViewById(R.id.presence_sdk_btn_sell_progress);

        mFlExperienceWrapper = view.findViewById(R.id.presence_sdk_fl_experience_wrapper);
        mBtnExperience = view.findViewById(R.id.presence_sdk_btn_experience);
        mBtnExperience.setOnClickListener(this);
        mExperienceFeaturesBar = view.findViewById(R.id.action_button_bar_experience);

        mFlMoreOptionsWrapper = view.findViewById(R.id.presence_sdk_fl_more_options_wrapper);
        mBtnMoreOptions = view.findViewById(R.id.presence_sdk_btn_more_options);
        mBtnSellActionProgress = view.findViewById(R.id.presence_sdk_btn_sell_action_progress);
        mBtnMoreOptions.setOnClickListener(this);

        mBtnUpgradeTickets = view.findViewById(R.id.presence_sdk_experience_action_upgrade_tickets);
        mBtnUpgradeTickets.setOnClickListener(this);

        mBtnSitWithFriends = view.findViewById(R.id.presence_sdk_experience_action_sitwithfriends_tickets);
        mBtnSitWithFriends.setOnClickListener(this);

        mBtnNotGoing = view.findViewById(R.id.presence_sdk_experience_action_notgoing_tickets);
        mBtnNotGoing.setOnClickListener(this);

        mLlMoreOptionsActionSheet = view.findViewById(R.id.presence_sdk_more_options_action_sheet);
        mLlMoreOptionsActionWrapper = view.findViewById(R.id.presence_sdk_more_options_action_wrapper);
        mLlDynamicActions = view.findViewById(R.id.presence_sdk_ll_dynamic_actions);

        mRefundBarSellButton = view.findViewById(R.id.presence_sdk_btn_sell_action);
        mRefundBarSellButton.setOnClickListener(this);

        mTvTransferResaleDisabledLabel = view.findViewById(R.id.presence_sdk_transfer_resale_disabled);
        mTvTransferResaleDisabledLabel.setOnClickListener(this);

        // The bar is made visible at once and gets a slide-up animation that plays on its next
        // draw; on completion the listener reasserts visibility and clears the animation so it
        // does not replay.
        final LinearLayout mLlButtonBar = view.findViewById(R.id.presence_sdk_action_button_bar);
        mLlButtonBar.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLlButtonBar.setVisibility(View.VISIBLE);
                mLlButtonBar.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mLlButtonBar.setAnimation(animation);
        // The stored flag means "still needs to be shown" and defaults to true, so on a first run
        // this field is false and the tooltip may appear; once displayPopup saves false, the field
        // starts as true.
        mIsSendPopupShown = !CommonUtils.getPreferenceValue(getActivity(), "psdk_shared_transfer_popup_need_to_show", true);

        //Experience buttons
        mExperienceButtonWrapper = view.findViewById(R.id.presence_sdk_experience_button_wrapper);
        AppCompatButton mBtnExperienceCancel = view.findViewById(R.id.presence_sdk_experience_action_cancel);
        mBtnExperienceCancel.setOnClickListener(this);

        // Refund Action Buttons
        AppCompatButton mBtnRefundActionBarCancel = view.findViewById(R.id.presence_sdk_refund_action_cancel);
        mBtnRefundActionBarCancel.setOnClickListener(this);

        // Streaming events use the promoter branding on the four main buttons; other events get
        // the default branding on the same four buttons.
        if(mStreamingEvent) {
            CommonUtils.changeButtonToPromoterBranding(getActivity(), mPromoterBranding, mBtnSendTickets, mBtnSellTickets,
                    mBtnExperience, mBtnMoreOptions);
        } else {
            CommonUtils.changeButtonsToBranding(getActivity(), false, new Button[] {
                    mBtnSendTickets, mBtnSellTickets, mBtnExperience, mBtnMoreOptions});
        }
        // Colours the send and sell spinners to the theme colour before they are ever shown.
        tintProgressIndicators();

        allViews.add(mBtnSellTickets);
        allViews.add(mBtnSendTickets);
        allViews.add(mBtnExperience);
        allViews.add(mBtnNotGoing);
        allViews.add(mBtnSitWithFriends);
        allViews.add(mBtnUpgradeTickets);
        allViews.add(mTvTransferResaleDisabledLabel);
        TypeFaceUtil.setTypeFace(allViews);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.health_check_more_info) {
            mPresenter.onHealthCheckMoreInfoTapped();
        } else if (viewId == R.id.presence_sdk_btn_sell_tickets || viewId == R.id.presence_sdk_btn_sell_action) {
            mPresenter.startResale();
        } else if (viewId == R.id.presence_sdk_btn_more_options) {
            mPresenter.onMoreOptionsTapped();
        } else if (viewId == R.id.presence_sdk_btn_experience) {
            mPresenter.experienceBtnClick();
        } else if (viewId == R.id.presence_sdk_experience_action_upgrade_tickets) {
            mPresenter.doUpgradeTickets();
        } else if (viewId == R.id.presence_sdk_experience_action_sitwithfriends_tickets) {
            mPresenter.doSitWithFriendsTickets();
        } else if (viewId == R.id.presence_sdk_experience_action_notgoing_tickets) {
            mPresenter.doNotGoingTickets();
        } else if (viewId == R.id.presence_sdk_experience_action_cancel) {
            hideExperienceButtonBar();
        } else if (viewId == R.id.presence_sdk_refund_action_cancel) {
            hideMoreOptionsButtonBar();
        } else if (viewId == R.id.presence_sdk_btn_send_tickets) {
            mPresenter.startTransfer();
        } else if (viewId == R.id.presence_sdk_transfer_resale_disabled) {
            mPresenter.onTransferResaleDisabledLabelClicked();
        } else if (v.getTag() instanceof TicketAction) {
            mPresenter.onDynamicActionTapped((TicketAction) v.getTag());
        }
    }

    @Override
    public void onTransferCancelStarted(String transferId) {
        mCallback.onCancelTransferStarted(transferId);
    }

    /**
     * A failed cancel still asks the host to refresh the current page, so the displayed ticket
     * state is reloaded from the server rather than left as it was before the cancel.
     */
    @Override
    public void onTransferCancelError(int statusCode, String error) {
        Log.d("Cancel Error", "status code: " + statusCode + " error: " + error);
        mCallback.onTicketsChanged(mVpTickets.getCurrentItem(), true);
    }

    @Override
    public void onTransferCancelResponse(TmxCancelTransferResponseBody tmxCancelTransferResponseBody) {
    }

    @Override
    public void onTransferDismissed() {
        mPresenter.onTransferDismissed();
    }

    @Override
    public void onTransferInitiateStarted(TmxInitiateTransferPostBody postBody) {
    }

    @Override
    public void onTransferInitiateResponse(ArrayList<EventTicket> transferTickets, TmxInitiateTransferResponseBody tmxInitiateTransferResponseBody) {
        if (tmxInitiateTransferResponseBody != null) {
            if (tmxInitiateTransferResponseBody.transferType == TransferRecipientType.RECIPIENT_TYPE_SMS) {
                if (tmxInitiateTransferResponseBody.recipient != null && tmxInitiateTransferResponseBody.recipient.phone != null) {
                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getContext());
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tmxInitiateTransferResponseBody.recipient.phone));
                    // Pins the intent to the default SMS app when there is one; without a default,
                    // any app that handles smsto may be offered.
                    if (defaultSmsPackageName != null) {
                        intent.setPackage(defaultSmsPackageName);
                    }
                    // A null note is replaced by an empty string so the message does not end with
                    // the word "null"; the message is event name, transfer link and note,
                    // separated by spaces.
                    if (tmxInitiateTransferResponseBody.note == null) {
                        tmxInitiateTransferResponseBody.note = "";
                    }
                    String message = mPresenter.getEventName() + " " + tmxInitiateTransferResponseBody.getTransferUrl() + " " + tmxInitiateTransferResponseBody.note;
                    // The same text goes into both the sms_body extra and EXTRA_TEXT so that SMS
                    // apps reading either key prefill it.
                    intent.putExtra("sms_body", message);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    // Returning here also skips the ticket refresh and the analytics event below.
                    if (getActivity() == null) {
                        Log.e(TAG, "Launching SMS app, but activity is null");
                        return;
                    }
                    // Checking for a handler first avoids the ActivityNotFoundException that
                    // startActivity throws when no app can take the intent.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Log.e(TAG, "Failed to launch SMS application: no Intent handler. SMS body=" + message);
                    }
                }
            }
            mCallback.onTicketsChanged(mVpTickets.getCurrentItem(), true);
            //add analytic for transfer initiate
            sendTransferInitiateAnalyticEvent(transferTickets, getActivity());
        }
    }

    @Override
    public void onTransferInitiateError(TmxTransferError tmxTransferError) {
        Log.d(TAG, "onTransferInitiateError() called with: transferError = [" + tmxTransferError + "]");
        if (tmxTransferError == TmxTransferError.INVALID_DVT) {
            mPresenter.onMfaForTransferError(MultiFactorAuthError.DVT_VALIDATION_FAILED);
        }
    }

    @Override
    public void onTransferInitiateCompleted(List<EventTicket> transferTickets) {
        if (transferTickets != null)
            mCallback.onInitiateTransferStarted(transferTickets);
    }

    @Override
    public void onResaleInitiateResponse(List<EventTicket> resaleTickets, String payoutPrice) {
        mCallback.onInitiatePostingStarted(resaleTickets, payoutPrice);
    }

    @Override
    public void onResaleInitiateError(int statusCode) {
        if (statusCode == 403) {
            mPresenter.onMfaForResaleError(MultiFactorAuthError.DVT_VALIDATION_FAILED);
        }
    }

    @Override
    public void onResaleDeleteFailed() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResaleDeleteStarted() {
        mProgressDialog = ProgressDialog.show(getContext(), null, null, false, false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (mProgressDialog.getWindow() != null) {
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setContentView(R.layout.presence_sdk_progress_bar);
        }
    }

    @Override
    public void onResaleDeleteSuccess(String postingId) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mCallback != null) {
            mCallback.onCancelPostingStarted(postingId);
        }
    }

    @Override
    public void showCannotTransferResaleLabel(boolean includeF2FTicket, boolean transferEnabled, boolean resaleEnabled) {
        if (includeF2FTicket) {
            if (!transferEnabled && !resaleEnabled) {
                mTvTransferResaleDisabledLabel.setVisibility(View.VISIBLE);
                mTvTransferResaleDisabledLabel.setText(R.string.presence_sdk_tickets_cannot_transfer_resale_label);
            } else if (!transferEnabled) {
                mTvTransferResaleDisabledLabel.setVisibility(View.VISIBLE);
                mTvTransferResaleDisabledLabel.setText(R.string.presence_sdk_tickets_cannot_transfer_label);
            } else if (!resaleEnabled) {
                mTvTransferResaleDisabledLabel.setVisibility(View.VISIBLE);
                mTvTransferResaleDisabledLabel.setText(R.string.presence_sdk_tickets_cannot_resale_label);
            } else {
                mTvTransferResaleDisabledLabel.setVisibility(View.GONE);
            }
        } else {
            mTvTransferResaleDisabledLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTransferButtonProgress(boolean isLoading) {
        if (isLoading) {
            mBtnSendTickets.setText("");
        } else {
            mBtnSendTickets.setText(R.string.presence_sdk_send_tickets);
        }
        mBtnSendProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setResaleButtonProgress(boolean isLoading) {
        if (isLoading) {
            mBtnSellTickets.setText("");
        } else {
            mBtnSellTickets.setText(R.string.presence_sdk_sell_tickets);
        }
        mBtnSellProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setResaleActionButtonProgress(boolean isLoading) {
        if (isLoading) {
            mRefundBarSellButton.setText("");
        } else {
            mRefundBarSellButton.setText(R.string.presence_sdk_refund_action_sell_tickets);
        }
        mBtnSellActionProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateExperienceActionSheet(final boolean canUpgrade, final boolean canSitWithFriends, final boolean canNotGoing) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBtnUpgradeTickets.setEnabled(canUpgrade);
                mBtnSitWithFriends.setEnabled(canSitWithFriends);
                mBtnNotGoing.setEnabled(canNotGoing);
            }
        });
    }

    @Override
    public void displayExperienceMenuItem(final boolean isVisible) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mExperienceButton != null) {
                    mExperienceButton.setVisible(isVisible);
                }
            }
        });
    }

    @Override
    public void swapAdapterData(List<EventTicket> tickets, List<EventTicket> saleableTickets, List<EventTicket> transferableTickets, @Nullable EventTicket ticketToSelect) {
        mPresenter.setSaleableTickets(saleableTickets);
        mPresenter.setTransferableTickets(transferableTickets);
        final int currentSelectedPosition = mVpTickets.getCurrentItem();
        mPresenter.updateAdapter(tickets, currentSelectedPosition, ticketToSelect);
    }

    @Override
    public void setTicketsLoading(boolean isLoading) {
        mPresenter.setTicketsLoading(isLoading);
        mAdapter.setTicketsLoading(isLoading, getContext());
    }

    @Override
    public void navigateTo(int index) {
        // Jumps without a scroll animation.
        mVpTickets.setCurrentItem(index, false);
    }

    @Override
    public void setCurrentPageItem(int position) {
        // -1 means no position to select and leaves both the pager and the indicator as they are.
        if (position != -1) {
            mVpTickets.setCurrentItem(position, false);
            mPiTickets.setSelection(position);
        }
    }

    @Override
    public void populateEventList(List<EventTicket> ticketsInfo) {
        mAdapter.swapData(ticketsInfo);
        mPiTickets.setCount(ticketsInfo.size());
        mPiTickets.setVisibility(mAdapter.getCount() == 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setSendButtonState(boolean enabled) {
        mBtnSendTickets.setEnabled(enabled);
        if (enabled && mActionType == PresenceSDK.ActionType.transfer) {
            mPresenter.startTransfer();
            mActionType = PresenceSDK.ActionType.view;
        }

        if (mVpTickets == null || mVpTickets.getAdapter() == null) {
            return;
        }

        boolean addToPhoneBannerDisplayed = false;
        if (getActivity() != null && getActivity() instanceof TmxEventTicketsView) {
            addToPhoneBannerDisplayed = ((TmxEventTicketsView) getActivity()).isAddToPhoneBannerDisplayed();
        }

        if (enabled && mVpTickets.getAdapter().getCount() > 1 && !mIsSendPopupShown && !addToPhoneBannerDisplayed) {
            // Removing before sending keeps at most one tooltip message queued, so several enables
            // within 300ms give a single tooltip.
            mHandler.removeMessages(SHOW_SEND_POPUP);
            Message msg = Message.obtain(mHandler, SHOW_SEND_POPUP);
            mHandler.sendMessageDelayed(msg, SHOW_POPUP_THRESHOLD);
        } else {
            mHandler.removeMessages(SHOW_SEND_POPUP);
        }
    }

    @Override
    public void setSellButtonState(boolean enabled) {
        mBtnSellTickets.setEnabled(enabled);
        mRefundBarSellButton.setEnabled(enabled);
        if (enabled && mActionType == PresenceSDK.ActionType.sell) {
            mPresenter.startResale();
            mActionType = PresenceSDK.ActionType.view;
        }
    }

    @Override
    public void displaySellActionButton(boolean display) {
        mFlSellTicketsWrapper.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayExperienceActionButton(boolean display) {
        mFlExperienceWrapper.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setExperienceButtonState(boolean enabled) {
        mBtnExperience.setEnabled(enabled);
    }

    @Override
    public void displayMoreOptionsButton(boolean display) {
        mFlMoreOptionsWrapper.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMoreOptionsButtonState(boolean enabled) {
        mBtnMoreOptions.setEnabled(enabled);
    }

    @Override
    public void showTicketActions(List<TicketAction> actions) {
        mLlDynamicActions.removeAllViews();
        for (TicketAction action : actions) {
            Button button = (Button) getLayoutInflater().inflate(R.layout.presence_sdk_view_colored_button, null);
            button.setText(action.buttonLabel);
            button.setTag(action);
            button.setOnClickListener(this);
            mLlDynamicActions.addView(button);
        }
    }

    @Override
    public void hideTicketActions() {
        mLlDynamicActions.removeAllViews();
    }

    @Override
    public void showExperienceButtonBar() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mExperienceButtonWrapper.setVisibility(View.VISIBLE);
                mExperienceButtonWrapper.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mExperienceButtonWrapper.setAnimation(animation);
        mExperienceFeaturesBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideExperienceButtonBar() {
        mExperienceFeaturesBar.setVisibility(View.GONE);
    }

    @Override
    public void showMoreOptionsButtonBar() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLlMoreOptionsActionWrapper.setVisibility(View.VISIBLE);
                mLlMoreOptionsActionWrapper.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mLlMoreOptionsActionWrapper.setAnimation(animation);
        mLlMoreOptionsActionSheet.setVisibility(View.VISIBLE);
    }

    @Override
    public void showHealthCheckDialog(@NotNull TmxEventListResponseBody.HealthCheck  healthCheck) {
        final PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
        DialogUtils.showHealthCheckDialog(getContext(), healthCheck, (dialog, buttonIdx) -> {
            if (buttonIdx == 0 && !TextUtils.isEmpty(healthCheck.mLearnMoreUrl)) {
                TmxWebUriHelper.openWebUriExternal(dialog.getContext(), healthCheck.mLearnMoreUrl);
                presenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_LEARN_MORE_CLICK");
            } else {
                dialog.dismiss();
                presenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_GOT_IT_CLICK");
            }
        });
        presenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_HEALTH_CHECK_MORE_INFO_CLICK");
    }

    @Override
    public void displayHealthCheckRow(boolean display, HealthCheck healthCheck) {
        if (!display) {
            mHealthCheck.setVisibility(View.GONE);
        } else {
           mHealthCheck.setVisibility(View.VISIBLE);
           if (healthCheck != null) {
               if (!TextUtils.isEmpty(healthCheck.mSummary)) {
                   ((TextView)(mHealthCheck.findViewById(R.id.health_check_required))).setText(healthCheck.mSummary);
               }
               if (!TextUtils.isEmpty(healthCheck.mSmallIcon)) {
                   final ImageView iv = (ImageView)(mHealthCheck.findViewById(R.id.red_cross));
                   Picasso.get().load(healthCheck.mSmallIcon).error(R.drawable.health_check_small).into(iv);
               }
           }
        }
    }

    @Override
    public void hideMoreOptionsButtonBar() {
        mLlMoreOptionsActionSheet.setVisibility(View.GONE);
    }

    @Override
    public void barcodeSelected(final int position, boolean superBowlOnly) {
        List<EventTicket> renderTickets = mPresenter.getAllTickets();
        TmxListDataStorage<EventTicket> dataFile = new TmxListDataStorage<>(getContext(), EventTicket.class);
        if (!dataFile.storeLatestDataToLocalFile(renderTickets, "presence_sdk_tickets_for_barcode_view.ser")) {
            Log.e(TAG, "Failure to write ticket list to serialized file to deliver them to barcode view");
        } else {

            Intent tmxEventTicketsIntent = new Intent(getContext(), TmxTicketAccessPagerView.class);
            tmxEventTicketsIntent.putExtra("ticket_position", position);
            tmxEventTicketsIntent.putExtra("filter_for_superbowl_only", superBowlOnly);
            // Use file
            tmxEventTicketsIntent.putExtra("event_tickets", "presence_sdk_tickets_for_barcode_view.ser");
            getActivity().startActivityForResult(tmxEventTicketsIntent, 2001);

        }
    }

    @Override
    public void displayPopup() {
        mIsSendPopupShown = true;
        CommonUtils.savePreference(getActivity(), "psdk_shared_transfer_popup_need_to_show", false);

        View view = View.inflate(getContext(), R.layout.presence_sdk_popup_window, null);
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setAnimationStyle(R.style.PresenceSdkToolTipAnimation);

        AppCompatImageButton btnClose = view.findViewById(R.id.presence_sdk_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });

        // Horizontal offset is the button's x within its parent plus its left padding plus 6dp.
        // Vertical offset is the button's top on screen minus its height, both paddings and 4dp,
        // placing the tooltip above it. With a top of 1500px, height 120px, 10px paddings and 4dp
        // = 12px, y = 1500 - 152 = 1348.
        final int[] screenPos = new int[2];
        mBtnSendTickets.getLocationOnScreen(screenPos);
        final Rect anchorRect = new Rect(
                screenPos[0], screenPos[1], screenPos[0] + mBtnSendTickets.getWidth(), screenPos[1] + mBtnSendTickets.getHeight()
        );
        final int positionX = (int) mBtnSendTickets.getX() +
                mBtnSendTickets.getPaddingLeft() +
                (int) DeviceDimensionHelper.convertDpToPixel(6, getContext());
        final int positionY = anchorRect.top -
                (anchorRect.height() + mBtnSendTickets.getPaddingBottom() + mBtnSendTickets.getPaddingTop()
                + (int) DeviceDimensionHelper.convertDpToPixel(4, getContext()));

        mPopupWindow.setContentView(view);
        // With NO_GRAVITY, the two values are offsets from the top-left of the window.
        mPopupWindow.showAtLocation(mBtnSendTickets, Gravity.NO_GRAVITY, positionX, positionY);

        TextView popupTitle = view.findViewById(R.id.presence_sdk_tv_popup_title);
        // Both texts are read aloud for screen-reader users, since the tooltip is not focused when
        // it opens.
        popupTitle.announceForAccessibility(popupTitle.getText());

        TextView popupDescription = view.findViewById(R.id.presence_sdk_tv_popup_description);
        popupDescription.announceForAccessibility(popupDescription.getText());
    }

    @Override
    public void sendTickets() {
        if (mPresenter.getTransferableTickets() != null && mPresenter.getTransferableTickets().size() > 0) {
            Bundle bundle = new Bundle();
            if (PresenceSdkFileUtils.storeTicketList(getContext(), mPresenter.getTransferableTickets(), "presence_sdk_tickets_store_for_send_flow.ser")) {
                bundle.putString("event_tickets", "presence_sdk_tickets_store_for_send_flow.ser");
                TmxTransferDialogView tmxInitiateTransferView = TmxTransferDialogView.newInstance(bundle);
                tmxInitiateTransferView.show(getChildFragmentManager(), tmxInitiateTransferView.getTag());
            } else {
                Log.e(TAG, "Failed to pass transferable tickets to transfer flow.");
            }
        }
    }

    @Override
    public void displayMfaForTransfer() {
        if (getActivity() == null) {
            return;
        }
        PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(getContext());
        presenceSDK.startMfaValidation((AppCompatActivity) getActivity(), null, false, new MultiFactorAuthListener() {
            @Override
            public void onSuccess(String deviceVerificationToken) {
                if (TextUtils.isEmpty(deviceVerificationToken)) {
                    // An empty token is treated as a generic error
                    mPresenter.onMfaForTransferError(MultiFactorAuthError.GENERIC);
                } else {
                    mPresenter.onMfaForTransferSuccess();
                }
            }

            @Override
            public void onFailure(MultiFactorAuthError multiFactorAuthError) {
                mPresenter.onMfaForTransferError(multiFactorAuthError);
            }
        });
    }

    @Override
    public void displayMfaForResale() {
        if (getActivity() == null) {
            return;
        }
        PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(getContext());
        presenceSDK.startMfaValidation((AppCompatActivity) getActivity(), null, false, new MultiFactorAuthListener() {
            @Override
            public void onSuccess(String deviceVerificationToken) {
                mPresenter.onMfaForResaleSuccess(deviceVerificationToken);
            }

            @Override
            public void onFailure(MultiFactorAuthError multiFactorAuthError) {
                mPresenter.onMfaForResaleError(multiFactorAuthError);
            }
        });
    }

    @Override
    public void showError(String exceptionMessage) {
        Log.e(TAG, "Experience event info ERROR comes: " + exceptionMessage);
    }

    @Override
    public void displayF2FResaleDialog() {
        DialogUtils.showFanToFanResaleInformationDialog(getContext(), new AuroraBaseDialog.ResultListener() {
            @Override
            public void onResult(Dialog dialog, int buttonIdx) {
                if (buttonIdx == 0) {
                    String url;
                    if ("en-AU".equalsIgnoreCase(LocaleHelper.getForcedLocale(getContext()))) {
                        url = "https://help-au.example/s/article/Fan-to-Fan-Ticket-Exchange";
                    } else if (Locale.getDefault().toString().equalsIgnoreCase(Locale.CANADA_FRENCH.toString())){
                        url = "https://help-ca.example/s/article/Fan-to-Fan-Ticket-Exchange";
                    } else {
                        url = "https://help.example/s/article/Fan-to-Fan-Ticket-Exchange";
                    }
                    mPresenter.onF2FDialogResult(url);
                } else {
                    dialog.dismiss();
                    mPresenter.onF2FDialogDismissed();
                }
            }
        });
    }

    @Override
    public void displayF2FInformationActivity(final String url) {
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void sendTransferInitiateAnalyticEvent(List<EventTicket> mSelectedTickets, final Context context) {
        Intent initiateTransferIntent = new Intent("com.dranotix.presencesdk.eventanalytic.action.TRANSFERINITIATED");
        Bundle bundle = new Bundle();
        if (mSelectedTickets != null && !mSelectedTickets.isEmpty()) {
            bundle.putString("event_id", mSelectedTickets.get(0).mEventId);
            bundle.putString("event_name", mSelectedTickets.get(0).mEventName);
            bundle.putString("event_date", mSelectedTickets.get(0).mEventDescription);
            bundle.putFloat("initiate_transfer_ticket_facevalue", mSelectedTickets.get(0).getTicketPrice());
            bundle.putSerializable("initiate_transfer_ticket_serializable", mSelectedTickets.get(0));
        }
        bundle.putInt("initiate_transfer_ticket_count", mSelectedTickets != null ? mSelectedTickets.size() : 0);
        initiateTransferIntent.putExtras(bundle);
        final PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
        presenceEventAnalytics.sendAnalyticEvent(initiateTransferIntent);

        if (context != null && context.getApplicationContext() != null)
            TmxProxyAnalyticsApi.getInstance(getContext()).trackTransferInit(mSelectedTickets != null ? mSelectedTickets.size() : 0);
    }

    @Override
    public void displayTransferResaleDisabledPopup(boolean canTransfer, boolean canResale) {
        if (getContext() == null) {
            return;
        }

        String title = "";
        String message = "";

        final AuroraDialog dlg = new AuroraDialog(getContext());
        if (!canTransfer && !canResale) {
            title = getString(R.string.presence_sdk_tickets_cannot_transfer_resale_title);
            message = getString(R.string.presence_sdk_tickets_cannot_transfer_resale_message);
        } else if (!canTransfer) {
            title = getString(R.string.presence_sdk_tickets_cannot_transfer_title);
            message = getString(R.string.presence_sdk_tickets_cannot_transfer_message);
            dlg.setShowDisclaimer(true);
        } else if (!canResale) {
            title = getString(R.string.presence_sdk_tickets_cannot_resale_title);
            message = getString(R.string.presence_sdk_tickets_cannot_resale_message);
        }

        if (title.isEmpty() || message.isEmpty()) {
            Log.e(TAG, "Title or description is empty");
            return;
        } else {
            dlg.setTitle(title);
            dlg.setText(Html.fromHtml(message));
            dlg.addButton(getContext().getResources().getString(R.string.presence_sdk_tickets_cannot_transfer_resale_button_label),
                    AuroraDialog.ButtonStyle.COLOR);
            dlg.show();
        }
    }

    @Override
    public void displaySeriesDialog() {
        TmxSeriesSaleDialog fragment = TmxSeriesSaleDialog.newInstance();
        fragment.setListener(new TmxSeriesSaleDialog.Callback() {
            @Override
            public void onOkayTapped() {
                mPresenter.onTransferForSeriesOkay();
            }
        });
        fragment.show(getChildFragmentManager(), fragment.getTag());
    }

    @Override
    public void displayTicketActionActivity(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void tintProgressIndicators() {
        int themeColor = PresenceSdkThemeUtil.getTheme(getActivity()).getColor();
        mBtnSendProgress.setProgressTintList(ColorStateList.valueOf(themeColor));
        mBtnSellProgress.setProgressTintList(ColorStateList.valueOf(themeColor));
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void displayResaleDialog(List<EventTicket> saleableTickets, TmxEventListModel.EventInfo eventInfo) {
        boolean success = PresenceSdkFileUtils.storeTicketList(getContext(), saleableTickets, "presence_sdk_tickets_store_for_resell_flow.ser");
        if (!success) {
            Log.e(TAG, "Failure to write ticket list to serialized file to deliver them to barcode view");
            return;
        }
        boolean isResaleSdkEnabled = ConfigManager.getInstance(getContext()).isUseResaleSdk();
        if (eventInfo.mIsHostEvent && isResaleSdkEnabled) {
            ResaleSdkDelegate.INSTANCE.postTickets(saleableTickets.get(0), eventInfo.mHostOrders);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_event", eventInfo);
            bundle.putString("event_tickets", "presence_sdk_tickets_store_for_resell_flow.ser");
            TmxResaleDialogView resaleInitiateFragment = TmxResaleDialogView.newInstance(bundle);
            resaleInitiateFragment.setResaleListener(this);
            resaleInitiateFragment.show(getChildFragmentManager(), resaleInitiateFragment.getTag());
        }
    }

    // Shows the send-tickets popup when a SHOW_SEND_POPUP message arrives
    static class PopupHandler extends Handler {
        /**
         * Weak, so a delayed tooltip message does not keep the fragment alive after its view is
         * gone.
         */
        WeakReference<TmxTicketsPagerView> mFragmentReference;

        PopupHandler(WeakReference<TmxTicketsPagerView> fragmentReference) {
            mFragmentReference = fragmentReference;
        }

        /**
         * Stops if the fragment was collected or initUI has not yet bound the send button. The
         * popup is posted to the button so that it runs from the button's message queue, where the
         * size and screen location used in displayPopup are read.
         */
        public void handleMessage(Message msg) {
            final TmxTicketsPagerView fragment = mFragmentReference.get();
            if (fragment == null || fragment.mBtnSendTickets == null) {
                return;
            }

            if (msg.what == SHOW_SEND_POPUP) {
                fragment.mBtnSendTickets.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.displayPopup();
                    }
                });
            }
        }
    }

    /**
     * Implemented by the host activity. onTicketsChanged carries the pager page to return to and
     * whether tickets must be reloaded; the other methods report transfers and postings started or
     * cancelled from this screen.
     */
    public interface RequestTickets {

        void onTicketsChanged(int position, boolean refresh);

        void onInitiateTransferStarted(List<EventTicket> transferTickets);

        void onCancelTransferStarted(final String transferId);

        void onInitiatePostingStarted(List<EventTicket> resaleTickets, String payoutPrice);

        void onCancelPostingStarted(final String postingId);

    }

    /**
     * Ignores broadcasts once the fragment is detached. Connectivity counts as true only when a
     * manager exists and its active network reports connected; no active network gives false. The
     * result is passed to the presenter's button-state update.
     */
    private BroadcastReceiver mConnectionChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (TmxTicketsPagerView.this.getContext() == null
                    || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) TmxTicketsPagerView.this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean mIsConnected = connectivityManager != null
                        && connectivityManager.getActiveNetworkInfo() != null
                        && connectivityManager.getActiveNetworkInfo().isConnected();
                mPresenter.updateActionButtonsState(mIsConnected);
            }
        }
    };
}
