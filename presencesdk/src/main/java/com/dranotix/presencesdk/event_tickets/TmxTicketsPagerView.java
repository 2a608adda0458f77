/*
 * Shows an event's tickets in a horizontal pager and hosts the controls under it: send, sell,
 * experience, more options and the health-check row. It is the view half of a presenter pair.
 * onCreate builds the model, an MFA validator and the presenter from the fragment arguments.
 * onViewCreated wires the views, starts the presenter and registers a connectivity receiver, and
 * onDestroyView undoes each of these. The presenter drives the screen through the contract
 * methods, while transfer, resale and resale-SDK callbacks arrive here and are passed to the host
 * activity through RequestTickets, mostly so it reloads the tickets. Ticket lists reach other
 * screens through serialized files whose names travel in bundles, and a weakly referencing handler
 * delays the one-time send tooltip.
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;
import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.ExperienceConfiguration;
import com.dranotix.presencesdk.PresenceModuleDelegate;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.VenueNextDelegate;
import com.dranotix.presencesdk.customui.dialog.AuroraBaseDialog;
import com.dranotix.presencesdk.customui.dialog.AuroraDialog;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.eventlist.ContextMenuListener;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;
import com.dranotix.presencesdk.mfa.MultiFactorAuthListener;
import com.dranotix.presencesdk.mfa.ValidatorApi;
import com.dranotix.presencesdk.mfa.ValidatorApiImpl;
import com.dranotix.presencesdk.mfa.ValidatorModel;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
import com.dranotix.presencesdk.mfa.VerifiedTokenStorageApi;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.TmxCancelResaleListener;
import com.dranotix.presencesdk.resale.TmxInitiateResaleListener;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.resale.TmxSeriesSaleDialog;
import com.dranotix.presencesdk.resale.resalesdk.ResaleSdkDelegate;
import com.dranotix.presencesdk.resale.resalesdk.ResaleSdkListener;
import com.dranotix.presencesdk.transfer.TmxCancelTransferListener;
import com.dranotix.presencesdk.transfer.TmxCancelTransferResponseBody;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferListener;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferPostBody;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDialogView;
import com.dranotix.presencesdk.transfer.TmxTransferError;
import com.dranotix.presencesdk.transfer.TransferRecipientType;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.ContextKt;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.DeviceIdUtils;
import com.dranotix.presencesdk.util.DialogUtils;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxWebUriHelper;
import com.dranotix.presencesdk.util.TypeFaceUtil;
import com.dranotix.presencesdk.venuenext.VenueNextRepository;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class TmxTicketsPagerView extends Fragment implements TmxTicketsPagerContract.View, TmxCancelTransferListener, TmxCancelResaleListener, TmxInitiateTransferListener, TmxInitiateResaleListener, View.OnClickListener, ResaleSdkListener {
    private static final String TAG = TmxTicketsPagerView.class.getSimpleName();
    public static final String PAGE_POSITION = "page_position";
    /**
     * Message code handled by PopupHandler; it is the only `what` value it acts on.
     */
    private static final int SHOW_SEND_POPUP = 0x01;
    /**
     * Delay in milliseconds between the send button becoming enabled and the tooltip being shown.
     */
    private static final int SHOW_POPUP_THRESHOLD = 300;
    public static final String KEY_TRANSFER_ENABLED = "transfer_enabled";
    public static final String KEY_RESALE_ENABLED = "resale_enabled";
    /**
     * Parsed in onCreate from the "JUMPTOEVENT_action_type" argument. When it is transfer or sell,
     * the first enabling of the matching button starts that flow, and the value is then reset to
     * view so the flow starts only once.
     */
    private PresenceSDK.ActionType mActionType;
    private ViewPager mVpTickets;
    private PageIndicatorView mPiTickets;
    private Button mBtnUpgradeTickets;
    private Button mBtnSitWithFriends;
    private Button mBtnNotGoing;

    /**
     * Stays null when the host environment is UK or the locale is es-MX, because initUI only
     * creates it otherwise. That is why each method that forwards to it checks for null first.
     */
    @Nullable
    private ModuleSendSellButtons sendSellBtnsModule;

    /**
     * Host activity cast in onAttach; it stays null when the activity does not implement
     * RequestTickets.
     */
    private RequestTickets mCallback;

    /**
     * The send-tickets tooltip built in displayPopup; onDestroyView dismisses it if it exists.
     */
    private PopupWindow mPopupWindow;

    /**
     * Created in onResaleDeleteStarted and dismissed by onResaleDeleteFailed or
     * onResaleDeleteSuccess.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set in initUI from the inverse of a stored preference and set to true by displayPopup. Once
     * true, setSendButtonState stops scheduling the tooltip.
     */
    private boolean mIsSendPopupShown = false;

    /**
     * Copied from the event info in onCreate; together with mPromoterBranding it decides whether
     * setButtonTheme uses the promoter colour.
     */
    private boolean mStreamingEvent = false;
    private TmxEventListResponseBody.PromoterBranding mPromoterBranding;

    /**
     * Handler that displays the send tickets popup after a delay
     * once the transfer button becomes enabled.
     */
    private Handler mHandler = new PopupHandler(new WeakReference<>(this));
    /**
     * Assigned only in onCreateOptionsMenu, so it can be null before the menu exists;
     * displayExperienceMenuItem checks for that.
     */
    private MenuItem mExperienceButton;
    private TextView mTvTransferResaleDisabledLabel;
    private TextView mHealthCheckMoreInfo;
    private View mHealthCheck;

    /**
     * Created empty in initUI; populateEventList fills it later.
     */
    private TmxTicketsPagerAdapter mAdapter;
    private TmxTicketsPagerContract.Presenter mPresenter;
    /**
     * Weak reference taken from PresenceSDK; the help menu item does nothing when it has been
     * cleared.
     */
    private WeakReference<ContextMenuListener> contextMenuListener;
    private MenuItem mHelpButton;
    /**
     * Replaced by a new dialog each time showExperienceButtonBar runs; hideExperienceButtonBar
     * dismisses the latest one.
     */
    private AlertDialog experienceAlertDialog;
    private AlertDialog refundAlertDialog;
    /**
     * These three views belong to the more-options dialog. They are null until
     * showMoreOptionsButtonBar first runs and are replaced each time it runs again.
     */
    private Button mRefundBarSellButton;
    private ProgressBar mBtnSellActionProgress;
    private LinearLayout mLlDynamicActions;

    //Network connection change broadcast receiver that refreshes the action buttons' state.
    private BroadcastReceiver mConnectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips broadcasts that arrive while the fragment has no context and ignores any
            // action other than a connectivity change. The presenter then re-evaluates the action
            // buttons against the current connection state.
            if (getContext() != null && intent.getAction() != null
                    && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mPresenter.updateActionButtonsState(TmxNetworkUtil.isDeviceConnected(getContext()));
            }
        }
    };

    /**
     * Enables the options menu before attaching the arguments; onCreate reads those arguments for
     * the event, series flag and action type.
     */
    public static TmxTicketsPagerView newInstance(Bundle args) {
        TmxTicketsPagerView fragment = new TmxTicketsPagerView();
        fragment.setHasOptionsMenu(true);
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement RequestTickets only produces a log entry here, and
            // mCallback remains null.
            mCallback = (RequestTickets) context;
        } catch (ClassCastException ex) {
            Log.e("Interface", "Failed to implement the interface RequestTickets in parent activity", ex);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Verified MFA tokens live in a private preferences file, wrapped by the storage API and
        // given to the validator together with the shared network queue.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);

        VerifiedTokenStorageApi multiFactorAuthLocalApiIml = new VerifiedLocalStorageApiIml(sharedPreferences);
        ValidatorApi validatorApi = new ValidatorApiImpl(getContext(), TmxNetworkRequestQueue.getInstance(getContext()), multiFactorAuthLocalApiIml);

        // The two MFA flags from ConfigManager let the validator model decide which kinds of event
        // need verification.
        boolean isMfaHostEnabled = ConfigManager.getInstance(getContext()).mMfaHostEnabled;
        boolean isMfaArchticsEnabled = ConfigManager.getInstance(getContext()).mMfaArchticsEnabled;

        ValidatorModel validatorModel = new ValidatorModel(isMfaHostEnabled, isMfaArchticsEnabled, validatorApi);

        ExperienceConfiguration experienceConfiguration = PresenceSDK.getPresenceSDK(getContext().getApplicationContext()).getExperienceConfiguration();

        // The event arrives as a parcelable and may be absent; the streaming flag and branding are
        // then left at their defaults.
        TmxEventListModel.EventInfo eventInfo = getArguments().getParcelable("selected_event");
        boolean isSeriesChild = getArguments().getBoolean("is_series_child", false);

        String actionTypeString = getArguments().getString("JUMPTOEVENT_action_type");

        // valueOf needs the string to name an ActionType constant exactly; a null or unknown value
        // throws here.
        mActionType = PresenceSDK.ActionType.valueOf(actionTypeString);
        if (eventInfo != null) {
            mStreamingEvent = eventInfo.mStreamingEvent;
            mPromoterBranding = eventInfo.mPromoterBranding;
        }

        setHasOptionsMenu(true);

        TmxTicketsPagerModel tmxTicketsPagerModel = new TmxTicketsPagerModel(getContext(), experienceConfiguration, eventInfo, isSeriesChild);
        // The presenter receives this fragment as its view, the model, the raw arguments and the
        // validator model; all later contract calls come from it.
        mPresenter = new TmxTicketsPagerPresenter(this, tmxTicketsPagerModel, getContext(), getArguments(), validatorModel);

        contextMenuListener = PresenceSDK.getPresenceSDK(getContext()).getContextMenuListener();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        VenueNextDelegate venueNextDelegate = PresenceSDK.getPresenceSDK(requireContext()).getVenueNextDelegate();
        PresenceModuleDelegate moduleDelegate = PresenceSDK.getPresenceSDK(requireContext()).getPresenceModuleDelegate();
        float otherViewsHeight = ContextKt.dpToPx(requireContext(), 224);

        // Either kind of module container adds a row below the pager, so the allowance grows from
        // 224 dp to 248 dp.
        if (isVenueNextEnabled(venueNextDelegate) || isCustomModulesEnabled(moduleDelegate)) {
            otherViewsHeight = ContextKt.dpToPx(requireContext(), 248);
        }
        if (ConfigManager.getInstance(requireContext()).getLocale().equalsIgnoreCase("es-MX")) {
            otherViewsHeight -= ContextKt.dpToPx(requireContext(), 24);
        }
        // Rows that will not be shown give their space back to the pager: 24 dp for es-MX, 24 dp
        // without a health check and 36 dp without the manage-tickets label.
        if (!mPresenter.hasHealthCheck()) {
            otherViewsHeight -= ContextKt.dpToPx(requireContext(), 24);
        }
        if (!mPresenter.isManageTicketsLabelEnabled()) {
            otherViewsHeight -= ContextKt.dpToPx(requireContext(), 36);
        }

        View view = inflater.inflate(R.layout.presence_sdk_tickets_screen, container, false);

        ViewPager ticketViewPager = view.findViewById(R.id.presence_sdk_vp_event_tickets);
        ViewGroup.LayoutParams layoutParams = ticketViewPager.getLayoutParams();
        // The display height is in pixels and the allowance is a float in pixels, so the
        // difference is rounded to an int before it becomes the layout height.
        layoutParams.height = Math.round(getResources().getDisplayMetrics().heightPixels
                - otherViewsHeight);
        ticketViewPager.setLayoutParams(layoutParams);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHandler == null) {
            mHandler = new PopupHandler(new WeakReference<>(this));
        }
        initUI();
        mPresenter.start();
        getContext().registerReceiver(mConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.presence_sdk_menu_experience, menu);
        mExperienceButton = menu.findItem(R.id.presence_sdk_experience_action);
        setHelpVisibility(menu);
    }

    /**
     * The help item is visible only when all three hold: the host is the TM app, the device
     * language is not French, and the SDK allows help. In every other case it is hidden.
     */
    private void setHelpVisibility(@NonNull final Menu menu) {
        mHelpButton = menu.findItem(R.id.action_help);
        if (CommonUtils.checkIfTmApp(getContext()) && !DeviceIdUtils.isFrench() &&
                PresenceSDK.getPresenceSDK(getContext()).getCanShowHelp()) {
            mHelpButton.setVisible(true);
            return;
        }
        mHelpButton.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.presence_sdk_experience_action) {
            showExperienceButtonBar();
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            // The listener is held weakly, so it may have been collected; in that case no help
            // screen opens and no analytic is sent.
            ContextMenuListener menuListener = contextMenuListener != null ? contextMenuListener.get() : null;
            if (menuListener != null) {
                String eventId = mPresenter.getEventInfo().mEventId;
                menuListener.openHelp(getContext(), eventId);
                PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
                presenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.MYTICKETSHELP");
            }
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
     * Binds the pager, indicator, label and module containers, then adds optional modules
     * depending on host environment, locale and configured delegates.
     */
    private void initUI() {
        View view = getView();
        if (view == null) {
            return;
        }

        mHealthCheck = view.findViewById(R.id.presence_sdk_health_check_row);
        mHealthCheckMoreInfo = view.findViewById(R.id.health_check_more_info);
        mHealthCheckMoreInfo.setOnClickListener(this);
        // The adapter starts with an empty ticket list; tickets come later through
        // populateEventList and swapAdapterData.
        mAdapter = new TmxTicketsPagerAdapter(getChildFragmentManager(), new ArrayList<TmxEventTicketsResponseBody.EventTicket>(), mPresenter.getEventInfo(), true);
        List<View> allViews = new ArrayList<>();
        mVpTickets = view.findViewById(R.id.presence_sdk_vp_event_tickets);
        // Disabling clip-to-padding lets pages draw into the pager's padding, and the 8 dp margin
        // separates neighbouring pages.
        mVpTickets.setClipToPadding(false);
        mVpTickets.setPageMargin((int) DeviceDimensionHelper.convertDpToPixel(8, getContext()));
        mVpTickets.setAdapter(mAdapter);
        mPiTickets = view.findViewById(R.id.presence_sdk_cpi_tickets);
        mPiTickets.setViewPager(mVpTickets);

        //Keep the page indicator's accessibility description in sync with the selected page.
        mVpTickets.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mVpTickets.getAdapter() == null) {
                    return;
                }
                int count = mVpTickets.getAdapter().getCount();
                // Example: selecting the first of three pages sets the description to "page 1 of
                // 3".
                mPiTickets.setContentDescription("page " + (position + 1) + " of " + count);

                //on page change publish new page
                mPresenter.onPageChanged(position);
            }
        });

        mTvTransferResaleDisabledLabel = view.findViewById(R.id.presence_sdk_transfer_resale_disabled);
        mTvTransferResaleDisabledLabel.setOnClickListener(this);
        // The stored flag defaults to true, meaning the tooltip still needs showing, so on a first
        // run mIsSendPopupShown starts as false.
        mIsSendPopupShown = !CommonUtils.getPreferenceValue(getActivity(), "psdk_shared_transfer_popup_need_to_show", true);

        setButtonTheme(mPromoterBranding, mStreamingEvent);
        allViews.add(mBtnNotGoing);
        allViews.add(mBtnSitWithFriends);
        allViews.add(mBtnUpgradeTickets);
        allViews.add(mTvTransferResaleDisabledLabel);
        TypeFaceUtil.setTypeFace(allViews);

        // UK hosts get none of the modules below: no send/sell module, no VenueNext module and no
        // external modules. sendSellBtnsModule stays null for them.
        if (ConfigManager.getInstance(getContext()).getHostEnvironment() == PresenceSDK.HostEnvironment.UK) {
            return;
        }

        LinearLayout internalModuleContainer = view.findViewById(R.id.presence_sdk_tickets_internal_module_container);

        // The send/sell module is also left out for es-MX. The module gets the presenter so its
        // buttons can report taps to it.
        if (ConfigManager.getInstance(requireContext()).getHostEnvironment() != PresenceSDK.HostEnvironment.UK &&
            !ConfigManager.getInstance(requireContext()).getLocale().equalsIgnoreCase("es-MX")) {
            sendSellBtnsModule = new ModuleSendSellButtons(requireContext());
            sendSellBtnsModule.setViews(mPresenter);
            internalModuleContainer.addView(sendSellBtnsModule);
        }

        VenueNextDelegate venueNextDelegate = PresenceSDK.getPresenceSDK(requireContext()).getVenueNextDelegate();
        if (isVenueNextEnabled(venueNextDelegate)) {
            setVenueNextViews(internalModuleContainer);
        }

        LinearLayout externalModuleContainer = view.findViewById(R.id.presence_sdk_tickets_external_module_container);

        // Identifies the event and venue to the host's module delegate, which supplies external
        // module views.
        PresenceModuleDelegate.PresenceOrder presenceOrder = new PresenceModuleDelegate.PresenceOrder(
                mPresenter.getEventId(),
                mPresenter.getVenueId());

        PresenceModuleDelegate moduleDelegate = PresenceSDK.getPresenceSDK(requireContext()).getPresenceModuleDelegate();
        if (isCustomModulesEnabled(moduleDelegate)) {
            externalModuleContainer.setVisibility(View.VISIBLE);

            // The view lifecycle owner ties the observer to this view, so updates stop when the
            // view is destroyed. Each emission clears the container and adds the new module list
            // in order.
            moduleDelegate.getCustomModulesLiveData(
                    presenceOrder
            ).observe(getViewLifecycleOwner(), moduleBases -> {
                externalModuleContainer.removeAllViews();
                for (ModuleBase module : moduleBases) {
                    externalModuleContainer.addView(module);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.health_check_more_info) {
            mPresenter.onHealthCheckMoreInfoTapped();
        } else if (id == R.id.presence_sdk_btn_more_options) {
            mPresenter.onMoreOptionsTapped();
        } else if (id == R.id.presence_sdk_refund_action_cancel) {
            hideMoreOptionsButtonBar();
        } else if (id == R.id.presence_sdk_transfer_resale_disabled) {
            mPresenter.onTransferResaleDisabledLabelClicked();
        } else if (v.getTag() instanceof TmxEventTicketsResponseBody.TicketAction) {
            mPresenter.onDynamicActionTapped((TmxEventTicketsResponseBody.TicketAction) v.getTag());
        }
    }

    /**
     * Adds an empty module at once so its place in the container is fixed, then fills it when the
     * venue lookup answers. The fill is skipped when the response has no action builder.
     */
    private void setVenueNextViews(LinearLayout moduleContainer) {
        VenueNextDelegate venueNextDelegate = PresenceSDK.getPresenceSDK(requireContext()).getVenueNextDelegate();

        ModuleBase venueConcessionModule = new ModuleBase(requireContext());
        moduleContainer.addView(venueConcessionModule);

        new VenueNextRepository(venueNextDelegate).fetch(mPresenter.getVenueId(), response -> {
            if (response.getInfoActionBuilder() == null) return;
            // getString needs the fragment attached, so a response arriving after detach is
            // dropped here.
            if (!isAdded()) return;

            venueConcessionModule.setHeader(R.layout.presence_sdk_venue_concession_image);
            venueConcessionModule.setLeftButtonText(getString(R.string.presence_sdk_order));
            // The listeners are Kotlin function types and must return Unit. Each tap builds a
            // fresh action from the response's builder with either the order or the wallet action.
            venueConcessionModule.setLeftClickListener(view -> {
                venueNextDelegate.handleVenueNextAction(response.getInfoActionBuilder()
                        .addVenueNextAction(VenueNextDelegate.VenueNextAction.ORDER).build());
                return Unit.INSTANCE;
            });
            venueConcessionModule.setMiddleButtonText(getString(R.string.presence_sdk_wallet));
            venueConcessionModule.setMiddleClickListener(view -> {
                venueNextDelegate.handleVenueNextAction(response.getInfoActionBuilder()
                        .addVenueNextAction(VenueNextDelegate.VenueNextAction.WALLET).build());
                return Unit.INSTANCE;
            });
        });
    }

    private boolean isVenueNextEnabled(VenueNextDelegate venueNextDelegate) {
        // VenueNext counts as enabled only when the host supplied a delegate and the configuration
        // does not disable it.
        return venueNextDelegate != null && !ConfigManager.getInstance(getContext()).getVenueNextDisabled();
    }

    private boolean isCustomModulesEnabled(PresenceModuleDelegate moduleDelegate) {
        // External modules need both a host delegate and the configuration switch.
        return moduleDelegate != null && ConfigManager.getInstance(requireContext()).getExternalModulesEnabled();
    }

    /**
     * The promoter colour is used only for streaming events that have one. A string that
     * Color.parseColor cannot parse leaves the branding colour.
     */
    private void setButtonTheme(TmxEventListResponseBody.PromoterBranding promoterBranding, Boolean streamingEvent, Button... buttons) {
        // Starts from the SDK branding colour and, for a streaming event with promoter branding,
        // lets the branding object supply the colour with the SDK colour as fallback.
        int buttonColor = PresenceSdkBrandingColor.getBrandingColor(requireContext());
        int textColor = PresenceSdkThemeUtil.getTheme(requireContext()).getColor();

        if (streamingEvent && promoterBranding != null) {
            buttonColor = promoterBranding.getColor(buttonColor);
        }

        // Disabled buttons use the same colour at 50 percent alpha.
        int alphaColor = CommonUtils.getColorWithAlpha(buttonColor, 0.5f);

        // A ColorStateList uses the first state set that matches, so the enabled entry comes first
        // and the negated entry covers every disabled button.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
        };

        int[] colors = new int[] {
                buttonColor,
                alphaColor
        };

        //set button background color
        ColorStateList myList = new ColorStateList(states, colors);
        for (Button button : buttons) {
            button.setBackgroundTintList(myList);
            button.setTextColor(textColor);
        }
    }

    @Override
    public void onTransferCancelStarted(String transferId) {
        Log.d("Ticket","onTransferCancelStarted");
        mCallback.onCancelTransferStarted(transferId);
    }

    @Override
    public void onTransferCancelError(int statusCode, String error) {
        Log.d("Ticket","onTransferCancelError");
        Log.d("Cancel Error", "status code: " + statusCode + " error: " + error);
        mCallback.onTicketsChanged(mVpTickets.getCurrentItem(), true);
    }

    @Override
    public void onTransferCancelResponse(TmxCancelTransferResponseBody tmxCancelTransferResponseBody, String transferId) {
        Log.d("Ticket","onTransferCancelResponse");
        mCallback.onCancelTransferStarted(transferId);
    }

    @Override
    public void onTransferDismissed() {
        mPresenter.onTransferDismissed();
    }

    @Override
    public void onTransferInitiateStarted(TmxInitiateTransferPostBody postBody) {
    }

    @Override
    public void onTransferInitiateResponse(ArrayList<TmxEventTicketsResponseBody.EventTicket> transferTickets, TmxInitiateTransferResponseBody tmxInitiateTransferResponseBody) {
        if (tmxInitiateTransferResponseBody != null) {
            // If the transfer is for SMS, open a message dialog.
            if (tmxInitiateTransferResponseBody.transferType == TransferRecipientType.RECIPIENT_TYPE_SMS
                    && tmxInitiateTransferResponseBody.recipient != null
                    && tmxInitiateTransferResponseBody.recipient.phone != null) {

                // When a default SMS app exists, the intent is pinned to it; otherwise Android
                // chooses among the apps that handle smsto.
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getContext());

                // Create Intent
                Intent intent = new Intent(Intent.ACTION_SENDTO  , Uri.parse("smsto:" + tmxInitiateTransferResponseBody.recipient.phone  ));

                // Set package
                if (defaultSmsPackageName != null) {
                    intent.setPackage(defaultSmsPackageName);
                }

                // If there is no note, add an empty string to not display "null".
                if (tmxInitiateTransferResponseBody.note == null) {
                    tmxInitiateTransferResponseBody.note = "";
                }

                // The text is the event name, the transfer URL and the note, separated by single
                // spaces; an empty note leaves a trailing space. It goes in both "sms_body" and
                // EXTRA_TEXT so apps reading either key get it.
                String message = mPresenter.getEventName() + " " + tmxInitiateTransferResponseBody.getTransferUrl() + " " + tmxInitiateTransferResponseBody.note;
                intent.putExtra("sms_body", message);
                intent.putExtra(Intent.EXTRA_TEXT, message);

                //Launch the SMS activity
                if (getActivity() == null) {
                    // This early return also skips the ticket reload and the analytics further
                    // down.
                    Log.e(TAG, "Launching SMS app, but activity is null");
                    return;
                }

                // Checking for a handler first avoids starting an intent that no installed app can
                // take.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Log.e(TAG, "Failed to launch SMS application: no Intent handler.");
                }


            }

            mCallback.onTicketsChanged(mVpTickets.getCurrentItem(), true);

            // Send analytics on Transfer Initiated
            sendTransferInitiateAnalyticEvent(transferTickets, getActivity());

        }
    }

    @Override
    public void onTransferInitiateError(TmxTransferError tmxTransferError) {
        Log.d(TAG, "onTransferInitiateError() called with: transferError = [" + tmxTransferError + "]");
        // Only an invalid device verification token leads back into MFA; every other transfer
        // error is only logged.
        if (tmxTransferError == TmxTransferError.INVALID_DVT) {
            mPresenter.onMfaForTransferError(MultiFactorAuthError.DVT_VALIDATION_FAILED);
        }
    }

    @Override
    public void onTransferInitiateCompleted(List<TmxEventTicketsResponseBody.EventTicket> transferTickets) {
        // A null ticket list is ignored; otherwise the host is told a transfer started for these
        // tickets.
        if (transferTickets != null) {
            mCallback.onInitiateTransferStarted(transferTickets);
        }
    }

    @Override
    public void onResaleInitiateResponse(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets, String payoutPrice) {
        mCallback.onInitiatePostingStarted(resaleTickets, payoutPrice);
    }

    @Override
    public void onResaleInitiateError(int statusCode) {
        // Only HTTP 403 triggers the MFA retry; other status codes are ignored.
        if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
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
        // The dialog has no title or message and cannot be cancelled. Its window is made
        // transparent and its content replaced with a progress bar layout, so only the spinner
        // shows.
        mProgressDialog = ProgressDialog.show(getContext(), null, null, false, false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        Window progressWindow = mProgressDialog.getWindow();
        if (progressWindow != null) {
            progressWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setContentView(R.layout.presence_sdk_progress_bar);
        }
    }

    @Override
    public void onResaleDeleteSuccess(String postingId) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The dialog is dismissed first, then the host is told which posting is being cancelled,
        // if a host is set.
        if (mCallback != null) {
            mCallback.onCancelPostingStarted(postingId);
        }
    }

    /**
     * The resale SDK finished a posting or an edit: the tickets are reloaded to show it.
     */
    @Override
    public void done() {
        if (mCallback != null) {
            mCallback.onTicketsChanged(mVpTickets.getCurrentItem(), true);
        }
    }

    /**
     * Implemented by the host activity and obtained in onAttach. onTicketsChanged takes the page
     * to restore and whether to show a success message after the reload.
     */
    public interface RequestTickets {
        void onTicketsChanged(int ticketPosition, boolean displaySuccessMessage);

        void onInitiateTransferStarted(List<TmxEventTicketsResponseBody.EventTicket> eventTickets);

        void onCancelTransferStarted(String transferId);

        void onInitiatePostingStarted(List<TmxEventTicketsResponseBody.EventTicket> eventTickets, String payoutPrice);

        void onCancelPostingStarted(String postingId);
    }

    /**
     * If transferring/selling is not enabled for any tickets, show the appropriate message
     * on the associated PresenceSDK_Tickets_Page.
     */
    @Override
    public void showCannotTransferResaleLabel(boolean includeF2FTicket, boolean transferEnabled, boolean resaleEnabled) {
        // The label appears only when the tickets include a fan-to-fan ticket. The text depends on
        // what is blocked: both, transfer only or resale only. When both are allowed, or no such
        // ticket exists, the label is hidden.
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

    /**
     * Sets progressbar icon to the send tickets button.
     *
     * @param isLoading the loading state.
     */
    @Override
    public void setTransferButtonProgress(boolean isLoading) {
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.setTransferButtonProgress(isLoading);
        }
    }

    /**
     * Sets progressbar icon to the sell tickets button.
     *
     * @param isLoading the loading state.
     */
    @Override
    public void setResaleButtonProgress(boolean isLoading) {
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.setResaleButtonProgress(isLoading);
        }
    }

    /**
     * Sets progressbar icon to the sell tickets button in refund bar
     *
     * @param isLoading the loading state.
     */
    @Override
    public void setResaleActionButtonProgress(boolean isLoading) {
        // The refund-bar views exist only after showMoreOptionsButtonBar, so calls before that do
        // nothing.
        if (mRefundBarSellButton == null || mBtnSellActionProgress == null) {
            return;
        }

        if (isLoading) {
            // While loading, the button text is cleared so only the progress bar shows on it;
            // afterwards the label is restored.
            mRefundBarSellButton.setText("");
        } else {
            mRefundBarSellButton.setText(R.string.presence_sdk_refund_action_sell_tickets);
        }

        mBtnSellActionProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Set Enabled values for Experience button bar action buttons.
     *
     * @param canUpgrade    true if upgrade enabled
     * @param canSitWithFriends  true if sit with friends enabled
     * @param canNotGoing     true if not going enabled
     */
    @Override
    public void updateExperienceActionSheet(final boolean canUpgrade, final boolean canSitWithFriends, final boolean canNotGoing) {
        // The update is posted through mHandler, so it runs on that handler's thread after any
        // messages already queued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing changes while any of the three experience buttons is unset.
                if (mBtnUpgradeTickets == null || mBtnSitWithFriends == null || mBtnNotGoing == null) {
                    return;
                }
                mBtnUpgradeTickets.setEnabled(canUpgrade);
                mBtnSitWithFriends.setEnabled(canSitWithFriends);
                mBtnNotGoing.setEnabled(canNotGoing);
            }
        });
    }

    /**
     * Set display value for Experience menu item
     *
     * @param isVisible true if Experience menu should be visible
     */
    @Override
    public void displayExperienceMenuItem(final boolean isVisible) {
        // Posted like the action sheet update; the menu item may not exist yet, in which case the
        // call has no effect.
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
    public void swapAdapterData(List<TmxEventTicketsResponseBody.EventTicket> tickets,
                                List<TmxEventTicketsResponseBody.EventTicket> saleableTickets,
                                List<TmxEventTicketsResponseBody.EventTicket> transferableTickets,
                                @Nullable TmxEventTicketsResponseBody.EventTicket ticketToSelect) {
        // The presenter keeps the saleable and transferable subsets. It rebuilds the adapter with
        // the current page and an optional ticket to select, so the visible page can be kept or
        // moved to that ticket.
        mPresenter.setSaleableTickets(saleableTickets);
        mPresenter.setTransferableTickets(transferableTickets);
        int currentSelectedPosition = mVpTickets.getCurrentItem();
        mPresenter.updateAdapter(tickets, currentSelectedPosition, ticketToSelect);
    }

    /**
     * Update the status of the adapter loading flag
     */
    @Override
    public void setTicketsLoading(boolean isLoading) {
        // The loading flag is kept in the presenter and the adapter so both agree on whether a
        // loading page is shown.
        mPresenter.setTicketsLoading(isLoading);
        mAdapter.setTicketsLoading(isLoading, getContext());
    }

    /**
     * Navigates to the selected view pager tab next to the ticket tab.
     *
     * @param index the index of the next screen
     */
    @Override
    public void navigateTo(int index) {
        // Jumps without the smooth-scroll animation.
        mVpTickets.setCurrentItem(index, false);
    }

    /**
     * Sets the view pager tab to the selected position
     *
     * @param position view pager tab's selected position
     */
    @Override
    public void setCurrentPageItem(int position) {
        // -1 means no position to select and leaves the pager as it is. Otherwise the pager and
        // indicator move together, without animation.
        if (position != -1) {
            mVpTickets.setCurrentItem(position, false);
            mPiTickets.setSelection(position);
        }
    }

    /**
     * Populates the ticket fragment with event tickets.
     *
     * @param tickets tickets to display
     */
    @Override
    public void populateEventList(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        mAdapter.swapData(tickets);
        // With a single ticket the indicator is INVISIBLE rather than GONE, so it still takes its
        // space and the layout does not shift.
        mPiTickets.setCount(tickets.size());
        mPiTickets.setVisibility(mAdapter.getCount() == 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Enables/Disables the Send Tickets button if needed.
     *
     * @param enabled, true if tickets are transferable, false otherwise.
     */
    @Override
    public void setSendButtonState(boolean enabled) {
        // The module button is updated first. Enabling then starts a pending transfer deep link
        // once, before the tooltip logic runs.
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.setSendTicketsState(enabled);
        }
        if (enabled) {
            if (mActionType == PresenceSDK.ActionType.transfer) {
                mPresenter.startTransfer();
                mActionType = PresenceSDK.ActionType.view;
            }
        }
        // Without a pager adapter there is no ticket count, so no tooltip is scheduled or
        // cancelled.
        if (mVpTickets == null || mVpTickets.getAdapter() == null) {
            return;
        }

        boolean addToPhoneBannerDisplayed = false;
        if (getActivity() != null && getActivity() instanceof TmxEventTicketsView) {
            addToPhoneBannerDisplayed = ((TmxEventTicketsView) getActivity()).isAddToPhoneBannerDisplayed();
        }

        // The tooltip is scheduled only when sending is enabled, there is more than one ticket, it
        // has not been shown before, and the host is not showing its add-to-phone banner. Removing
        // earlier messages first keeps at most one pending, so three quick enable calls still give
        // one tooltip 300 ms after the last. In every other case a pending tooltip is cancelled.
        if (enabled && mVpTickets.getAdapter().getCount() > 1 && !mIsSendPopupShown && !addToPhoneBannerDisplayed) {
            mHandler.removeMessages(SHOW_SEND_POPUP);
            Message msg = Message.obtain(mHandler, SHOW_SEND_POPUP);
            mHandler.sendMessageDelayed(msg, SHOW_POPUP_THRESHOLD);
        } else {
            mHandler.removeMessages(SHOW_SEND_POPUP);
        }
    }

    @Override
    public void setSellButtonState(boolean enabled) {
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.setSellButtonState(enabled);
        }

        // Enabling the sell button starts a pending sell deep link once and resets the action type
        // to view.
        if (enabled) {
            if (mActionType == PresenceSDK.ActionType.sell) {
                mPresenter.startResale();
                mActionType = PresenceSDK.ActionType.view;
            }
        }

    }

    @Override
    public void displaySellActionButton(boolean display) {
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.displaySellActionButton(display);
        }
    }

    @Override
    public void displayExperienceActionButton(boolean display) {
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.displayExperienceActionButton(display);
        }
    }

    @Override
    public void setExperienceButtonState(boolean enabled) {
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.setExperienceButtonState(enabled);
        }
    }

    @Override
    public void displayMoreOptionsButton(boolean display) {
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.displayMoreOptionsButton(display);
        }
    }

    @Override
    public void setMoreOptionsButtonState(boolean enabled) {
        if (sendSellBtnsModule != null) {
            sendSellBtnsModule.setMoreOptionsButtonState(enabled);
        }
    }

    @Override
    public void showTicketActions(List<TmxEventTicketsResponseBody.TicketAction> actions) {
        if (mLlDynamicActions == null) {
            return;
        }
        // remove all buttons
        mLlDynamicActions.removeAllViews();

        for (TmxEventTicketsResponseBody.TicketAction action : actions) {
            // Inflating with no parent drops the layout root's layout params, so the container
            // applies its default ones.
            Button button = (Button) getLayoutInflater().inflate(R.layout.presence_sdk_view_colored_button, null);
            button.setText(action.buttonLabel);
            button.setTag(action);
            button.setOnClickListener(this);
            mLlDynamicActions.addView(button);
        }
    }

    @Override
    public void hideTicketActions() {
        if (mLlDynamicActions == null) {
            return;
        }

        mLlDynamicActions.removeAllViews();
    }

    @Override
    public void showExperienceButtonBar() {

        View view = getLayoutInflater().inflate(R.layout.presence_sdk_action_buttons_experience_events, null);

        experienceAlertDialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setView(view).create();
        experienceAlertDialog.show();

        view.findViewById(R.id.presence_sdk_experience_action_upgrade_tickets).setOnClickListener(view1 -> mPresenter.doUpgradeTickets());
        view.findViewById(R.id.presence_sdk_experience_action_sitwithfriends_tickets).setOnClickListener(view1 -> mPresenter.doSitWithFriendsTickets());
        view.findViewById(R.id.presence_sdk_experience_action_notgoing_tickets).setOnClickListener(view1 -> mPresenter.doNotGoingTickets());
        view.findViewById(R.id.presence_sdk_experience_action_cancel).setOnClickListener(view1 -> hideExperienceButtonBar());

    }

    @Override
    public void hideExperienceButtonBar() {

        experienceAlertDialog.dismiss();
    }

    @Override
    public void showMoreOptionsButtonBar() {
        View view = getLayoutInflater().inflate(R.layout.presence_sdk_action_buttons_refund_actions, null);

        refundAlertDialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setView(view).create();
        refundAlertDialog.show();

        mRefundBarSellButton = view.findViewById(R.id.presence_sdk_btn_sell_action);
        mRefundBarSellButton.setOnClickListener(view1 -> mPresenter.startResale());
        // Sell starts enabled only when the presenter holds saleable tickets.
        mRefundBarSellButton.setEnabled(mPresenter.hasSaleableTickets());

        mBtnSellActionProgress = view.findViewById(R.id.presence_sdk_btn_sell_action_progress);
        view.findViewById(R.id.presence_sdk_refund_action_cancel).setOnClickListener(view1 -> hideMoreOptionsButtonBar());

        mLlDynamicActions = view.findViewById(R.id.presence_sdk_ll_dynamic_actions);
    }

    @Override
    public void hideMoreOptionsButtonBar() {
        if (refundAlertDialog != null) {
            refundAlertDialog.dismiss();
        }
    }

    @Override
    public void showHealthCheckDialog(@NotNull TmxEventListResponseBody.HealthCheck healthCheck) {
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());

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
    public void displayHealthCheckRow(boolean display, @Nullable TmxEventListResponseBody.HealthCheck healthCheck) {
        if (!display) {
            mHealthCheck.setVisibility(View.GONE);
        } else {
            mHealthCheck.setVisibility(View.VISIBLE);

            if (healthCheck != null) {
                if (!TextUtils.isEmpty(healthCheck.mSummary)) {
                    TextView tv = mHealthCheck.findViewById(R.id.health_check_required);
                    tv.setText(healthCheck.mSummary);
                }
                if (!TextUtils.isEmpty(healthCheck.mSmallIcon)) {
                    ImageView iv = mHealthCheck.findViewById(R.id.red_cross);
                    Picasso.get()
                            .load(healthCheck.mSmallIcon)
                            .error(R.drawable.health_check_small)
                            .into(iv);
                }
            }
        }
    }

    /**
     * When a barcode is tapped on Ticket tab, Store event tickets to a serialized file for delivering them
     * to Access view to prevent too large transaction which may happen when using extra intent of
     * the activity. bundle key on event_tickets provides the name of file which has event tickets in the list.
     * <p>
     * Start TmxTicketAccessPagerView Activity from calling Activity, sending a bundle for a selected position
     * on the ticket list page and  event_tickets key to identify file which has the serialized ticket
     * list to be used within Access View.
     *
     * @param position the current page index of the filtered tickets list
     */
    @Override
    public void barcodeSelected(int position, boolean superbowlOnly) {
        List<TmxEventTicketsResponseBody.EventTicket> renderTickets = mPresenter.getAllTickets();

        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataFile = new TmxListDataStorage<>(getContext(), TmxEventTicketsResponseBody.EventTicket.class);

        // A failed write aborts before the access screen is opened, so the user sees no barcode
        // view.
        if (!dataFile.storeLatestDataToLocalFile(renderTickets, "presence_sdk_tickets_for_barcode_view.ser")) {
            Log.e(TAG, "Failure to write ticket list to serialized file to deliver them to barcode view");
            return;
        }
        // Open selected ticket for barcode view
        Intent tmxEventTicketsIntent = new Intent(getContext(), TmxTicketAccessPagerView.class);
        tmxEventTicketsIntent.putExtra("ticket_position", position);
        tmxEventTicketsIntent.putExtra("filter_for_superbowl_only", superbowlOnly);
        tmxEventTicketsIntent.putExtra("event_tickets", "presence_sdk_tickets_for_barcode_view.ser");
        // The activity starts the access screen, so the result with BARCODE_VIEW_REQUEST goes back
        // to the activity.
        getActivity().startActivityForResult(tmxEventTicketsIntent, TmxEventTicketsView.BARCODE_VIEW_REQUEST);
    }

    @Override
    public void displayPopup() {
        if (sendSellBtnsModule == null) {
            return;
        }
        mIsSendPopupShown = true;
        CommonUtils.savePreference(getActivity(), "psdk_shared_transfer_popup_need_to_show", false);

        // Create custom view
        View view = View.inflate(getContext(), R.layout.presence_sdk_popup_window, null);

        // The last argument makes the popup focusable, so it takes input while open; with outside
        // touches off, the close button dismisses it.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setAnimationStyle(R.style.PresenceSdkToolTipAnimation);

        // Handle and Close and Button,
        AppCompatImageButton btnClose = view.findViewById(R.id.presence_sdk_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });

        // Position the popup relative to the Send button's on-screen location
        int[] screenPos = new int[2];
        sendSellBtnsModule.getSendBtnLocationOnScreen(screenPos);

        Button btnSendTickets = sendSellBtnsModule.getSendTicketsButton();
        Rect anchorRect = new Rect(screenPos[0], screenPos[1], screenPos[0] + btnSendTickets.getWidth(),
                screenPos[1] + btnSendTickets.getHeight());

        // shift the popup slightly to the right of the button's left padding
        int positionX = (int) btnSendTickets.getX() + btnSendTickets.getPaddingLeft() + (int) DeviceDimensionHelper.convertDpToPixel(6, getContext());

        //show popup to the top of Send Ticket button
        int positionY = anchorRect.top - (anchorRect.height() + (btnSendTickets.getPaddingBottom() + btnSendTickets.getPaddingTop() + (int) DeviceDimensionHelper.convertDpToPixel(4, getContext())));

        mPopupWindow.setContentView(view);
        mPopupWindow.showAtLocation(btnSendTickets, Gravity.NO_GRAVITY, positionX, positionY);

        //Announce Accessibility for popup title and description
        TextView popupTitle = view.findViewById(R.id.presence_sdk_tv_popup_title);
        popupTitle.announceForAccessibility(popupTitle.getText());
        TextView popupDescription = view.findViewById(R.id.presence_sdk_tv_popup_description);
        popupDescription.announceForAccessibility(popupDescription.getText());
    }

    @Override
    public void sendTickets() {
        // Does nothing when the presenter has no transferable tickets. Otherwise the tickets go to
        // a file and the transfer dialog receives only the file name, in its "event_tickets"
        // argument.
        if (mPresenter.getTransferableTickets() != null &&
                mPresenter.getTransferableTickets().size() > 0) {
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

        // Without an activity no verification starts. An empty token counts as a generic MFA
        // failure, so the presenter only continues the transfer on a non-empty token.
        PresenceSDK.getPresenceSDK(getContext()).startMfaValidation((AppCompatActivity) getActivity(), null, false, new MultiFactorAuthListener() {
            @Override
            public void onSuccess(String deviceVerificationToken) {
                if (TextUtils.isEmpty(deviceVerificationToken)) {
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

        // Unlike the transfer case, the token goes to the presenter unchecked, even if empty.
        PresenceSDK
                .getPresenceSDK(getContext())
                .startMfaValidation(
                        (AppCompatActivity) getActivity(), null, false,
                        new MultiFactorAuthListener() {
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
    public void showError(final String exceptionMessage) {
        // Errors from the experience lookup are only logged; nothing is shown to the user.
        Log.e(TAG, "Experience event info ERROR comes: " + exceptionMessage);
    }

    /**
     * Launches F2F Information dialog or Ticket action API call.
     */
    @Override
    public void displayF2FResaleDialog() {
        DialogUtils.showFanToFanResaleInformationDialog(getContext(), new AuroraBaseDialog.ResultListener() {
            @Override
            public void onResult(Dialog dialog, int buttonIdx) {
                // Button 0 chooses a help page by locale and gives it to the presenter. The forced
                // SDK locale en-AU is checked first, then a default locale equal to Canadian
                // French, and any other locale gets the general page. Any other button dismisses
                // the dialog and tells the presenter.
                if (buttonIdx == 0) {
                    String url;
                    //The Australian and Canadian French locales get their own help pages.
                    if ("en-AU".equalsIgnoreCase(LocaleHelper.getForcedLocale(getContext()))) {
                        url = "https://help-au.example/s/article/Fan-to-Fan-Ticket-Exchange";
                    } else if (Locale.getDefault().toString().equalsIgnoreCase(Locale.CANADA_FRENCH.toString())) {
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

    /**
     * Opens the given fan-to-fan information page.
     *
     * @param url the page to open
     */
    @Override
    public void displayF2FInformationActivity(String url) {
        // The page is opened with ACTION_VIEW from the fragment's context, without checking that
        // an app can handle it.
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void sendTransferInitiateAnalyticEvent(List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets, Context context) {
        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.TRANSFERINITIATED");
        Bundle bundle = new Bundle();
        // The first ticket's event id, name, description and price stand for the whole selection,
        // and the count covers all tickets. A null or empty list sends only a count of 0.
        int ticketCount = mSelectedTickets != null ? mSelectedTickets.size() : 0;
        if (mSelectedTickets != null && !mSelectedTickets.isEmpty()) {
            bundle.putString("event_id", mSelectedTickets.get(0).mEventId);
            bundle.putString("event_name", mSelectedTickets.get(0).mEventName);
            bundle.putString("event_date", mSelectedTickets.get(0).mEventDescription);
            bundle.putFloat("initiate_transfer_ticket_facevalue", mSelectedTickets.get(0).getTicketPrice());
            bundle.putSerializable("initiate_transfer_ticket_serializable", mSelectedTickets.get(0));
        }
        bundle.putInt("initiate_transfer_ticket_count", ticketCount);

        intent.putExtras(bundle);
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
        presenceEventAnalytics.sendAnalyticEvent(intent);
        // The proxy tracking call runs only when a context with an application context was passed
        // in.
        if (context != null && context.getApplicationContext() != null) {
            TmxProxyAnalyticsApi.getInstance(getContext()).trackTransferInit(ticketCount);
        }
    }

    @Override
    public void displayTransferResaleDisabledPopup(boolean canTransfer, boolean canResale) {
        // Starts with empty strings so that a call with both transfer and resale allowed gets no
        // title. That case is only logged and no dialog appears.
        String title = "";
        String message = "";

        if (getContext() == null) {
            return;
        }

        final AuroraDialog dlg = new AuroraDialog(getContext());
        if (!canTransfer && !canResale) {
            title = getString(R.string.presence_sdk_tickets_cannot_transfer_resale_title);
            message = getString(R.string.presence_sdk_tickets_cannot_transfer_resale_message);
        } else if (!canTransfer) {
            title = getString(R.string.presence_sdk_tickets_cannot_transfer_title);
            message = getString(R.string.presence_sdk_tickets_cannot_transfer_message);
            // The disclaimer is added only in the transfer-blocked-only case.
            dlg.setShowDisclaimer(true);
        } else if (!canResale) {
            title = getString(R.string.presence_sdk_tickets_cannot_resale_title);
            message = getString(R.string.presence_sdk_tickets_cannot_resale_message);
        }

        if (title.isEmpty() || message.isEmpty()) {
            Log.e(TAG, "Title or description is empty");
        } else {
            dlg.setTitle(title);
            // The message text is parsed as HTML so markup in the string resource is rendered.
            dlg.setText(Html.fromHtml(message));
            dlg.addButton(getContext().getResources().getString(R.string.presence_sdk_tickets_cannot_transfer_resale_button_label), AuroraDialog.ButtonStyle.COLOR);
            dlg.show();
        }
    }

    @Override
    public void displaySeriesDialog() {
        final TmxSeriesSaleDialog fragment = TmxSeriesSaleDialog.newInstance();
        // Confirming the series dialog lets the presenter continue the transfer for the series.
        fragment.setListener(new TmxSeriesSaleDialog.Callback() {
            @Override
            public void onOkayTapped() {
                mPresenter.onTransferForSeriesOkay();
            }
        });
        fragment.show(getChildFragmentManager(), fragment.getTag());
    }

    /**
     * Opens the given URL with an ACTION_VIEW intent.
     *
     * @param url : URL to be opened
     */
    @Override
    public void displayTicketActionActivity(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Started from the fragment with ACTION_VIEW, without checking that a handler exists.
        startActivity(intent);
    }

    /**
     * Stores the saleable tickets and starts the resale fragment.
     *
     * @param tickets   : saleable tickets
     * @param eventInfo : current event info
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void displayResaleDialog(List<TmxEventTicketsResponseBody.EventTicket> tickets, TmxEventListModel.EventInfo eventInfo) {
        // The tickets are passed through a file, and this fragment is set as listener so resale
        // callbacks return here.
        // Host events with the resale SDK enabled post the first saleable ticket through its screens.
        if (eventInfo.mIsHostEvent && ConfigManager.getInstance(getContext()).isUseResaleSdk()) {
            // The resale SDK gets the activity and this fragment as listener before posting, so
            // its completion reaches done() here. This path reads the first ticket, so it needs a
            // non-empty list.
            ResaleSdkDelegate.INSTANCE.setActivityContext(requireActivity());
            ResaleSdkDelegate.INSTANCE.setListener(this);
            ResaleSdkDelegate.INSTANCE.postTickets(tickets.get(0), eventInfo.mHostOrders);
        } else if (PresenceSdkFileUtils.storeTicketList(getContext(), tickets, "presence_sdk_tickets_store_for_resell_flow.ser")) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_event", eventInfo);
            bundle.putString("event_tickets", "presence_sdk_tickets_store_for_resell_flow.ser");
            TmxResaleDialogView resaleInitiateFragment = TmxResaleDialogView.newInstance(bundle);
            resaleInitiateFragment.setResaleListener(this);
            resaleInitiateFragment.show(getChildFragmentManager(), resaleInitiateFragment.getTag());
        } else {
            Log.e(TAG, "Failure to write ticket list to serialized file to deliver them to barcode view");
        }
    }

    @Nullable
    Button getSendTicketsButton() {
        // Null when the send/sell module was never created, as for UK hosts and the es-MX locale.
        if (sendSellBtnsModule == null) {
            return null;
        }
        return sendSellBtnsModule.getSendTicketsButton();
    }

    /**
     * Static and holding only a weak reference, so queued tooltip messages do not keep a destroyed
     * fragment alive.
     */
    static class PopupHandler extends Handler {
        WeakReference<TmxTicketsPagerView> mFragmentReference;

        PopupHandler(WeakReference<TmxTicketsPagerView> fragmentReference) {
            mFragmentReference = fragmentReference;
        }

        @Override
        public void handleMessage(Message msg) {
            TmxTicketsPagerView fragment = mFragmentReference.get();

            // A collected fragment or a missing send button drops the message. Otherwise the popup
            // is posted on the button's queue, so it is placed after the button's pending work
            // there.
            if (fragment != null && fragment.getSendTicketsButton() != null) {
                switch (msg.what) {
                    case SHOW_SEND_POPUP:
                        fragment.getSendTicketsButton().post(() -> fragment.displayPopup());
                        break;
                }
            }
        }
    }
}
