/*
 * A Fragment that shows the event list through a presenter. onCreate wires a repository, local
 * list storage and a model into TmxEventListPresenter and binds this fragment as its view.
 * onCreateView builds the swipe-refresh layout and the RecyclerView adapter, and onActivityCreated
 * starts the first load. The presenter then calls back displayData, displayProgress and
 * reportError. A local broadcast receiver, registered in onResume and removed in onDestroy,
 * forwards single-event and all-events updates to the presenter. The parent fragment must
 * implement TmxErrorCallback and may implement OnListFragmentInteractionListener.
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

    /**
     * Local broadcast action for a single event update; the intent carries the event as the
     * "selected_event" parcelable extra.
     */
    public static final String UPDATE_EVENT_BROADCAST = "com.dranotix.presencesdk.eventupdate";
    /**
     * Local broadcast action for updating all events; the "event_tickets" extra names the file
     * that holds the ticket list.
     */
    public static final String UPDATE_ALLEVENTS_BROADCAST = "com.dranotix.presencesdk.alleventsupdate";
    private static final String TAG = TmxEventListView.class.getSimpleName();
    /**
     * Argument keys written by newInstance.
     */
    private static final String HOST_ACCESS_TOKEN_KEY = "Host_Access_Token_Key";
    private static final String ARCHTICS_ACCESS_TOKEN_KEY = "Archtics_Access_Token_Key";
    private TmxErrorCallback mErrorCallback;
    private SwipeRefreshLayout mSwEventList;
    private RecyclerView mRvEventList;
    private OnListFragmentInteractionListener mListener;
    private TmxEventListAdapter mAdapter;
    private TmxEventListPresenter mPresenter;
    private AccountSwitchPresenter mAccountSwitchPresenter;
    /**
     * Each pull-to-refresh passes the connectivity state at that moment to the presenter.
     */
    private final SwipeRefreshLayout.OnRefreshListener mEventListRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mPresenter.refreshEventList(TmxNetworkUtil.isDeviceConnected(getContext()));
        }
    };
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents with no action are ignored, so the action comparisons below cannot fail on
            // null.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // Actions are matched without regard to case.
            if (intent.getAction().equalsIgnoreCase(UPDATE_EVENT_BROADCAST)) {
                // The extra may be missing, in which case null is passed on to the presenter.
                TmxEventListModel.EventInfo eventInfo = intent.getParcelableExtra("selected_event");
                Log.d(TAG, "Updating event...");
                mPresenter.updateEvent(eventInfo);
            } else if(intent.getAction().equalsIgnoreCase(UPDATE_ALLEVENTS_BROADCAST) && intent.getExtras() != null) {
                String ticketsFile = intent.getExtras().getString("event_tickets");
                // A missing or empty file name stops here, and the presenter is not called.
                if (TextUtils.isEmpty(ticketsFile)) {
                    Log.e(TAG, "Error fetching file name where event tickets are stored.");
                    return;
                }
                List<? extends TmxEventTicketsResponseBody.EventTicket> eventTicketsList = PresenceSdkFileUtils.retrieveTicketList(getContext(), ticketsFile);

                Log.d(TAG, "Updating ALL events...");
                mPresenter.updateAllEvents(eventTicketsList);
            }
        }
    };

    /**
     * Use this factory: onCreate builds the presenter only when the fragment has arguments, and
     * the later lifecycle methods rely on that presenter.
     */
    public static TmxEventListView newInstance(String hostAccessToken, String archticsAccessToken) {
        TmxEventListView fragment = new TmxEventListView();
        Bundle args = new Bundle();
        args.putString(HOST_ACCESS_TOKEN_KEY, hostAccessToken);
        args.putString(ARCHTICS_ACCESS_TOKEN_KEY, archticsAccessToken);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the fragment leaves the presenter, error callback and listener unset.
        if (getArguments() == null) {
            return;
        }

        // Turns a failed cast into an exception whose message names the interface the parent must
        // implement.
        try {
            mErrorCallback = (TmxErrorCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement TmxErrorCallback");
        }

        final Fragment parentFragment = getParentFragment();
        // The listener is optional; when the parent does not implement it, mListener stays null
        // and the adapter receives null.
        if (parentFragment instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) parentFragment;
        }

        final TmxEventListRepo listRepo =
                new TmxEventListRepoImpl(
                        getContext(),
                        TmxNetworkRequestQueue.getInstance(getContext()));
        // The prefetch setting comes from ConfigManager and is passed into the model.
        final boolean prefetchEnabled = ConfigManager.getInstance(getContext()).mPrefetchEnabled;
        // Local storage typed to TmEvent, which the model uses alongside the network repository.
        final TmxListDataStorage<TmxEventListResponseBody.TmEvent> listStorage =
                new TmxListDataStorage<>(getContext(), TmxEventListResponseBody.TmEvent.class);
        final TmxEventListModel eventListModel = new TmxEventListModel(getContext(),
                listRepo,
                prefetchEnabled,
                listStorage);
        mPresenter = new TmxEventListPresenter(getContext(), eventListModel);
        // The view must be bound before loadEvents runs in onActivityCreated, or the presenter
        // would have no view to call back.
        mPresenter.setView(this);
        this.mAccountSwitchPresenter = new AccountSwitchPresenter(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.presence_sdk_fragment_events_list, container, false);

        mSwEventList = rootView.findViewById(R.id.presence_sdk_sw_event_list);
        mSwEventList.setColorSchemeResources(R.color.presence_sdk_tm_brand_blue);
        mSwEventList.setOnRefreshListener(mEventListRefreshListener);

        mRvEventList = rootView.findViewById(R.id.presence_sdk_rv_event_list);
        mRvEventList.setLayoutManager(new LinearLayoutManager(mRvEventList.getContext()));
        // The adapter starts with an empty list; rows arrive later through displayData.
        mAdapter = new TmxEventListAdapter(getContext(), new ArrayList<TmxEventListModel.EventInfo>(), mListener);
        mRvEventList.setAdapter(mAdapter);

        // When CommonUtils.checkIfTmApp is true, the account switch view is hidden; otherwise it
        // is shown and collapses when the list is touched.
        if (CommonUtils.checkIfTmApp(getContext())) {
            this.mAccountSwitchPresenter.hideView(rootView);
        } else {
            this.mAccountSwitchPresenter.takeView(rootView);
            // Returning false leaves the touch unconsumed, so the list still scrolls and handles
            // taps after the collapse.
            mRvEventList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mAccountSwitchPresenter.collapse();
                    return false;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the swipe layout and adapter exist when the presenter
        // reports progress or data.
        mPresenter.loadEvents(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_EVENT_BROADCAST);
        intentFilter.addAction(UPDATE_ALLEVENTS_BROADCAST);

        // Registers only while an activity is attached, once: a registration from an earlier
        // resume is removed first. onDestroy unregisters through the same application-context
        // instance, so updates sent while paused still arrive.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(mUpdateReceiver);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(mUpdateReceiver, intentFilter);
        }
        // Sends the screen-shown analytic event on every resume, not just the first.
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
        presenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.MYTICKETSCREENSHOWED");


        // Returning to this screen marks a foreground game-day flow as dismissed.
        if (GameDayHelper.isGameDayFlowInForeground()) {
            GameDayHelper.gameDayFlowIsDismissed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(mUpdateReceiver);
        }
    }

    @Override
    public void displayData(List<TmxEventListModel.EventInfo> events) {
        // Replaces all rows with the presenter's list.
        mAdapter.swapList(events);
    }

    @Override
    public void displayProgress(boolean show) {
        // Progress is shown with the swipe layout's spinner, for both the first load and
        // refreshes.
        mSwEventList.setRefreshing(show);
    }

    @Override
    public void reportError(boolean isEmpty) {
        // For an empty list, an asynchronous connectivity check decides between the zero-tickets
        // and offline states; any other error reports the generic state straight away.
        // requireActivity throws if the fragment is no longer attached.
        if (isEmpty) {
            Consumer<Boolean> hasConnection = hasInternetConnection -> {
                TmxNotificationInfoView.NotificationInfoState state = hasInternetConnection
                        ? TmxNotificationInfoView.NotificationInfoState.ZERO_TICKETS_ERROR
                        : TmxNotificationInfoView.NotificationInfoState.OFFLINE_ERROR;
                mErrorCallback.onError(state);
            };
            TmxNetworkUtil.hasInternetConnection(requireActivity(), hasConnection);
        } else {
            mErrorCallback.onError(TmxNotificationInfoView.NotificationInfoState.GENERIC_ERROR);
        }
    }

    /**
     * Implemented by the parent fragment to be notified of interactions
     * with events in this list.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called with the EventInfo of the event the user picked from the list.
         */
        void onListFragmentInteraction(TmxEventListModel.EventInfo eventInfo);
    }
}
