/*
 * Fragment that opens the external resale flow for a saved set of event tickets. newInstance
 * stores the name of the file that holds the ticket list. onCreate reads that file and builds a
 * model and a presenter around the order id it finds. onViewCreated then binds and starts the
 * presenter, passing the host activity captured in onAttach. The fragment lifecycle runs onAttach
 * before onCreate and onViewCreated, which is what ensures mTmxBaseActivity is set before start
 * runs.
 */
package com.dranotix.presencesdk.resale.resalesdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.common.TmxSpecificSeatSelectionView;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.localization.LocalizationFacade;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.StringReader;

import java.util.ArrayList;
import java.util.List;

public class TmxResaleSdkView extends Fragment {

    private static final String TICKET_OPERATION = "ticket_operation";

    private TmxResaleDialogView resaleParentFragment;
    private TmxBaseActivity mTmxBaseActivity;
    private TmxResaleSdkPresenter mPresenter;


    /**
     * fileName names the stored ticket list that getEventTickets reads back. The ticket operation
     * is stored in the arguments under TICKET_OPERATION.
     */
    public static TmxResaleSdkView newInstance(String fileName, TmxSpecificSeatSelectionView.TicketOperation ticketOperation) {
        TmxResaleSdkView fragment = new TmxResaleSdkView();
        Bundle args = new Bundle();
        args.putString("event_tickets", fileName);
        args.putSerializable(TICKET_OPERATION, ticketOperation);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every dependency comes from the fragment's context, which is attached by the time
        // onCreate runs.
        ConfigManager configManager = ConfigManager.getInstance(getContext());
        StringReader stringReader = new StringReader(getContext());
        LocalizationFacade localizationFacade = new LocalizationFacade(getContext());
        TokenManager tokenManager = TokenManager.getInstance(getContext());
        // Only the first ticket's order id is used. With no tickets no presenter is created
        // and the view stays empty.
        List<TmxEventTicketsResponseBody.EventTicket> tickets = getEventTickets();
        if (tickets.isEmpty()) {
            Log.e("TMXResaleSdkView", "No event tickets found to open resale.");
            return;
        }
        String orderId = tickets.get(0).mOrderId;
        TmxResaleSdkModel model = new TmxResaleSdkModel(
                localizationFacade.buildLocalization(),
                configManager,
                stringReader,
                orderId,
                tokenManager);
        mPresenter = new TmxResaleSdkPresenter(model);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_specific_seat_selection, container, false);
        // This cast requires the parent to be a TmxResaleDialogView. A parent of any other type
        // throws ClassCastException, and having no parent leaves the field null.
        resaleParentFragment = (TmxResaleDialogView) getParentFragment();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is null when onCreate found no tickets, and in that case nothing is bound
        // or started.
        if (mPresenter == null) {
            return;
        }
        mPresenter.setView(this);
        mPresenter.start(mTmxBaseActivity);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting activity must be a TmxBaseActivity, or this cast throws. The activity is
        // later passed to the presenter's start.
        mTmxBaseActivity = (TmxBaseActivity) context;
    }

    /**
     * This never returns null: missing arguments and a null result from the file read both give an
     * empty list.
     */
    @NonNull
    private List<TmxEventTicketsResponseBody.EventTicket> getEventTickets() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String fileName = bundle.getString("event_tickets");
            // An empty name is only logged; the file read below still runs with it.
            if (TextUtils.isEmpty(fileName)) {
                Log.e("TMXResaleSdkView", "Error fetching file name where event tickets are stored.");
            }
            List<TmxEventTicketsResponseBody.EventTicket> tickets = PresenceSdkFileUtils.retrieveTicketList(getContext(), fileName);
            if (tickets == null) {
                return new ArrayList<>();
            }
            return tickets;
        } else {
            return new ArrayList<>();
        }
    }

}
