/*
 * Shows the user's events and invites in a RecyclerView inside a pull-to-refresh layout, acting as
 * the view side of an event-list presenter. onCreate builds the chain repository → model →
 * presenter and binds this fragment to it, and onCreateView builds the adapter and the invites
 * factory. onActivityCreated then starts the first load, and the presenter answers through
 * displayData, displayProgress and reportError. Local broadcasts from other screens update one
 * event or all events; the receiver is registered in onResume and removed in onDestroy. Errors go
 * to the parent fragment, which must implement TmxErrorCallback.
 */
package com.dranotix.presencesdk.eventlist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxErrorCallback;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.transfer.inapp.invites.di.InvitesDIFactory;
import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InviteItem;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.ArrayList;
import java.util.List;

public final class TmxEventListView extends Fragment implements TmxEventListContract.View {
    private static final String TAG = TmxEventListView.class.getSimpleName();
    /**
     * Bundle keys that newInstance writes; onCreate only checks that an arguments bundle exists.
     */
    private static final String HOST_ACCESS_TOKEN_KEY = "Host_Access_Token_Key";
    private static final String ARCHTICS_ACCESS_TOKEN_KEY = "Archtics_Access_Token_Key";
    /**
     * Local broadcast actions that mUpdateReceiver handles; senders must use
     * LocalBroadcastManager, because the receiver is registered there and not with the system.
     */
    public static final String UPDATE_EVENT_BROADCAST = "com.dranotix.presencesdk.eventupdate";
    public static final String UPDATE_ALLEVENTS_BROADCAST = "com.dranotix.presencesdk.alleventsupdate";

    private SwipeRefreshLayout mSwEventList;
    private RecyclerView mRvEventList;
    private OnListFragmentInteractionListener mListener;
    private TmxErrorCallback mErrorCallback;
    /**
     * Assigned in onCreateView, so it is null until the view exists; displayData and the invite
     * helpers all go through it.
     */
    public TmxEventListAdapter mAdapter;
    private AccountSwitchPresenter mAccountSwitchPresenter;
    private TmxEventListPresenter mPresenter;
    /**
     * Rebuilt on each onCreateView; the refresh listener, loadInvites and the adapter all share
     * this instance.
     */
    private InvitesDIFactory invitesDIFactory;

