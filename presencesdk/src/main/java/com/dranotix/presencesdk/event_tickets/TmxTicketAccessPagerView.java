/*
 * A full-screen activity that shows event tickets in a pager with one or two pages: a barcode page
 * and, when added-value tickets exist, a voucher page reached through tabs. onCreate reads the
 * ticket list from a file named in the intent extras, builds the model and presenter, and gives
 * the presenter this activity as its view. The contract methods implemented here install the pager
 * adapter, the toolbar text and the background. Ticket lists reach child fragments and other
 * components as serialized files whose names travel in bundles, and update broadcasts are only
 * received while the activity is resumed. Back presses from the toolbar or the system pass the
 * barcode pager's current page to the presenter, and handleBackPressed finishes with that position
 * as the result.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.customui.TmxPageNavigationView;
import com.dranotix.presencesdk.customui.TmxStickyViewPager;
import com.dranotix.presencesdk.customui.TmxTabNavigationView;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.permissions.ReadExternalPermissioner;
import com.dranotix.presencesdk.util.DialogUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.ScreenshotObserver;

import java.util.List;

public final class TmxTicketAccessPagerView extends AppCompatActivity implements TmxTicketAccessContract.View, TmxTabNavigationView.NavigationListener, TmxTicketBarcodePagerContract.BackgroundChangeListener {
    /**
     * Key of the bundle that holds the "event_tickets" file name, both in broadcasts sent by
     * refreshTickets and in those read by ticketsUpdateReceiver.
     */
    final static String BUNDLE_EXTRAS = "extras";
    /**
     * The only action ticketsUpdateReceiver accepts; the file named in its payload is read and
     * passed to the presenter's swapTickets.
     */
    static final String ACTION_UPDATE_TICKETS = "com.dranotix.presence.action.UPDATE_TICKETS";
    /**
     * Sent by refreshTickets; this activity does not register for it itself.
     */
    static final String ACTION_UPDATE_AVAILABLE_TICKETS = "com.dranotix.presence.action.UPDATE_AVAILABLE_TICKETS";

    private static final String TAG = TmxTicketAccessPagerView.class.getSimpleName();

    /**
     * Every page fragment must implement this, because instantiateItem casts each fragment to it;
     * the nested pager it exposes is read for back handling and for page navigation.
     */
    interface PagerFragment {

        ViewPager getViewPager();
    }

    private ConstraintLayout mClRoot;

    private Toolbar mToolbar;
    private TextView mToolbarEvent;
    private TextView mToolbarEventDetails;
    private ImageView mIvEventImage;
    private TmxStickyViewPager mViewPager;
    private TmxPageNavigationView mBarcodePageNavigation;

    private TmxTabNavigationView mTmxTabNavigationView;

    private TmxTicketAccessPresenter mPresenter;
    /**
     * Built when the field is initialised with this activity, and later shared with the screenshot
     * observer.
     */
    private final ReadExternalPermissioner readExternalPermissioner = new ReadExternalPermissioner(this);
    /**
     * Stays null until onCreate, so onStart and onStop depend on onCreate having run first.
     */
    private ScreenshotObserver screenshotObserver = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presence_sdk_activity_ticket_access_view);

        final Window window = getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        // 1f is the top of the 0 to 1 brightness range, and it applies only while this window is
        // shown.
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);

        mClRoot = findViewById(R.id.presence_sdk_cl_event_tickets_barcode);
        mIvEventImage = findViewById(R.id.presence_sdk_iv_event_image_barcode);
        mToolbar = findViewById(R.id.presence_sdk_ticket_access_toolbar);
        mToolbarEvent = findViewById(R.id.presence_sdk_ticket_access_toolbar_event);
        mToolbarEventDetails = findViewById(R.id.presence_sdk_ticket_access_toolbar_date);
        mToolbar.setNavigationOnClickListener(navigationListener);
        mBarcodePageNavigation = findViewById(R.id.presence_sdk_page_navigation_view);
        mTmxTabNavigationView = findViewById(R.id.presence_sdk_tab_navigation_view);
        mViewPager = findViewById(R.id.presence_sdk_ticket_access_view_pager);
        // With scrolling turned off, the outer page is changed through selectTab when a tab is
        // chosen.
        mViewPager.setCanScroll(false);

        // Must run after mClRoot, mToolbar and mBarcodePageNavigation are found, because the
        // insets listener reads all three.
        applyWindowInsetsToViews();

        // The extras are used without a null check; a missing "ticket_position" gives 0, a missing
        // superbowl flag gives false, and a missing file name gives "".
        final Bundle args = getIntent().getExtras();
        final int ticketPosition = args.getInt("ticket_position");
        final boolean superBowlOnly = args.getBoolean("filter_for_superbowl_only");
        final String storedTicketsFileName = args.getString("event_tickets", "");
        // The ticket list arrives in a file rather than in the intent itself; only the file name
        // comes in the extras.
        final List<TmxEventTicketsResponseBody.EventTicket> eventTickets = PresenceSdkFileUtils.retrieveTicketList(this, storedTicketsFileName);
        final String[] pageTitles = getResources().getStringArray(R.array.presence_sdk_ticket_access_tab_titles);

        TmxObjectDataStorage<TmxAlertMessageResponseObject> dataStorage = new TmxObjectDataStorage<>(this);

        TmxTicketAccessModel tmxTicketAccessModel = new TmxTicketAccessModel(dataStorage, pageTitles, eventTickets, ticketPosition,
                superBowlOnly);

        mPresenter = new TmxTicketAccessPresenter(tmxTicketAccessModel);
        mPresenter.setView(this);
        mPresenter.start(this);

        readExternalPermissioner.launchReadPermission();
        // Created after the permission request and given the same permissioner instance.
        screenshotObserver = new ScreenshotObserver(this, readExternalPermissioner);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered in onResume and unregistered in onPause, so updates broadcast
        // while the activity is paused are never seen here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_TICKETS);

        LocalBroadcastManager.getInstance(this).registerReceiver(ticketsUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ticketsUpdateReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        screenshotObserver.startListeningForScreenshots();
    }

    @Override
    public void onStop() {
        super.onStop();
        screenshotObserver.stopListeningForScreenshots();
    }

    /*
     * Global on back pressed handler that handles
     * both Activity navigation as well as nested
     * view pager navigation
     */
    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    @Override
    public void onTabChanged(TabLayout.Tab tab) {
        selectTab(tab);
    }

    @Override
    public void displayTicketsWithAddedValue(String[] tabTitles,
                                             List<TmxEventTicketsResponseBody.EventTicket> availableTickets,
                                             List<TmxEventTicketsResponseBody.EventTicket> addedValueTickets, int ticketPosition) {
        // Tabs are created from the same titles as the pages, so tab position i selects page i;
        // the listener is attached only after the tabs exist.
        mViewPager.setAdapter(new TicketPager(getSupportFragmentManager(), tabTitles, availableTickets, addedValueTickets, ticketPosition));
        mTmxTabNavigationView.createTabs(tabTitles);
        mTmxTabNavigationView.setTabNavigationListener(this);
    }

    @Override
    public void displayAlertMessage(TmxAlertMessageResponseObject alertMessageResponseObject) {
        DialogUtils.showAlertDialog(this, alertMessageResponseObject);
    }

    @Override
    public void displayTickets(List<TmxEventTicketsResponseBody.EventTicket> availableTickets, int ticketPosition) {
        // Passing null titles makes getCount return 1 and the title "Tickets"; the tab bar is
        // hidden because there is only one page.
        mViewPager.setAdapter(new TicketPager(getSupportFragmentManager(), null, availableTickets, ticketPosition));
        mTmxTabNavigationView.setVisibility(View.GONE);
    }

    @Override
    public void onBackgroundChanged(final String imageUrl, int vipColor, int currentItem) {
        // The ticket position is stored before the background changes, so the presenter already
        // holds the page now showing.
        mPresenter.updateTicketPosition(currentItem);
        mPresenter.backgroundChanged(imageUrl, vipColor);
    }

    /**
     * Handles the back press on the ticket display
     */
    @Override
    public void handleBackPressed(int currentPosition) {
        // "ticket_infos" carries the barcode page index; for example, 2 when the third ticket is
        // showing.
        Intent data = new Intent();
        data.putExtra("ticket_infos", currentPosition);
        this.setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void displayBackgroundImage(String imageUrl) {
        // Picasso loads the image asynchronously and shows the placeholder drawable if loading
        // fails.
        Picasso.get().load(imageUrl)
                .error(R.drawable.presence_sdk_placeholder_event_image)
                .into(mIvEventImage);
    }

    @Override
    public void displayVipColor(int vipColor) {
        // The bitmap is cleared first so that the VIP colour is not hidden behind an earlier event
        // image.
        mIvEventImage.setImageBitmap(null);
        mIvEventImage.setBackgroundColor(vipColor);
    }

    @Override
    public void displayEventTitle(String eventName, String eventDate, String eventVenue) {
        mToolbarEvent.setText(eventName);
        // For example, with date "Sat" and venue "Arena" both are shown through the format string;
        // with only "Arena" the venue alone is shown; with neither, the details line is hidden.
        if (!TextUtils.isEmpty(eventDate) && !TextUtils.isEmpty(eventVenue)) {
            mToolbarEventDetails.setVisibility(View.VISIBLE);
            mToolbarEventDetails.setText(getString(R.string.presence_sdk_event_date_venue, eventDate, eventVenue));
        } else if (!TextUtils.isEmpty(eventVenue)) {
            mToolbarEventDetails.setVisibility(View.VISIBLE);
            mToolbarEventDetails.setText(eventVenue);
        } else if (!TextUtils.isEmpty(eventDate)) {
            mToolbarEventDetails.setVisibility(View.VISIBLE);
            mToolbarEventDetails.setText(eventDate);
        } else {
            mToolbarEventDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void displayPageNavigation(boolean display) {
        mBarcodePageNavigation.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refreshTickets(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        Intent intent = new Intent(ACTION_UPDATE_AVAILABLE_TICKETS);
        Bundle args = new Bundle();
        // Uses the same fixed file name that getItem writes for page 0, so this overwrites the
        // file the barcode page was created from; receivers find the name under "event_tickets".
        PresenceSdkFileUtils.storeTicketList(getApplicationContext(), eventTickets, "presence_sdk_tickets_for_barcode_view.ser");
        args.putString("event_tickets", "presence_sdk_tickets_for_barcode_view.ser");
        intent.putExtra(BUNDLE_EXTRAS, args);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void sendAnalytics(TmxEventTicketsResponseBody.EventTicket eventTicket) {
        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.MYTICKETBARCODESCREENSHOWED");
        Bundle bundle = new Bundle();
        if (eventTicket != null) {
            // Host tickets report mDiscoEventId and other tickets report mEventId; a null ticket
            // sends the intent with no extras at all.
            bundle.putString("event_id", eventTicket.mIsHostTicket ? eventTicket.mDiscoEventId : eventTicket.mEventId);
            intent.putExtras(bundle);
        }
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(this);
        presenceEventAnalytics.sendAnalyticEvent(intent);
    }

    private void handleBackNavigation() {
        // The adapter is null until one of the display methods installs it, and until then back
        // presses are ignored.
        TicketPager ticketPager = (TicketPager) mViewPager.getAdapter();
        if (ticketPager == null)
            return;
        // Always asks page 0, the barcode pager, whichever tab is showing, and reports the current
        // item of its nested pager.
        PagerFragment pagerFragment = ticketPager.getRegisteredFragment(0);
        mPresenter.onBackPressed(pagerFragment.getViewPager().getCurrentItem());
    }

    private void selectTab(TabLayout.Tab tab) {
        // The page is switched before the navigation view is rebound, so the rebinding sees the
        // new page.
        mViewPager.setCurrentItem(tab.getPosition());
        setupPageNavigation(tab.getPosition());
    }

    private void setupPageNavigation(int currentItem) {
        TicketPager ticketPager = (TicketPager) mViewPager.getAdapter();
        if(ticketPager == null) {
            return;
        }
        // Null while the fragment for that position has not been instantiated or has already been
        // destroyed.
        PagerFragment pagerFragment = ticketPager.getRegisteredFragment(currentItem);
        if (pagerFragment == null) {
            return;
        }
        // Only page 0 keeps its nested position. For example, if the barcode pager is on item 3,
        // navigation starts at 3; on the voucher tab it starts at 0.
        int position = 0;
        if (currentItem == 0) {
            position = pagerFragment.getViewPager().getCurrentItem();
        }
        mBarcodePageNavigation.setViewPager(pagerFragment.getViewPager(), position);
    }

    private void applyWindowInsetsToViews() {
        // These flags lay the content out behind the status and navigation bars; the listener
        // below then adds the bar sizes back as margins and padding.
        mClRoot.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        ViewCompat.setOnApplyWindowInsetsListener(mClRoot, new OnApplyWindowInsetsListener() {

            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // update toolbar margins to handle translucent status bar
                ViewGroup.MarginLayoutParams lpToolbar = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
                // Insets are added to the existing layout margins, and the listener removes itself
                // after the first call so that later inset dispatches do not grow the margins
                // again.
                lpToolbar.topMargin += insets.getSystemWindowInsetTop();
                lpToolbar.leftMargin += insets.getSystemWindowInsetLeft();
                lpToolbar.rightMargin += insets.getSystemWindowInsetRight();
                mToolbar.setLayoutParams(lpToolbar);

                // The root's padding is the page navigation view's padding plus the side and
                // bottom insets; the top stays 0 because the toolbar margin already covers the
                // status bar.
                mClRoot.setPadding(mBarcodePageNavigation.getPaddingLeft() + insets.getSystemWindowInsetLeft(), 0,
                        mBarcodePageNavigation.getPaddingRight() + insets.getSystemWindowInsetRight(),
                        mBarcodePageNavigation.getPaddingBottom() + insets.getSystemWindowInsetBottom());

                // clean up to ensure insets are only handled once
                ViewCompat.setOnApplyWindowInsetsListener(mClRoot, null);
                // Consuming the insets keeps child views from applying them a second time.
                return insets.consumeSystemWindowInsets();
            }
        });
    }

    /**
     * The toolbar's navigation icon takes the same path as the system back button.
     */
    private final View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBackNavigation();
        }
    };

    /**
     * The base adapter does not expose its live fragments, so registeredFragments records each one
     * by position between instantiateItem and destroyItem.
     */
    private class TicketPager extends FragmentStatePagerAdapter {
        private SparseArray<PagerFragment> registeredFragments = new SparseArray<>();
        private String[] tabTitles;
        private List<TmxEventTicketsResponseBody.EventTicket> availableTickets;
        private List<TmxEventTicketsResponseBody.EventTicket> addedValueTickets;
        private int ticketPosition;

        TicketPager(FragmentManager fm, String[] tabTitles, List<TmxEventTicketsResponseBody.EventTicket> availableTickets,
                    List<TmxEventTicketsResponseBody.EventTicket> addedValueTickets, int ticketPosition) {
            super(fm);
            this.tabTitles = tabTitles;
            this.availableTickets = availableTickets;
            this.addedValueTickets = addedValueTickets;
            this.ticketPosition = ticketPosition;
        }

        /**
         * addedValueTickets stays null here; with null titles getCount is 1, so getItem is only
         * called with 0 and never reads it.
         */
        TicketPager(FragmentManager fm, String[] tabTitles, List<TmxEventTicketsResponseBody.EventTicket> availableTickets,
                    int ticketPosition){
            super(fm);
            this.tabTitles = tabTitles;
            this.availableTickets = availableTickets;
            this.ticketPosition = ticketPosition;
        }

        @Override
        public Fragment getItem(final int i) {
            // Page 0 writes the available tickets to a file and passes that file name plus the
            // start position; any other page writes the added-value tickets under a separate name.
            if (i == 0) {
                if (PresenceSdkFileUtils.storeTicketList(getApplicationContext(), availableTickets, "presence_sdk_tickets_for_barcode_view.ser")) {
                    Log.e(TAG, "Failure to write ticket list to serialized file to deliver them to barcode view");
                }

                return TmxTicketBarcodePagerView.newInstance("presence_sdk_tickets_for_barcode_view.ser",
                        ticketPosition);
            }

            if (PresenceSdkFileUtils.storeTicketList(getApplicationContext(), addedValueTickets, "presence_sdk_vouchers_for_barcode_view.ser")) {
                Log.e(TAG, "Failure to write voucher list to serialized file to deliver them to barcode view");
            }

            return TmxVoucherPagerView.newInstance("presence_sdk_vouchers_for_barcode_view.ser");
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            final PagerFragment fragment = (PagerFragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            if (position == 0) {
                // Deferred because the adapter commits the fragment transaction only in
                // finishUpdate, after instantiateItem returns, so the fragment's view and nested
                // pager do not exist yet at this point.
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupPageNavigation(position);
                    }
                }, 300);
            }
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removing the entry makes getRegisteredFragment return null for this page, a case
            // setupPageNavigation checks for.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        PagerFragment getRegisteredFragment(final int position) {
            return registeredFragments.get(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // tabTitles is null in single-page mode, which shows the fixed "Tickets" title.
            return tabTitles != null ? tabTitles[position] : "Tickets";
        }

        @Override
        public int getCount() {
            return tabTitles != null ? tabTitles.length : 1;
        }
    }

    private final BroadcastReceiver ticketsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rejects null intents and any action other than ACTION_UPDATE_TICKETS.
            if (intent == null || intent.getAction() == null || !intent.getAction().equals(ACTION_UPDATE_TICKETS)) {
                return;
            }
            Bundle args = intent.getBundleExtra(BUNDLE_EXTRAS);
            if (args != null) {
                String eventTicketFileName = args.getString("event_tickets");
                if (TextUtils.isEmpty(eventTicketFileName)) {
                    Log.e(TAG, "Error retrieving file name where updated event tickets are stored.");
                    return;
                }
                List<TmxEventTicketsResponseBody.EventTicket> tickets =
                        PresenceSdkFileUtils.retrieveTicketList(TmxTicketAccessPagerView.this.getApplicationContext(), eventTicketFileName);
                // An empty list from the file is ignored, so the tickets already shown stay in
                // place.
                if (!tickets.isEmpty()) {
                    mPresenter.swapTickets(tickets);
                }
            }
        }
    };
}
