/*
 * Shows the user's event list in a swipe-to-refresh RecyclerView and acts as the view side of
 * TmxEventListPresenter. onCreate builds the chain repository, then model, then presenter, and
 * binds this fragment as the view. onCreateView creates the adapter, and onActivityCreated asks
 * for the first load. The presenter then calls back into displayData, displayProgress and
 * reportError, and errors go on to the parent fragment's TmxErrorCallback. Local broadcasts
 * registered in onResume pass single-event or all-event updates to the presenter without a full
 * reload.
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
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxErrorCallback;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.ArrayList;
import java.util.List;

public final class TmxEventListView extends Fragment implements TmxEventListContract.View {

    private static final String TAG = TmxEventListView.class.getSimpleName();
    /**
     * Bundle keys under which newInstance stores the host token and the Archtics key.
     */
    private static final String HOST_ACCESS_TOKEN_KEY = "Host_Access_Token_Key";
    private static final String ARCHTICS_ACCESS_TOKEN_KEY = "Archtics_Access_Token_Key";
    /**
     * Actions that other screens broadcast locally to update one event or all events;
     * mUpdateReceiver handles both.
     */
    public static final String UPDATE_EVENT_BROADCAST = "com.dranotix.presencesdk.eventupdate";
    public static final String UPDATE_ALLEVENTS_BROADCAST = "com.dranotix.presencesdk.alleventsupdate";
    private SwipeRefreshLayout mSwEventList;
    private RecyclerView mRvEventList;
    private OnListFragmentInteractionListener mListener;
    private TmxErrorCallback mErrorCallback;
    private TmxEventListAdapter mAdapter;
    private AccountSwitchPresenter mAccountSwitchPresenter;
    private TmxEventListPresenter mPresenter;

    /**
     * Android restores a fragment's arguments Bundle when it recreates the fragment, so the tokens
     * go there rather than into fields.
     */
    public static TmxEventListView newInstance(String hostToken, String archticsApiKey) {
        TmxEventListView eventListFragment = new TmxEventListView();
        Bundle arg = new Bundle();
        arg.putString(HOST_ACCESS_TOKEN_KEY, hostToken);
        arg.putString(ARCHTICS_ACCESS_TOKEN_KEY, archticsApiKey);
        eventListFragment.setArguments(arg);
        return eventListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment created without arguments skips all of the setup below, so newInstance is the
        // expected way to create it.
        if (getArguments() == null) return;
        try {
            // Casting a null parent does not throw, so only a parent of the wrong type fails here,
            // and it fails with a clearer message.
            mErrorCallback = (TmxErrorCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement TmxErrorCallback");
        }

        Fragment parentFragment = getParentFragment();
        // The selection listener is optional: if the parent does not implement it, mListener stays
        // null and is passed to the adapter as null.
        if (parentFragment instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) parentFragment;
        }

        TmxEventListRepo eventListRepo =
                new TmxEventListRepoImpl(getContext(), TmxNetworkRequestQueue.getInstance(getContext()));
        // The prefetch setting from ConfigManager is handed to the model, together with a storage
        // object for cached TmEvent lists.
        boolean prefetchFlag = (ConfigManager.getInstance(getContext()).mPrefetchEnabled);
        TmxListDataStorage<TmxEventListResponseBody.TmEvent> tmEventListStorage =
                new TmxListDataStorage<>(getContext(), TmxEventListResponseBody.TmEvent.class);
        TmxEventListModel eventListModel = new TmxEventListModel(getContext(), eventListRepo, prefetchFlag, tmEventListStorage);
        // The presenter needs a view before onActivityCreated calls loadEvents, so it is bound
        // here.
        mPresenter = new TmxEventListPresenter(getContext(), eventListModel);
        mPresenter.setView(this);

        mAccountSwitchPresenter = new AccountSwitchPresenter(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.presence_sdk_fragment_events_list, container, false);

        mSwEventList = view.findViewById(R.id.presence_sdk_sw_event_list);
        mSwEventList.setColorSchemeResources(R.color.presence_sdk_tm_brand_blue);
        mSwEventList.setOnRefreshListener(mEventListRefreshListener);

        mRvEventList = view.findViewById(R.id.presence_sdk_rv_event_list);
        mRvEventList.setLayoutManager(new LinearLayoutManager(mRvEventList.getContext()));
        // The adapter starts with an empty list, and displayData swaps in the presenter's results
        // later; mListener must already be set by onCreate.
        mAdapter = new TmxEventListAdapter(getContext(), new ArrayList<>(), mListener);
        mRvEventList.setAdapter(mAdapter);

        // Inside the host app the account-switch panel is hidden; elsewhere it is shown, and any
        // touch on the list collapses it.
        if (CommonUtils.checkIfTmApp(getContext())) {
            mAccountSwitchPresenter.hideView(view);
        } else {
            mAccountSwitchPresenter.takeView(view);
            mRvEventList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mAccountSwitchPresenter.collapse();
                    // Returning false leaves the event unconsumed, so the RecyclerView still
                    // scrolls and handles clicks.
                    return false;
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load passes whether the device is connected at this moment.
        mPresenter.loadEvents(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both update actions share one receiver. It is registered once through the application
        // context (an earlier registration is removed first), and onDestroy unregisters through
        // the same one, so updates sent while paused still arrive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_EVENT_BROADCAST);
        filter.addAction(UPDATE_ALLEVENTS_BROADCAST);
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mUpdateReceiver);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mUpdateReceiver, filter);
        }

        // The screen-shown analytics event is sent on every resume, not only the first one.
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
        presenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.MYTICKETSCREENSHOWED");

        // When the list comes back to the front while a game-day flow is marked as in the
        // foreground, that flow is recorded as dismissed.
        if (GameDayHelper.isGameDayFlowInForeground()) {
            GameDayHelper.gameDayFlowIsDismissed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters through the application context, which matches the registration made in
        // onResume.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mUpdateReceiver);
        }
    }

    @Override
    public void displayData(List<TmxEventListModel.EventInfo> data) {
        mAdapter.swapList(data);
    }

    @Override
    public void displayProgress(boolean display) {
        // The presenter's progress state is shown as the swipe-refresh spinner.
        mSwEventList.setRefreshing(display);
    }

    @Override
    public void reportError(boolean isEmpty) {
        // An empty result triggers an asynchronous internet check: online gives ZERO_TICKETS_ERROR
        // and offline gives OFFLINE_ERROR. Any other failure reports GENERIC_ERROR.
        if (isEmpty) {
            Consumer<Boolean> internetCheckCallback = (Boolean internetAvailable) -> {
                TmxNotificationInfoView.NotificationInfoState notificationInfoState = internetAvailable
                        ? TmxNotificationInfoView.NotificationInfoState.ZERO_TICKETS_ERROR
                        : TmxNotificationInfoView.NotificationInfoState.OFFLINE_ERROR;
                mErrorCallback.onError(notificationInfoState);
            };

            TmxNetworkUtil.hasInternetConnection(getActivity(), internetCheckCallback);
        } else {
            mErrorCallback.onError(TmxNotificationInfoView.NotificationInfoState.GENERIC_ERROR);
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener mEventListRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh passes the current connectivity to the presenter's refresh
                    // instead of its initial load.
                    mPresenter.refreshEventList(TmxNetworkUtil.isDeviceConnected(getContext()));
                }
            };

    /**
     * Updates a single event or all events from broadcasts, without loading the whole list again.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents that are null or have no action are ignored, and actions are compared
            // without regard to case.
            if (null != intent && null != intent.getAction()) {
                if (intent.getAction().equalsIgnoreCase(UPDATE_EVENT_BROADCAST)) {
                    // If the intent has no "selected_event" extra, null is passed to the
                    // presenter.
                    TmxEventListModel.EventInfo event = intent.getParcelableExtra("selected_event");
                    Log.d(TAG, "Updating event...");
                    mPresenter.updateEvent(event);
                } else if (intent.getAction().equalsIgnoreCase(UPDATE_ALLEVENTS_BROADCAST) && null != intent.getExtras()) {
                    String fileTicketsList = intent.getExtras().getString("event_tickets");
                    // A missing or empty file name is logged, and the update is dropped.
                    if (TextUtils.isEmpty(fileTicketsList)) {
                        Log.e(TAG, "Error fetching file name where event tickets are stored.");
                        return;
                    }
                    List<? extends TmxEventTicketsResponseBody.EventTicket> mEventTickets =
                            PresenceSdkFileUtils.retrieveTicketList(getContext(), fileTicketsList);
                    Log.d(TAG, "Updating ALL events...");
                    mPresenter.updateAllEvents(mEventTickets);
                }
            }
        }
    };

    /**
     * Implemented by the parent fragment to be notified when an event in the list is selected.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TmxEventListModel.EventInfo item);
    }
}