    /**
     * A swipe asks the invites screen controller to reload events, not mPresenter;
     * invitesDIFactory is set in onCreateView before this listener is attached, so it is never
     * null here.
     */
    private final SwipeRefreshLayout.OnRefreshListener mEventListRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    invitesDIFactory.getScreenController()
                            .loadEvents();
                }
            };

    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents without an action, since both branches compare the action string.
            if (intent == null
                    || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equalsIgnoreCase(UPDATE_EVENT_BROADCAST)) {
                // A single changed event arrives as a Parcelable under "selected_event" and is
                // passed to the presenter as is.
                TmxEventListModel.EventInfo eventInfo =
                        intent.getParcelableExtra("selected_event");
                Log.d(TAG, "Updating event...");
                mPresenter.updateEvent(eventInfo);
            }
            else if (intent.getAction().equalsIgnoreCase(UPDATE_ALLEVENTS_BROADCAST) &&
                    intent.getExtras() != null) {
                // The full ticket list does not travel in the intent; the extra only names a file
                // that PresenceSdkFileUtils reads back.
                String fileName = intent.getExtras().getString("event_tickets");

                // A null or empty file name means there is nothing to read, so the update is
                // dropped after logging.
                if (TextUtils.isEmpty(fileName)) {
                    Log.e(TAG, "Error fetching file name where event tickets are stored.");
                    return;
                }

                List<? extends TmxEventTicketsResponseBody.EventTicket> eventTickets =
                        PresenceSdkFileUtils.retrieveTicketList(getContext(), fileName);

                Log.d(TAG, "Updating ALL events...");
                mPresenter.updateAllEvents(eventTickets);
            }
        }
    };

    /**
     * Use this factory rather than the constructor: onCreate skips all setup when no arguments
     * bundle is present.
     */
    public static TmxEventListView newInstance(String hostAccessToken, String archticsAccessToken) {
        TmxEventListView fragment = new TmxEventListView();
        Bundle params = new Bundle();
        params.putString(HOST_ACCESS_TOKEN_KEY, hostAccessToken);
        params.putString(ARCHTICS_ACCESS_TOKEN_KEY, archticsAccessToken);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the presenter is never created, and later callbacks that use
        // mPresenter depend on it.
        if (getArguments() == null) {
            return;
        }

        try  {
            // The parent fragment must implement TmxErrorCallback; the rethrow only swaps in a
            // clearer message.
            mErrorCallback = (TmxErrorCallback) getParentFragment();
        } catch (final ClassCastException e)  {
            throw new ClassCastException("Parent must implement TmxErrorCallback");
        }

        Fragment parentFragment = getParentFragment();
        // The item listener is optional and stays null when the parent does not implement it; the
        // adapter receives it as is.
        if (parentFragment instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) parentFragment;
        }

        TmxEventListRepo eventListRepo = new TmxEventListRepoImpl(getContext(),
                TmxNetworkRequestQueue.getInstance(getContext()));

        // The prefetch flag from ConfigManager is read once here and fixed for this model's
        // lifetime.
        boolean prefetchEnabled = ConfigManager.getInstance(getContext()).mPrefetchEnabled;

        TmxListDataStorage<TmxEventListResponseBody.TmEvent> listDataStorage =
                new TmxListDataStorage<>(getContext(), TmxEventListResponseBody.TmEvent.class);

        TmxEventListModel eventListModel = new TmxEventListModel(getContext(), eventListRepo,
                prefetchEnabled, listDataStorage);

        mPresenter = new TmxEventListPresenter(getContext(), eventListModel);

        // The view must be set before onActivityCreated calls loadEvents, because the presenter
        // reports results back through this fragment.
        mPresenter.setView(this);

        mAccountSwitchPresenter = new AccountSwitchPresenter(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_events_list, container, false);
        invitesDIFactory = getInvitesDIFactory();
        mSwEventList = view.findViewById(R.id.presence_sdk_sw_event_list);
        mSwEventList.setColorSchemeResources(R.color.presence_sdk_tm_brand_blue);
        mSwEventList.setOnRefreshListener(mEventListRefreshListener);

        mRvEventList = view.findViewById(R.id.presence_sdk_rv_event_list);
        mRvEventList.setLayoutManager(new LinearLayoutManager(mRvEventList.getContext()));
        // Turning off the item animator means swapList and swapInviteList redraw rows without the
        // default change animations.
        mRvEventList.setItemAnimator(null);
        mAdapter = new TmxEventListAdapter(
                getContext(),
                new ArrayList<>(),
                mListener,
                invitesDIFactory);
        mRvEventList.setAdapter(mAdapter);

        /*
         * Account switching option is only applicable to specific environments.
         * It's NOT applicable for Ticketmaster app, UK environment or the es-MX locale.
         * */
        if (CommonUtils.checkIfTmApp(getContext())
                || ConfigManager.getInstance(getActivity()).getHostEnvironment()
                    == PresenceSDK.HostEnvironment.UK
                || ConfigManager.getInstance(requireContext()).getLocale().equalsIgnoreCase("es-MX")) {
            // In the excluded environments the account-switch panel is hidden and no touch
            // listener is installed.
            mAccountSwitchPresenter.hideView(view);
        }
        else {
            mAccountSwitchPresenter.takeView(view);

            // Any touch on the list collapses the account-switch panel; returning false leaves the
            // touch unconsumed so scrolling and clicks still work.
            mRvEventList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mAccountSwitchPresenter.collapse();
                    return false;
                }
            });
        }
        // Starts the invites controller listening for events once the adapter and refresh layout
        // exist.
        invitesDIFactory.getScreenController().listenEvents();
        return view;
    }

    @NonNull
    private InvitesDIFactory getInvitesDIFactory() {
        return new InvitesDIFactory(
                this,
                TmxNetworkRequestQueue.getInstance(getActivity()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, told whether the device is online at this moment so the presenter can choose
        // between network and stored data.
        mPresenter.loadEvents(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_EVENT_BROADCAST);
        intentFilter.addAction(UPDATE_ALLEVENTS_BROADCAST);
        // Registered once (an earlier registration is removed first) and kept while paused, so
        // updates sent from the tickets screen arrive.
        if (getActivity() != null) {
            // Unregistering first keeps a resume after a pause from adding the same receiver
            // twice.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(mUpdateReceiver);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(mUpdateReceiver, intentFilter);
        }

        final PresenceEventAnalytics eventAnalytics = new PresenceEventAnalytics(getContext());
        // Each resume, not only the first display, sends the "my tickets screen shown" analytics
        // event.
        eventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.MYTICKETSCREENSHOWED");

        // This view is back in the foreground, so any game day flow is no longer shown; reset the flag.
        if (GameDayHelper.isGameDayFlowInForeground()) {
            GameDayHelper.gameDayFlowIsDismissed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            // Matches the registration in onResume; because the receiver is only removed here,
            // broadcasts still reach a paused fragment.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(mUpdateReceiver);
        }
    }

    @Nullable
    public InviteItem getInviteAtPosition(String entitlementId) {
        // Looks the invite up in the adapter by entitlement id; the result may be null.
        return mAdapter.getInviteAtPosition(entitlementId);
    }

    @Override
    public void displayData(List<TmxEventListModel.EventInfo> eventInfoList) {
        // Presenter results replace the whole adapter list rather than merging into it.
        mAdapter.swapList(eventInfoList);
    }

    @Override
    public void displayProgress(boolean displayProgress) {
        // Presenter progress is shown through the swipe layout's spinner, so a load started in
        // code also shows the pull indicator.
        mSwEventList.setRefreshing(displayProgress);
    }

    @Override
    public void reportError(boolean isEmpty) {
        if (isEmpty) {
            // requireActivity below throws when the fragment is detached, so an empty-result error
            // is dropped once the fragment is no longer added.
            if (!isAdded()) return;
            // The connectivity check answers asynchronously: with a connection the empty list
            // means zero tickets, otherwise it is shown as offline.
            Consumer<Boolean> consumer = available -> {
                TmxNotificationInfoView.NotificationInfoState state = available ?
                        TmxNotificationInfoView.NotificationInfoState.ZERO_TICKETS_ERROR :
                        TmxNotificationInfoView.NotificationInfoState.OFFLINE_ERROR;
                mErrorCallback.onError(state);
            };
            TmxNetworkUtil.hasInternetConnection(requireActivity(), consumer);
        } else {
            // A failure with data still present is reported as a generic error, with no
            // connectivity check.
            mErrorCallback.onError(
                    TmxNotificationInfoView.NotificationInfoState.GENERIC_ERROR);
        }
    }

    @Override public void loadInvites() {
        // Invite loading is delegated to the invites screen controller, which also drives the
        // swipe refresh.
        invitesDIFactory.getScreenController()
                .loadInvites();
    }

    public void swapInvitesList(List<InviteItem> inviteList) {
        mAdapter.swapInviteList(inviteList);
    }

    public void refreshEventList(Boolean forceRefresh) {
        // The Boolean is unboxed here, so it must not be null; true forces a refresh and false
        // allows the presenter's normal refresh, each told the current connectivity.
        if (forceRefresh) {
            mPresenter.forceEventsRefresh(TmxNetworkUtil.isDeviceConnected(getContext()));
        } else {
            mPresenter.refreshEventList(TmxNetworkUtil.isDeviceConnected(getContext()));
        }
    }

    /**
     * Optionally implemented by the parent fragment to be notified of
     * interactions with items in the event list.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called by the adapter with the event the user selected.
         */
        void onListFragmentInteraction(TmxEventListModel.EventInfo item);
    }
}
