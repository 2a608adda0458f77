/*
 * Fragment showing the member's event list in a RecyclerView wrapped in a SwipeRefreshLayout, with
 * loading and list updates handled by TmxEventListPresenter. newInstance stores the two access
 * tokens in the argument bundle; onCreate reads them, binds the parent fragment as
 * TmxErrorCallback and optional list listener, and builds the presenter; onCreateView wires the
 * views and hands them to the presenter; onActivityCreated starts the first load. showProgress,
 * hideProgress, populateEventList and the refresh listener touch the views, so they work only
 * after onCreateView. Pull-to-refresh is rate limited, and a local broadcast receiver updates one
 * event or all of them.
 */
package com.dranotix.presencesdk.eventlist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxErrorCallback;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

public final class TmxEventListView extends Fragment {
    private static final String TAG = TmxEventListView.class.getSimpleName();
    // the fragment initialization parameters
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String HOST_ACCESS_TOKEN_KEY = "Host_Access_Token_Key";
    private static final String ARCHTICS_ACCESS_TOKEN_KEY = "Archtics_Access_Token_Key";

    /**
     * Actions the receiver handles: this one carries a parcelable EventInfo under selected_event,
     * the next a serializable ticket list under event_tickets.
     */
    public static final String UPDATE_EVENT_BROADCAST = "com.dranotix.presencesdk.eventupdate";
    public static final String UPDATE_ALLEVENTS_BROADCAST = "com.dranotix.presencesdk.alleventsupdate";
    /**
     * Minimum time since the last update for the second refresh; from the third refresh on, the
     * five-minute limit applies instead.
     */
    private static final long EVENTS_REFRESH_LIMIT_SHORT = 1000 * 60; // 1 minute
    private static final long EVENTS_REFRESH_LIMIT_LONG = 1000 * 60 * 5; // 5 minutes

    private int mColumnCount = 1;
    OnListFragmentInteractionListener mListener;
    TmxErrorCallback mErrorCallback;
    private TmxEventListPresenter mPresenter;
    private View view;
    private SwipeRefreshLayout m_swEventList;
    private RecyclerView m_rvEventList;
    private AccountSwitchPresenter accountSwitchPresenter;
    /**
     * Counts refreshes that went through; while it is 0 the time check is skipped, and its value
     * picks the short or long limit.
     */
    private int refreshCount;
    /**
     * Set once the quota banner has been shown so later refused swipes don't repeat it; cleared
     * when a refresh is allowed.
     */
    private boolean refreshQuotaErrorBannerShown;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TmxEventListView() {
    }

    @SuppressWarnings("unused")
    public static TmxEventListView newInstance(String accesssToken, String archticsAccessToken){
        final TmxEventListView fragment = new TmxEventListView();
        final Bundle args = new Bundle();
        args.putString(HOST_ACCESS_TOKEN_KEY, accesssToken);
        args.putString(ARCHTICS_ACCESS_TOKEN_KEY, archticsAccessToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first, so a parent that does not implement TmxErrorCallback fails here, before the
        // presenter or any view exists.
        onAttachToParentFragment(getParentFragment());

        String accessToken = "";
        String archticsAccessToken = "";
        if (getArguments() != null) {
            // A missing bundle or missing keys fall back to one column and empty token strings.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT, 1);
            accessToken = getArguments().getString(HOST_ACCESS_TOKEN_KEY, "");
            archticsAccessToken = getArguments().getString(ARCHTICS_ACCESS_TOKEN_KEY, "");
        }

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) parentFragment;
        }

        // Only built when absent, so a second onCreate on the same instance keeps the existing
        // presenter and its state.
        if (null == mPresenter) {
            mPresenter = new TmxEventListPresenter(
                    this, accessToken, archticsAccessToken);
        }

        accountSwitchPresenter = new AccountSwitchPresenter(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.presence_sdk_fragment_events_list, container, false);
        // Set the adapter
        m_swEventList = view.findViewById(R.id.presence_sdk_sw_event_list);
        m_swEventList.setColorSchemeResources(R.color.presence_sdk_tm_brand_blue);
        m_swEventList.setOnRefreshListener(EventListRefreshListener);
        m_rvEventList = view.findViewById(R.id.presence_sdk_rv_event_list);

