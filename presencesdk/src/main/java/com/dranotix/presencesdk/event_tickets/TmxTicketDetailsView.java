/*
 * Full-screen dialog that lists the details of one ticket. newInstance stores the column count and
 * the ticket in the arguments, and onCreate reads the column count and creates the presenter.
 * onCreateView builds the themed toolbar and the RecyclerView, then calls the presenter's
 * onTakeView. That call reads the ticket from the same arguments and calls back populateEventList
 * with the filled adapter. onDestroyView detaches the presenter, and onResume sends an analytics
 * event each time the screen is shown.
 */
package com.dranotix.presencesdk.event_tickets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.DrawableRes;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

/**
 * A fragment representing a list of Items.
 */
public class TmxTicketDetailsView extends DialogFragment {

    /**
     * The presenter reads the ticket back from the arguments with this key, so both sides must use
     * the same constant.
     */
    static final String TICKET_DETAILS_INFO_KEY = "ticket_details_info_key";
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less selects a single-column linear list.
     */
    private int mColumnCount = 1;

    private TmxTicketDetailsPresenter mPresenter;

    private RecyclerView m_rvTicketDetails;

    public TmxTicketDetailsView() {
    }

    @SuppressWarnings("unused")
    public static TmxTicketDetailsView newInstance(int columnCount, TmxEventTicketsResponseBody.EventTicket ticketInfo) {
        TmxTicketDetailsView fragment = new TmxTicketDetailsView();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putSerializable(TICKET_DETAILS_INFO_KEY, ticketInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt gives 0 when the key is absent, and 0 also selects the linear layout.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        mPresenter = new TmxTicketDetailsPresenter();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This empty layout is only initial content; DialogFragment later sets the view returned
        // by onCreateView as the dialog's content.
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams rlParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(rlParams);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);

        if (null != dialog.getWindow()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Stretching the window to match the parent in both directions makes the dialog fill
            // the screen, with the white background behind the list.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.presence_sdk_fragment_ticketdetailsitem_list, container, false);

        Toolbar toolbar = contentView.findViewById(R.id.presence_sdk_tb_ticket_details);
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getBrandingColor(getContext()));
        toolbar.setTitleTextColor(PresenceSdkThemeUtil.getTheme(getContext()).getColor());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        @DrawableRes int closeIconResourceId;

        // The dark theme gets the black close icon and any other theme gets the white one.
        if(PresenceSdkThemeUtil.getTheme(getActivity()) == PresenceSdkTheme.DARK) {
            closeIconResourceId = R.drawable.presence_sdk_ic_cancel_black;
        } else {
            closeIconResourceId = R.drawable.presence_sdk_ic_cancel_white;
        }
        Drawable navDrawable = ContextCompat.getDrawable(getActivity(), closeIconResourceId);
        toolbar.setNavigationIcon(navDrawable);

        // Set up the list
        Context context = contentView.getContext();
        m_rvTicketDetails = contentView.findViewById(R.id.presence_sdk_ticket_details_list);

        // For example, a column count of 2 gives a two-column grid.
        if (mColumnCount <= 1) {
            m_rvTicketDetails.setLayoutManager(new LinearLayoutManager(context));
        } else {
            m_rvTicketDetails.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        DividerItemDecoration itemDecor = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        m_rvTicketDetails.addItemDecoration(itemDecor);
        m_rvTicketDetails.setHasFixedSize(true);

        // This must come after m_rvTicketDetails is assigned, because the presenter calls
        // populateEventList from inside onTakeView, and that method uses the field.
        mPresenter.onTakeView(this);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        new PresenceEventAnalytics(getContext()).sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.TICKETDETAILSSCREENSHOWED");
    }

    void populateEventList(TmxTicketDetailsAdapter adapter) {
        m_rvTicketDetails.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the presenter's view reference keeps it from touching a destroyed view; a later
        // onCreateView calls onTakeView again and rebuilds the rows.
        mPresenter.onDestroy();
    }
}
