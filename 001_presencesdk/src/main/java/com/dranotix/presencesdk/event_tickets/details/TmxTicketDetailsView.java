/*
 * Shows one ticket in a dialog fragment whose list is built from the fragment arguments.
 * newInstance packs the column count, ticket and pager position into the arguments, and onCreate
 * turns them into a model and presenter. onCreateView inflates the layout, styles the toolbar and
 * configures the RecyclerView, and only then attaches and starts the presenter, which fills the
 * adapter and sends an analytics event. The attached Context is kept in a field from onAttach to
 * onDetach and is used for the layout manager, divider, icons and adapter. refreshPriceCodes lets
 * the host push updated price codes into an already displayed list.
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
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.Objects;

/**
 * A dialog fragment showing the details of a single ticket as a list,
 * or as a grid when more than one column is requested.
 */
public class TmxTicketDetailsView extends DialogFragment implements TmxTicketDetailsContract.View {

    static final String TICKET_DETAILS_INFO_KEY = "ticket_details_info_key";
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String PAGER_POSITION = "pager_position";

    private RecyclerView m_rvTicketDetails;

    /**
     * Pager position from the arguments; it stays 0 when the fragment has no arguments.
     */
    private int mPosition;
    private TmxTicketDetailsPresenter mPresenter;
    /**
     * Set in onAttach and cleared in onDetach, so the view setup that reads it must run while the
     * fragment is attached.
     */
    private Context mContext;
    /**
     * Created in displayTicketDetails; refreshPriceCodes relies on it already existing, so it can
     * only run after onCreateView.
     */
    private TmxTicketDetailsAdapter mAdapter;

    public TmxTicketDetailsView() {
    }

    public static TmxTicketDetailsView newInstance(int columnCount, @NonNull TmxEventTicketsResponseBody.EventTicket ticketInfo,
                                                   int position) {
        TmxTicketDetailsView fragment = new TmxTicketDetailsView();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        // putSerializable requires EventTicket to be Serializable; initPresenter casts it back
        // from the same key.
        args.putSerializable(TICKET_DETAILS_INFO_KEY, ticketInfo);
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
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, R.style.PresenceSdkAppTheme_Dialog);
        initPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window styling is skipped when there is no dialog or window, for example when the
        // fragment is shown without a dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            final Window window = getDialog().getWindow();
            window.setWindowAnimations(R.style.PresenceSdkAppTheme_Dialog_WindowAnimations);
            CommonUtils.changeStatusBarColor(window, getActivity());

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_ticketdetailsitem_list, container, false);

        initToolbar(view);

        // The RecyclerView must be found and configured before start, because start calls
        // displayTicketDetails, which sets the adapter on it.
        setTicketLayout(view);
        // setView comes before start, since start reaches the view through getView.
        mPresenter.setView(this);
        mPresenter.start();

        return view;
    }

    private void initPresenter() {
        // Without arguments the column count stays 0, and setTicketLayout treats that as a
        // single-column list.
        int columnCount = 0;
        TmxEventTicketsResponseBody.EventTicket ticketDetails = null;
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            ticketDetails = (TmxEventTicketsResponseBody.EventTicket) getArguments().
                    getSerializable(TICKET_DETAILS_INFO_KEY);
            mPosition = getArguments().getInt(PAGER_POSITION);
        }
        // requireNonNull throws a NullPointerException when the arguments or the ticket are
        // missing, so creating the fragment without the newInstance arguments fails in onCreate.
        TmxTicketDetailsModel model = new TmxTicketDetailsModel(Objects.requireNonNull(ticketDetails),
                columnCount);
        mPresenter = new TmxTicketDetailsPresenter(Objects.requireNonNull(model));
    }

    private void setTicketLayout(@NonNull View view) {
        m_rvTicketDetails = view.findViewById(R.id.presence_sdk_ticket_details_list);

        // Counts of 0 or 1 give a vertical list; a count of 3, for example, gives a grid three
        // items wide.
        if (mPresenter.getColumnCount() <= 1) {
            m_rvTicketDetails.setLayoutManager(new LinearLayoutManager(mContext));
        } else {
            m_rvTicketDetails.setLayoutManager(new GridLayoutManager(mContext, mPresenter.getColumnCount()));
        }

        DividerItemDecoration itemDecorator = new DividerItemDecoration(
                mContext, DividerItemDecoration.VERTICAL);
        // Throws a NullPointerException if the divider drawable cannot be loaded, rather than
        // adding a decoration with no drawable.
        itemDecorator.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(mContext,
                R.drawable.presence_sdk_ticket_details_divider)));
        m_rvTicketDetails.addItemDecoration(itemDecorator);

        // Declares that item changes do not change the RecyclerView's own size, which lets it skip
        // relayout of itself.
        m_rvTicketDetails.setHasFixedSize(true);
    }

    private void initToolbar(@NonNull View view) {
        final Toolbar toolbar = view.findViewById(R.id.presence_sdk_tb_ticket_details);
        // The background follows the branding header color, and the title text follows the active
        // theme's color.
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getHeaderColor(getContext()));
        toolbar.setTitleTextColor(PresenceSdkThemeUtil.getTheme(getContext()).getColor());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Drawable navigationDrawable;
        // The dark theme gets the black cancel icon, and any other theme gets the white one.
        if (PresenceSdkThemeUtil.getTheme(mContext) == PresenceSdkTheme.DARK) {
            navigationDrawable = ContextCompat.getDrawable(mContext, R.drawable.presence_sdk_ic_cancel_black);
        } else {
            navigationDrawable = ContextCompat.getDrawable(mContext, R.drawable.presence_sdk_ic_cancel_white);
        }
        toolbar.setNavigationIcon(navigationDrawable);
    }

    @Override
    public void sendTicketDetailsScreenShownAnalytics(@NonNull String eventId) {
        // The screen-shown event is an Intent with this action and the event ID under "event_id",
        // handed to PresenceEventAnalytics.
        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.TICKETDETAILSSCREENSHOWED");
        Bundle bundle = new Bundle();
        bundle.putString("event_id", eventId);
        intent.putExtras(bundle);
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(getContext());
        presenceEventAnalytics.sendAnalyticEvent(intent);
    }

    @Override
    public void displayTicketDetails(@NonNull final TmxEventTicketsResponseBody.EventTicket ticketData) {
        // Each call builds a new adapter and replaces any earlier one.
        mAdapter = new TmxTicketDetailsAdapter(mContext, ticketData);
        m_rvTicketDetails.setAdapter(mAdapter);
    }

    public void refreshPriceCodes(TmxEventTicketsResponseBody.EventTicket ticketData) {
        // Tickets without price codes leave the list unchanged; otherwise the adapter data is
        // swapped and the whole list is redrawn.
        if (ticketData.getPriceCodes() == null) {
            return;
        }

        mAdapter.swapData(mContext, ticketData);
        mAdapter.notifyDataSetChanged();
    }

    public int getPosition() {
        return mPosition;
    }
}