        // When checkIfTmApp is true the account switch view is hidden; otherwise it is shown and
        // any touch on the list collapses it, returning false so the list still handles the touch
        // for scrolling and taps.
        boolean isTmApp = ConfigManager.getInstance(getContext()).checkIfTmApp();
        if (isTmApp) {
            accountSwitchPresenter.hideWiew(view);
        } else {
            accountSwitchPresenter.takeView(view);
            m_rvEventList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    accountSwitchPresenter.collapse();
                    return false;
                }
            });
        }
        // Zero or negative counts are treated as one column.
        if (mColumnCount <= 1) {
            m_rvEventList.setLayoutManager(new LinearLayoutManager(m_rvEventList.getContext()));
        } else {
            m_rvEventList.setLayoutManager(new GridLayoutManager(m_rvEventList.getContext(), mColumnCount));
        }

        // The presenter gets the view only after the swipe layout and list above are bound.
        mPresenter.onTakeView(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, after onCreateView has handed the presenter its view.
        mPresenter.startLoadingList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // register a broadcast, the item will be updated if it is already in the list.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_EVENT_BROADCAST);
        filter.addAction(UPDATE_ALLEVENTS_BROADCAST);
        if(getActivity() != null) {
            // Unregistering first keeps repeated resumes from adding the same receiver twice.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(updateReceiver);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(updateReceiver, filter);
        } else {
            Log.e(TAG, "TmxEventListView::onResume() - activity is null");
        }
        PresenceEventAnalytics.sendAnalyticEvent(getContext(),
                "com.dranotix.presencesdk.eventanalytic.action.MYTICKETSCREENSHOWED");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister broadcast
        if(getActivity() != null) {
            // The receiver stays registered from onResume until here, so broadcasts sent while the
            // fragment is paused still reach the presenter.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(updateReceiver);
        }
    }

    void showProgress() {
        m_swEventList.setRefreshing(true);
    }

    void hideProgress() {
        m_swEventList.setRefreshing(false);
    }

    void populateEventList(TmxEventListRecyclerViewAdapter adapter) {
        m_rvEventList.setAdapter(adapter);
    }

    void setSwipeRefreshLayoutRefreshing(boolean refreshing) {
        m_swEventList.setRefreshing(refreshing);
    }

    /**
     * Forwards to the parent's TmxErrorCallback bound in onAttachToParentFragment.
     */
    void reportError(TmxNotificationInfoView.NotificationInfoState error) {
        mErrorCallback.onError(error);
    }

    /**
     * Implemented by the parent fragment to receive interactions with the event list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TmxEventListModel.EventInfo item);
    }

    // The parent fragment must implement TmxErrorCallback.
    public void onAttachToParentFragment(Fragment fragment) {
        // Turns a failed cast into a ClassCastException naming the parent; thrown from onCreate,
        // it stops the fragment's creation.
        try {
            mErrorCallback = (TmxErrorCallback) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement TmxErrorCallback");
        }
    }

    // Refresh listener for swipe refresh control
    private final SwipeRefreshLayout.OnRefreshListener EventListRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Offline: stops the spinner at once and shows the no-connection banner through the
            // presenter, leaving the refresh count unchanged.
            if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                m_swEventList.setRefreshing(false);
                mPresenter.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_NO_CONNECTION);
                return;
            }
            // When this returns true the swipe ends without loading and without counting as a
            // refresh.
            if (UserInfoManager.getInstance(getContext()).regetMemberInfoIfDirty()) {
                m_swEventList.setRefreshing(false);
                return;
            }
            PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(getContext());
            MainView mainView = presenceSDK.getMainView();
            // After the first allowed swipe refreshCount is 1 and the limit is 60000 ms; from 2 on
            // it is 300000 ms. Example: refreshCount 2 and the stored last update 120000 ms ago
            // gives 120000 < 300000, so the swipe is refused.
            if (refreshCount > 0) {
                long currentTime = System.currentTimeMillis();
                long lastUpdate = ErrorBannerHelper.getLastUpdate("events_last_updated");
                long limit = refreshCount > 1
                        ? EVENTS_REFRESH_LIMIT_LONG
                        : EVENTS_REFRESH_LIMIT_SHORT;
                long interval = currentTime - lastUpdate;
                Log.d(TAG, "Refresh limit: " + limit / 1000 + " seconds. Time since last update: " +
                        interval / 1000.0 + " seconds");
                if (interval < limit) {
                    // Refresh quota exceeded
                    // Show the banner only once until the next allowed refresh
                    if (!refreshQuotaErrorBannerShown) {
                        // Describes how long ago the last update was, using the same interval that
                        // failed the check.
                        String lastUpdateText = DateUtil.makeIntervalTimeText(
                                getContext(), currentTime - lastUpdate);
                        String line1 = getString(R.string.presence_sdk_refresh_quota_line_1,
                                lastUpdateText);
                        String line2 = getString(R.string.presence_sdk_refresh_quota_line_2);
                        mainView.displayErrorBanner(line1, line2, TmxSnackbar.ButtonType.BUTTON_OK, 0);
                        refreshQuotaErrorBannerShown = true;
                    }
                    m_swEventList.setRefreshing(false);
                    return;
                }
            }
            // Only an allowed refresh gets here: it clears the banner flag, counts the refresh and
            // hides any earlier banner before loading.
            refreshQuotaErrorBannerShown = false;
            refreshCount++;
            mainView.hideErrorBanner();
            mPresenter.startLoadingList();
        }
    };

    // Broadcast receiver for update the event/list
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched ignoring case; the event broadcast passes the parcelled
            // EventInfo straight to the presenter.
            if (null != intent && intent.getAction() != null && intent.getAction().equalsIgnoreCase(UPDATE_EVENT_BROADCAST)) {
                TmxEventListModel.EventInfo eventInfo = intent.getParcelableExtra("selected_event");
                Log.d("TmxEventListView", "Updating event...");
                mPresenter.updateItem(eventInfo);
            }

            if (null != intent && intent.getAction().equalsIgnoreCase(UPDATE_ALLEVENTS_BROADCAST)){
                // Reads the ticket list from the extras with an unchecked cast; when the key is
                // missing the value is null and no update runs.
                @SuppressWarnings("unchecked") final List<? extends TmxEventTicketsResponseBody.EventTicket> ticketsInfo = (List<? extends TmxEventTicketsResponseBody.EventTicket>)
                        intent.getExtras().getSerializable("event_tickets");
                Log.d("TmxEventListView", "Updating ALL events...");
                if(ticketsInfo != null) {
                    mPresenter.updateAllItems(ticketsInfo);
                }
            }
        }
    };
}
