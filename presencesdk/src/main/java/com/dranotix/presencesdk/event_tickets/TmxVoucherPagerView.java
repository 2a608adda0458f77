/*
 * Shows a swipeable set of voucher barcodes for tickets stored in a local file whose name arrives
 * in the fragment arguments. onViewCreated reads the ticket list from that file, wraps it in
 * TmxVoucherModel and hands it to TmxVoucherPagerPresenter, which fills the ViewPager through
 * displayVouchers. While the fragment is resumed, a local broadcast receiver listens for ticket
 * updates, reloads the list from the file named in the broadcast and asks the presenter to swap
 * vouchers at the current page. A presenter exists only when arguments were given, so the receiver
 * checks for it.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket.AddedValue;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.List;

/**
 * Fragment used to display voucher barcodes.
 */
public final class TmxVoucherPagerView extends Fragment implements TmxTicketAccessPagerView.PagerFragment,
                                                                        TmxVoucherPagerContract.View {
    private static final String TAG = TmxVoucherPagerView.class.getSimpleName();

    private ViewPager mVoucherViewPager;

    private TmxVoucherPagerPresenter mPresenter;

    /**
     * The file name is stored under the event_tickets key only when it is non-empty. Without it,
     * the fragment has no arguments and onViewCreated stops before creating a presenter.
     */
    public static TmxVoucherPagerView newInstance(String voucherStoreFileName) {
        TmxVoucherPagerView tmxVoucherPagerView = new TmxVoucherPagerView();
        if (!TextUtils.isEmpty(voucherStoreFileName)) {
            Bundle bundle = new Bundle();
            bundle.putString("event_tickets", voucherStoreFileName);
            tmxVoucherPagerView.setArguments(bundle);
        }
        return tmxVoucherPagerView;
    }

    @Override
    public ViewPager getViewPager() {
        return mVoucherViewPager;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_sdk_fragment_voucher_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The pager is looked up before the argument check, so getViewPager returns it even when
        // no vouchers load.
        mVoucherViewPager = view.findViewById(R.id.viewpager_vouchers);

        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String storedVoucherFileName = args.getString("event_tickets", "");

        TmxListDataStorage<EventTicket> dataFile =
            new TmxListDataStorage<>(getContext(), EventTicket.class);

        final List<EventTicket> eventVouchers =
                dataFile.getLatestKnownDataFromLocalFile(storedVoucherFileName);

        // A failed read is only logged, and the null list is still passed to the model.
        if (eventVouchers == null) {
            Log.e(TAG, "Failure to read voucher list from serialized file to deliver them to barcode view");
        }

        TmxVoucherModel voucherModel = new TmxVoucherModel(eventVouchers);

        mPresenter = new TmxVoucherPagerPresenter(voucherModel);

        mPresenter.setView(this);

        // start runs after setView, so the presenter already has this fragment when it delivers
        // vouchers.
        mPresenter.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a context there is no LocalBroadcastManager to register with, so nothing is
        // done.
        if (this.getContext() == null) {
            return;
        }

        // Registration here is paired with removal in onPause, so updates arrive only while the
        // fragment is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dranotix.presence.action.UPDATE_AVAILABLE_TICKETS");
        LocalBroadcastManager
                .getInstance(this.getContext())
                .registerReceiver(voucherUpdatesReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.getContext() == null) {
            return;
        }

        // Undoes the registration made in onResume.
        LocalBroadcastManager
                .getInstance(this.getContext())
                .unregisterReceiver(voucherUpdatesReceiver);
    }

    @Override
    public void displayVouchers(List<AddedValue> vouchers, int currentPosition) {
        // Each call builds a new adapter, which replaces every page.
        VoucherAdapter voucherAdapter = new VoucherAdapter(getContext(), vouchers);
        mVoucherViewPager.setAdapter(voucherAdapter);
        // The requested page is selected only if it still exists; with fewer vouchers than that
        // index, the pager keeps its default page.
        if (currentPosition < voucherAdapter.getCount()) {
            mVoucherViewPager.setCurrentItem(currentPosition);
        }
    }

    private final BroadcastReceiver voucherUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the ticket-update action is handled. Its extras bundle carries the ticket file
            // name under the same event_tickets key that newInstance uses.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.dranotix.presence.action.UPDATE_AVAILABLE_TICKETS")) {
                Bundle args = intent.getBundleExtra("extras");
                if (args != null) {
                    String fileName = args.getString("event_tickets");

                    if (TextUtils.isEmpty(fileName)) {
                        Log.e(TAG, "Error fetching file name where event tickets are stored.");
                        return;
                    }

                    List<EventTicket> tickets = PresenceSdkFileUtils.retrieveTicketList(getContext(), fileName);
                    // The swap is skipped when no presenter was created or the reloaded list is
                    // empty. The pager's current index is passed along with the tickets.
                    if (mPresenter != null && !tickets.isEmpty()) {
                        mPresenter.swapVouchers(tickets, mVoucherViewPager.getCurrentItem());
                    }
                }
            }
        }
    };

    /**
     * Builds one TmxVoucherView per voucher on demand. The returned view also serves as the page
     * key, which isViewFromObject compares by identity.
     */
    private static class VoucherAdapter extends PagerAdapter {
        private Context context;
        private List<AddedValue> vouchers;

        VoucherAdapter(Context context, List<AddedValue> vouchers) {
            this.context = context;
            this.vouchers = vouchers;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            TmxVoucherView voucherView = new TmxVoucherView(context);
            AddedValue voucher = vouchers.get(position);
            voucherView.setTitle(voucher.label);
            voucherView.setBarcode(voucher.barcode);
            container.addView(voucherView);

            return voucherView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // A null or empty list gives zero pages.
            return vouchers != null && !vouchers.isEmpty() ? vouchers.size() : 0;
        }
    }
}
