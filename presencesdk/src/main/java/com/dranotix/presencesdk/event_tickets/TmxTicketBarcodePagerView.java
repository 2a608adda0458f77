/*
 * Hosts a swipeable pager of barcode tickets inside a host activity. newInstance stores a ticket
 * file name and start page as arguments, and onCreate loads the ticket list from that file and
 * builds the model and presenter. onCreateView attaches this view, then onViewCreated binds the
 * pager and starts the presenter; this order matters because the presenter's calls reach the
 * pager. While resumed, a local broadcast can deliver a new ticket file, which is swapped in at
 * the current page. Background changes go to the host through the listener it implements.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.customui.dialog.AuroraDialog;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.SimpleWebView;

import java.util.List;

public final class TmxTicketBarcodePagerView extends Fragment implements TmxTicketBarcodePagerContract.View, TmxTicketAccessPagerView.PagerFragment, ViewPager.OnPageChangeListener {
    private final static String TAG = TmxTicketBarcodePagerView.class.getSimpleName();
    /**
     * Key for the time-changed flag that the pager model reads and clears, kept in the preferences
     * file named by TIME_CHANGED_FILENAME.
     */
    public static final String TIME_CHANGED_PREF = "time_changed_pref";
    public static final String TIME_CHANGED_FILENAME = "time_changed";
    /**
     * Key for the last time the time prompt was shown, in epoch milliseconds.
     */
    final static String NTP_POPUP_TIME = "ntp_popup_time";

    /**
     * Minimum gap between two time prompts, compared against the value stored under
     * NTP_POPUP_TIME.
     */
    final static long NTP_POPUP_DELAY = 1800000; //30 * 60 * 1000 millis;
    static final String BARCODE_HOW_TO_URL = "https://help.dranotix.com/s/article/MobileEntry";

    @SuppressWarnings("SingleStatementInBlock")
    public static TmxTicketBarcodePagerView newInstance(String fileName, int startPosition) {
        TmxTicketBarcodePagerView ticketBarcodePagerView = new TmxTicketBarcodePagerView();
        if (!TextUtils.isEmpty(fileName)) {
            Bundle bundle = new Bundle();
            bundle.putString("event_tickets", fileName);
            bundle.putInt("ticket_position", startPosition);
            ticketBarcodePagerView.setArguments(bundle);
        }
        return ticketBarcodePagerView;
    }

    private ViewPager mVpEventTicketBarcodes;
    private TmxTicketBarcodePagerContract.BackgroundChangeListener mOnBackgroundChangeListener;
    private TmxTicketBarcodePagerPresenter mPresenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is only logged, and the listener stays null.
        try {
            mOnBackgroundChangeListener = (TmxTicketBarcodePagerContract.BackgroundChangeListener) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "Parent must implement the interface", e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // Without arguments or a context no presenter is created; the later lifecycle methods
        // check for that.
        if (arg == null || getContext() == null) return;
        String fileName = arg.getString("event_tickets", "");
        List<TmxEventTicketsResponseBody.EventTicket> availableTickets = PresenceSdkFileUtils.retrieveTicketList(getContext(), fileName);
        int index = arg.getInt("ticket_position");
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(TIME_CHANGED_FILENAME, Context.MODE_PRIVATE);
        TmxTicketBarcodePagerModel model = new TmxTicketBarcodePagerModel(availableTickets, index, sharedPreferences);
        mPresenter = new TmxTicketBarcodePagerPresenter(model);
        // Moved from 002's pager: the first rotating barcode opens the FTUE explainer once.
        SharedPreferences ftuePrefs = getContext().getSharedPreferences("presence_sdk_event_tickets_prefs", Context.MODE_PRIVATE);
        // The explainer opens only when the start ticket is in range and uses a rotating barcode.
        // The visited flag is written first, so it opens just once while that preference remains.
        if (availableTickets != null && index >= 0 && index < availableTickets.size()
                && availableTickets.get(index).isRotatingBarcode() && !ftuePrefs.getBoolean("barcode_pdf417_visited", false)) {
            ftuePrefs.edit().putBoolean("barcode_pdf417_visited", true).apply();
            startActivity(new Intent(getContext(), FtueRotatingBarcodeView.class));
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is set here, before onViewCreated starts the presenter.
        if (mPresenter != null) mPresenter.setView(this);
        return inflater.inflate(R.layout.presence_sdk_activity_event_tickets_barcodes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager must be assigned before start, since start calls displayTickets and
        // displayBackgroundImage, which both use it.
        mVpEventTicketBarcodes = view.findViewById(R.id.presence_sdk_vp_event_tickets_barcode);
        mVpEventTicketBarcodes.addOnPageChangeListener(this);
        if (mPresenter != null) mPresenter.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null) return;
        // Registered in onResume and removed in onPause, so ticket updates are handled only while
        // this fragment is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dranotix.presence.action.UPDATE_AVAILABLE_TICKETS");
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(ticketsUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getContext() == null) return;
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(ticketsUpdateReceiver);
    }

    @Override
    public void displayTickets(List<TmxEventTicketsResponseBody.EventTicket> availableTickets, int currentPosition) {
        // A fresh adapter is built on every call, replacing the old page set, and the current item
        // is then restored; a swap at page 2 stays on page 2.
        BarcodeTicketPager mAdapter = new BarcodeTicketPager(getChildFragmentManager(), availableTickets);
        mVpEventTicketBarcodes.setAdapter(mAdapter);
        mVpEventTicketBarcodes.setCurrentItem(currentPosition);
    }

    @Override
    public void displayBackgroundImage(String imageUrl, int vipColor) {
        // Reports the pager's current item, which displayTickets has just set.
        mOnBackgroundChangeListener.onBackgroundChanged(imageUrl, vipColor
                , getViewPager().getCurrentItem());
    }

    @Override
    public void showTOTPModal() {
        Context context = getContext();
        if (context == null) return;
        AuroraDialog dlg = new AuroraDialog(context);
        dlg.setTitle(R.string.presence_sdk_update_time_title);
        dlg.setText(context.getResources().getString(R.string.presence_sdk_update_time_message));
        dlg.addButton(context.getResources().getString(R.string.presence_sdk_okay), AuroraDialog.ButtonStyle.COLOR);
        dlg.show();
    }

    @Override
    public ViewPager getViewPager() {
        return mVpEventTicketBarcodes;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Prompts accessibility services to move focus onto the newly shown page.
        mVpEventTicketBarcodes.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no implementation return
    }

    private class BarcodeTicketPager extends FragmentStatePagerAdapter {

        private List<TmxEventTicketsResponseBody.EventTicket> availableTickets;

        BarcodeTicketPager(FragmentManager fm, List<TmxEventTicketsResponseBody.EventTicket> availableTickets) {
            super(fm);
            this.availableTickets = availableTickets;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Each page receives its own ticket serialized into its arguments.
            bundle.putSerializable("ticket_info_object_key", availableTickets.get(position));
            return TmxTicketBarcodeView.newInstance(bundle);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pushes the ticket at the pager's current item into the existing page. It then
            // returns the default unchanged position, which keeps that fragment.
            TmxTicketBarcodeView tmxTicketBarcodeView = (TmxTicketBarcodeView) object;
            tmxTicketBarcodeView.updateTickets(availableTickets.get(mVpEventTicketBarcodes.getCurrentItem()));
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return availableTickets == null ? 0 : availableTickets.size();
        }
    }

    private final BroadcastReceiver ticketsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast carrying an extras bundle with a non-empty file name is processed;
            // anything else is ignored or logged.
            if (intent == null || intent.getAction() == null) return;
            if (intent.getAction().equals("com.dranotix.presence.action.UPDATE_AVAILABLE_TICKETS")) {
                Bundle bundle = intent.getBundleExtra("extras");
                if (bundle == null) return;
                String fileName = bundle.getString("event_tickets");
                if (TextUtils.isEmpty(fileName)) {
                    Log.e(TAG, "Error retrieving file name where event tickets are stored.");
                    return;
                }
                List<TmxEventTicketsResponseBody.EventTicket> availableTicketsInfo = PresenceSdkFileUtils.retrieveTicketList(getContext(), fileName);
                // A null or empty list is ignored and the current pages stay. Otherwise the swap
                // keeps the page the user is on.
                if (mPresenter != null && availableTicketsInfo != null && !availableTicketsInfo.isEmpty())
                    mPresenter.swapTickets(availableTicketsInfo, mVpEventTicketBarcodes.getCurrentItem());
            }
        }
    };

    static void startFTUEBarcodeURL(Context context) {
        // Opens the barcode how-to help page in the SDK's web view activity with a localized
        // title.
        Intent launchIntent = new Intent(context, SimpleWebView.class);
        launchIntent.putExtra("simple_webView_URL", BARCODE_HOW_TO_URL);
        launchIntent.putExtra("simple_webView_TITLE", context.getResources().getString(R.string.presence_sdk_ftue_barcode_how_to_use));
        context.startActivity(launchIntent);
    }
}
