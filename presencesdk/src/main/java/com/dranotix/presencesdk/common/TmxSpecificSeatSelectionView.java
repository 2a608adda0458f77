/*
 * Shows the user's event tickets grouped by seat group in a list and lets them pick seats for a
 * resale or transfer flow, inside one of two parent dialog fragments. The ticket data is read from
 * a file named in the fragment arguments. A presenter groups those tickets and uses this class's
 * View methods to fill the list, set the title, apply selections and raise warning dialogs. Taps
 * in the list go to the presenter. The chosen tickets go up to the hosting dialog, where they
 * enable the resale next button or update the transfer selection.
 */
package com.dranotix.presencesdk.common;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.localization.LocalizationFacade;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.transfer.TmxTransferDialogView;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.StringReader;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TmxSpecificSeatSelectionView extends Fragment
        implements TmxSpecificSeatGroupAdapter.GroupSelectedListener, TmxSeatSelectionContract.View {

    /**
     * Argument key for the serialized TicketOperation; the ticket file name uses its own literal
     * key, which newInstance and getEventTickets must keep in step.
     */
    private static final String TICKET_OPERATION = "ticket_operation";
    private static final String TAG = TmxSpecificSeatSelectionView.class.getSimpleName();

    /**
     * onCreateView sets at most one of these two parent references, depending on which dialog
     * hosts this fragment; the other stays null, and the View callbacks below check each one
     * before use.
     */
    private TmxResaleDialogView resaleParentFragment;
    private TmxTransferDialogView transferParentFragment;
    private RecyclerView groupSeatSelectionRv;
    private TextView titleTv;
    private TmxSeatSelectionPresenter mPresenter;

    public enum TicketOperation {
        TRANSFER,
        RESELL
    }

    /**
     * Only the file name goes into the arguments Bundle, not the tickets themselves;
     * getEventTickets reads the list back from that file when the presenter is started.
     */
    public static TmxSpecificSeatSelectionView newInstance(String fileName, TicketOperation operation) {
        TmxSpecificSeatSelectionView fragment = new TmxSpecificSeatSelectionView();
        Bundle argument = new Bundle();
        argument.putString("event_tickets", fileName);
        argument.putSerializable(TICKET_OPERATION, operation);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built once per fragment instance here rather than once per view, so it
        // survives view recreation and is bound to each new view in onViewCreated.
        ConfigManager configManager = ConfigManager.getInstance(getContext());
        StringReader stringReader = new StringReader(getContext());
        LocalizationFacade localizationFacade = new LocalizationFacade(getContext());
        mPresenter = new TmxSeatSelectionPresenter(
                new TmxSeatSelectionModel(localizationFacade.buildLocalization(), configManager, stringReader));
    }

    @Nullable
    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_specific_seat_selection,
                container, false);

        titleTv = view.findViewById(R.id.presence_sdk_seat_selection_title);

        // When the resale dialog hosts this page, the page takes over the dialog's next button:
        // the button gets the set-price label, stays disabled until selectSeats reports at least
        // one ticket, and its click runs onResaleNextClickListener. The transfer dialog needs no
        // setup here and only receives selections later.
        if (getParentFragment() != null && getParentFragment() instanceof TmxResaleDialogView) {
            resaleParentFragment = (TmxResaleDialogView) getParentFragment();
            resaleParentFragment.setForwardText(getString(R.string.presence_sdk_set_price));
            resaleParentFragment.setHeight(496);
            resaleParentFragment.setNextBtnEnabled(false);
            resaleParentFragment.setOnNextClickListener(onResaleNextClickListener);
        } else if (getParentFragment() != null && getParentFragment() instanceof TmxTransferDialogView) {
            transferParentFragment = (TmxTransferDialogView) getParentFragment();
        }
        List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(titleTv);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPresenter.setView(this);
        // These reads happen before groupSeatSelectionRv is reassigned. On a first view there is
        // no RecyclerView yet, so they give an empty key and an empty list. On a recreated view
        // they query the previous RecyclerView's adapter and carry its selection into the new
        // start call.
        String savedGroupKey = getSelectedGroupKey();
        List<EventTicket> savedTickets = getSelectedTickets();
        groupSeatSelectionRv = view.findViewById(
                R.id.presence_sdk_group_seat_selection_rv);

        // start hands the tickets, the operation (null if the arguments are missing) and any
        // carried-over selection to the presenter; the View methods below are how the results get
        // drawn.
        mPresenter.start(getEventTickets(), getTicketOperation(),
                savedGroupKey, savedTickets);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the resale parent reference once the view is gone, so that showNextPage and
        // selectSeats no longer touch that dialog.
        resaleParentFragment = null;
    }

    @NonNull
    private List<EventTicket> getEventTickets() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String fileName = arguments.getString("event_tickets");
            if (TextUtils.isEmpty(fileName)) {
                Log.e(TAG, "Error fetching file name where event tickets are stored.");
            }
            List<EventTicket> eventTickets = PresenceSdkFileUtils.retrieveTicketList(getContext(), fileName);
            if (eventTickets == null) {
                return new ArrayList<>();
            }
            return eventTickets;
        }
        return new ArrayList<>();
    }

    @Nullable
    private TicketOperation getTicketOperation() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return (TicketOperation) arguments.getSerializable(TICKET_OPERATION);
        }
        return null;
    }

    @NonNull
    private List<EventTicket> getSelectedTickets() {
        if (groupSeatSelectionRv == null || groupSeatSelectionRv.getAdapter() == null) {
            return new ArrayList<>();
        }
        TmxSpecificSeatGroupAdapter adapter =
                (TmxSpecificSeatGroupAdapter) groupSeatSelectionRv.getAdapter();
        return adapter.getSelectedTickets();
    }

    @NonNull
    private String getSelectedGroupKey() {
        if (groupSeatSelectionRv == null || groupSeatSelectionRv.getAdapter() == null) {
            return "";
        }
        TmxSpecificSeatGroupAdapter adapter =
                (TmxSpecificSeatGroupAdapter) groupSeatSelectionRv.getAdapter();
        return adapter.getSelectedGroupKey();
    }

    @Override
    public void onSeatGroupSelected(String clickedGroupKey, EventTicket clickedTicket,
            String currentSelectedGroupKey,
            List<EventTicket> currentSelectedTickets) {
        // Adapter taps always reach the presenter with the flag set to true; the Yes button in
        // showDialogDifferentGroupsWarning repeats this call with false, after the user has agreed
        // to switch groups.
        mPresenter.onSeatGroupSelected(
                clickedGroupKey,
                clickedTicket,
                true,
                currentSelectedGroupKey,
                currentSelectedTickets);
    }

    /**
     * onCreateView installs this as the resale dialog's next-button handler; it sends the
     * adapter's current selection to the presenter, which can answer with showNextPage.
     */
    private View.OnClickListener onResaleNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPresenter != null) {
                mPresenter.onResaleClick(getSelectedTickets());
            }
        }
    };

    // ===========
    // View
    // ===========

    @Override
    public void showNextPage(@NonNull List<EventTicket> selectedTickets) {
        // Only the resale flow has a next page here; in the transfer flow this call does nothing.
        if (resaleParentFragment != null) {
            resaleParentFragment.setSelectedTickets(selectedTickets);
            resaleParentFragment.showNextPage();
        }
    }

    @Override
    public void showSeats(Map<String, List<EventTicket>> hashMap, String seatingMessage) {
        // The presenter may call back after the fragment is detached; without an activity there is
        // no context for the layout manager, adapter or divider, so the call is skipped.
        if (getActivity() == null) {
            return;
        }
        // Every call sets a fresh layout manager and adapter, so any selection held by the
        // previous adapter is gone until selectSeats is called again.
        groupSeatSelectionRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupSeatSelectionRv.setAdapter(
                new TmxSpecificSeatGroupAdapter(getActivity(), hashMap, this,
                        seatingMessage));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getActivity(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.presence_sdk_seat_selection_divider);
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);
        }
        // showSeats can run more than once on the same RecyclerView, for example when the No
        // button of the group warning restarts the presenter; the count check keeps dividers from
        // stacking up.
        if (groupSeatSelectionRv.getItemDecorationCount() == 0) {
            groupSeatSelectionRv.addItemDecoration(dividerItemDecoration);
        }
    }

    @Override
    public void showTitle(int titleRes) {
        titleTv.setText(titleRes);
    }

    @Override
    public void selectSeats(String selectedGroupKey, List<EventTicket> selectedTickets) {
        ((TmxSpecificSeatGroupAdapter) groupSeatSelectionRv.getAdapter())
                .setGroupTicketSelected(selectedGroupKey, selectedTickets);
        if (selectedTickets.size() > 0 && resaleParentFragment != null) {
            resaleParentFragment.setNextBtnEnabled(true);
        } else if (resaleParentFragment != null) {
            resaleParentFragment.setNextBtnEnabled(false);
        }
        if (transferParentFragment != null) {
            transferParentFragment.setSelectedTickets(selectedTickets);
        }
    }

    @Override
    public void showDialogContiguousSeatsError() {
        if (getActivity() == null) {
            return;
        }
        // The dialog can't be cancelled by back or by an outside tap, so OK is the only way to
        // close it. Fonts are applied after show(), because the dialog's message view and buttons
        // are looked up from the shown dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(R.string.presence_sdk_contigious_seats_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.presence_sdk_okay, (dialog, which) -> dialog.dismiss())
                .show();
        AppCompatTextView tvMessage = alertDialog.findViewById(android.R.id.message);
        Button positivButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(tvMessage);
        widgetsToSetFont.add(positivButton);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
    }

    @Override
    public void showDialogDifferentGroupsWarning(String groupKey,
            EventTicket ticket,
            String currentSelectedGroupKey,
            List<EventTicket> currentSelectedTickets) {
        if (getActivity() == null) {
            return;
        }
        // Yes sends the tapped group and ticket to the presenter again with the flag set to false.
        // No restarts the presenter from the ticket file, passing the selection the current
        // adapter still holds, and then dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setTitle(R.string.presence_sdk_seats_different_group_title)
                .setMessage(R.string.presence_sdk_seats_different_group_message)
                .setCancelable(false)
                .setPositiveButton(R.string.presence_sdk_yes, (dialog, which) -> {
                    mPresenter.onSeatGroupSelected(
                            groupKey,
                            ticket,
                            false,
                            currentSelectedGroupKey,
                            currentSelectedTickets);
                })
                .setNegativeButton(R.string.presence_sdk_no, (dialog, which) -> {
                    mPresenter.start(getEventTickets(), getTicketOperation(),
                            getSelectedGroupKey(), getSelectedTickets());
                    dialog.dismiss();
                })
                .show();

        AppCompatTextView tvMessage = alertDialog.findViewById(android.R.id.message);
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(tvMessage);
        widgetsToSetFont.add(positiveButton);
        widgetsToSetFont.add(negativeButton);

        TypeFaceUtil.setTypeFace(widgetsToSetFont);
    }
}
