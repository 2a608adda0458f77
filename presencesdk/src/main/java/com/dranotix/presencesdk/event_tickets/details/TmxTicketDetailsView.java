/*
 * A dialog fragment that shows one event ticket's details as a list or a grid, with a close button
 * in a themed toolbar. newInstance stores the column count, the ticket and a pager position as
 * arguments. onCreate reads them back to build the model and presenter before any view exists.
 * onCreateView inflates the layout, sets up the toolbar and RecyclerView, and only then binds and
 * starts the presenter, which reaches back through the view callbacks. The context captured in
 * onAttach is used for layout, drawables and the adapter, and is cleared again in onDetach.
 */
package com.dranotix.presencesdk.event_tickets.details;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.Objects;

public class TmxTicketDetailsView extends DialogFragment implements TmxTicketDetailsContract.View {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Package-visible, unlike the other two argument keys, so other classes in this package can
     * read the ticket from the arguments.
     */
    static final String TICKET_DETAILS_INFO_KEY = "ticket_details_info_key";
    private static final String PAGER_POSITION = "pager_position";
    /**
     * Pager position copied from the arguments in initPresenter; it is only read back through
     * getPosition and stays 0 when there are no arguments.
     */
    private int mPosition;

    private TmxTicketDetailsPresenter mPresenter;

    private RecyclerView m_rvTicketDetails;

    private TmxTicketDetailsAdapter mAdapter;
    /**
     * Non-null only between onAttach and onDetach, so layout, drawable and adapter setup must
     * happen while the fragment is attached.
     */
    private Context mContext;

    public static TmxTicketDetailsView newInstance(int columnCount,
                                                   @NonNull TmxEventTicketsResponseBody.EventTicket ticketDetails,
                                                   int position) {

        TmxTicketDetailsView fragment = new TmxTicketDetailsView();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        // putSerializable requires EventTicket to be Serializable; the same ticket comes back
        // through getSerializable in initPresenter.
        args.putSerializable(TICKET_DETAILS_INFO_KEY, ticketDetails);
        args.putInt(PAGER_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog style has to be set before the dialog is created, which is why it is set here
        // rather than in onStart.
        setStyle(STYLE_NORMAL, R.style.PresenceSdkAppTheme_Dialog);
        // Builds the presenter here so it already exists when onCreateView calls setView and
        // start.
        initPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog, so the window setup is
        // skipped in that case.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        window.setWindowAnimations(R.style.PresenceSdkAppTheme_Dialog_WindowAnimations);
        CommonUtils.changeStatusBarColor(window, getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_ticketdetailsitem_list, container, false);
        // The toolbar and m_rvTicketDetails are set up before the presenter is bound and started,
        // so callbacks such as displayTicketDetails find the RecyclerView already assigned.
        initToolbar(view);
        setTicketLayout(view);
        mPresenter.setView(this);
        mPresenter.start();
        return view;
    }

    private void initPresenter() {
        // Without arguments, columnCount stays 0 and ticketDetails stays null, so the
        // requireNonNull below throws; the fragment must therefore be created through newInstance.
        int columnCount = 0;
        TmxEventTicketsResponseBody.EventTicket ticketDetails = null;
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            ticketDetails = (TmxEventTicketsResponseBody.EventTicket) getArguments().getSerializable(TICKET_DETAILS_INFO_KEY);
            mPosition = getArguments().getInt(PAGER_POSITION);
        }
        TmxTicketDetailsModel model = new TmxTicketDetailsModel(Objects.requireNonNull(ticketDetails), columnCount);
        mPresenter = new TmxTicketDetailsPresenter(Objects.requireNonNull(model));
    }


    private void setTicketLayout(@NonNull View view) {

        m_rvTicketDetails = view.findViewById(R.id.presence_sdk_ticket_details_list);

        // A column count of 0 or 1 gives a single linear list, and anything above 1 gives a grid
        // with that many spans (for example 3 gives three columns).
        if (mPresenter.getColumnCount() <= 1) {
            m_rvTicketDetails.setLayoutManager(new LinearLayoutManager(mContext));
        } else {
            m_rvTicketDetails.setLayoutManager(new GridLayoutManager(mContext, mPresenter.getColumnCount()));
        }
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        // requireNonNull makes a missing divider drawable fail right away instead of passing null
        // to setDrawable.
        dividerItemDecoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(mContext, R.drawable.presence_sdk_ticket_details_divider)));
        m_rvTicketDetails.addItemDecoration(dividerItemDecoration);
        m_rvTicketDetails.setHasFixedSize(true);
    }

    private void initToolbar(@NonNull View view) {
        Toolbar toolbar = view.findViewById(R.id.presence_sdk_tb_ticket_details);
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getHeaderColor(getContext()));
        toolbar.setTitleTextColor(PresenceSdkThemeUtil
                .getTheme(getContext()).getColor());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Drawable navigationDrawable;
        // Dark theme gets the black cancel icon and every other theme the white one.
        if (PresenceSdkThemeUtil.getTheme(mContext) == PresenceSdkTheme.DARK) {
            navigationDrawable = ContextCompat.getDrawable(mContext, R.drawable.presence_sdk_ic_cancel_black);
        } else {
            navigationDrawable = ContextCompat.getDrawable(mContext, R.drawable.presence_sdk_ic_cancel_white);
        }
        toolbar.setNavigationIcon(navigationDrawable);
    }

    @Override
    public void sendTicketDetailsScreenShownAnalytics(@NonNull String eventId) {
        // Sends a broadcast-style intent carrying the event ID under "event_id";
        // PresenceEventAnalytics handles the delivery.
        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.TICKETDETAILSSCREENSHOWED");
        Bundle bundle = new Bundle();
        bundle.putString("event_id", eventId);
        intent.putExtras(bundle);
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
        presenceEventAnalytics.sendAnalyticEvent(intent);
    }

    @Override
    public void displayTicketDetails(@NonNull TmxEventTicketsResponseBody.EventTicket ticketData) {
        // Whether the purchase date appears is decided by the presenter from ConfigManager. Each
        // call builds a new adapter that replaces the previous one.
        boolean showPurchaseDate = mPresenter.shouldShowPurchaseDate(ConfigManager.getInstance(mContext));
        mAdapter = new TmxTicketDetailsAdapter(mContext, ticketData, showPurchaseDate);
        m_rvTicketDetails.setAdapter(mAdapter);

    }

    /**
     * Does nothing when the ticket has no price codes. It requires displayTicketDetails to have
     * run first, because otherwise mAdapter is null. notifyDataSetChanged redraws every row after
     * the swap.
     */
    public void refreshPriceCodes(TmxEventTicketsResponseBody.EventTicket ticketData) {
        if (ticketData.getPriceCodes() != null) {
            mAdapter.swapData(mContext, ticketData);
            mAdapter.notifyDataSetChanged();
        }
    }

    public int getPosition() {
        return mPosition;
    }
}
