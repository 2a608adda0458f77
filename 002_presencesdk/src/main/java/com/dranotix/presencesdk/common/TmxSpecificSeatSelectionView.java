/*
 * Shows a list of ticket groups so the user can pick seats for a resale or a transfer, hosted as a
 * child of either a resale or a transfer dialog fragment. A TmxSeatSelectionPresenter is built
 * from the fragment arguments or from saved state. It receives this fragment through onTakeView
 * once the view exists and is detached again in onDestroyView. Taps on a group go to the
 * presenter, while the package-private setupView, setTitle, setGroupTicketSelected and
 * warning-dialog methods update the screen and are not called from inside this class. Under a
 * resale parent the fragment drives that parent's Next button; under a transfer parent it only
 * forwards the current selection.
 */
package com.dranotix.presencesdk.common;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.transfer.TmxTransferDialogView;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TmxSpecificSeatSelectionView extends Fragment
        implements TmxSpecificSeatGroupAdapter.GroupSelectedListener
{
    /**
     * Bundle key for the TicketOperation; the ticket list goes under the separate literal key
     * event_tickets.
     */
    static final String TICKET_OPERATION = "ticket_operation";
    public enum TicketOperation
    {
        TRANSFER,
        RESELL
    }

    /**
     * Recreated in onCreate and kept while the view is destroyed and rebuilt; only its reference
     * to this view is cleared in onDestroyView.
     */
    private TmxSeatSelectionPresenter mPresenter;
    /**
     * Set only when the parent fragment is a resale dialog; all Next-button handling depends on it
     * being non-null.
     */
    private TmxResaleDialogView resaleParentFragment;
    /**
     * Set only when the parent is a transfer dialog; it receives every selection change.
     */
    private TmxTransferDialogView transferParentFragment;
    private RecyclerView groupSeatSelectionRv;

    private TextView titleTv;

    /**
     * Packs the tickets and operation into the arguments bundle that onCreate hands to the
     * presenter. The list is cast to Serializable, so it must be a serializable implementation
     * such as ArrayList or the cast throws ClassCastException.
     */
    public static TmxSpecificSeatSelectionView newInstance(List<TmxEventTicketsResponseBody.EventTicket> ticketList, TicketOperation operation)
    {
        TmxSpecificSeatSelectionView fragment = new TmxSpecificSeatSelectionView();
        Bundle argument = new Bundle();
        argument.putSerializable("event_tickets", (Serializable) ticketList);
        argument.putSerializable(TICKET_OPERATION, operation);
        fragment.setArguments(argument);
        return  fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fresh start builds the presenter from the arguments. After recreation it is rebuilt
        // from the bundle written in onSaveInstanceState, so whatever the presenter saved there is
        // used instead of the original arguments.
        if(savedInstanceState == null)
        {
            mPresenter = new TmxSeatSelectionPresenter(getArguments());
        }
        else
        {
            mPresenter = new TmxSeatSelectionPresenter(savedInstanceState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_specific_seat_selection, container, false);
        groupSeatSelectionRv = (RecyclerView) view.findViewById(R.id.presence_sdk_group_seat_selection_rv);
        titleTv = view.findViewById(R.id.presence_sdk_seat_selection_title);
        // A resale parent has its footer set up here: the Set price label, a fixed 480 height, and
        // Next disabled until setGroupTicketSelected sees a non-empty selection.
        if( getParentFragment() != null && getParentFragment() instanceof TmxResaleDialogView)
        {
            resaleParentFragment = (TmxResaleDialogView) getParentFragment();
            resaleParentFragment.setForwardText(getString(R.string.presence_sdk_set_price));
            resaleParentFragment.setHeight(480f);
            resaleParentFragment.setNextBtnEnabled(false);
            // Next clicks are routed to onResaleNextClickListener, which checks contiguity before
            // advancing.
            resaleParentFragment.setOnNextClickListener(onResaleNextClickListener);
        }
        else if( getParentFragment() != null && getParentFragment() instanceof TmxTransferDialogView)
        {
            // A transfer parent gets no footer setup; it only receives selections later.
            transferParentFragment = (TmxTransferDialogView) getParentFragment();
        }
        // Fonts are applied only after titleTv has been looked up, since the list must hold the
        // inflated view.
        List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(titleTv);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        return  view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The presenter gets the view only at this point, so any call it makes back into the view
        // finds groupSeatSelectionRv and titleTv already set.
        mPresenter.onTakeView(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Lets the presenter write its state into the bundle that onCreate reads on recreation.
        mPresenter.saveInstanceState(outState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The parent outlives this view, and the anonymous listener holds a reference to this
        // fragment, so it is removed before the reference is dropped.
        if(resaleParentFragment != null)
        {
            resaleParentFragment.setOnNextClickListener(null);
        }
        resaleParentFragment = null;
        if(mPresenter != null)
        {
            // Detaches the view from the presenter; the presenter itself survives for a later
            // onViewCreated.
            mPresenter.onTakeView(null);
        }
    }

    @Override
    public void onSeatGroupSelected(final String groupKey, final TmxEventTicketsResponseBody.EventTicket ticket)
    {
        // Direct taps pass true as the third argument; the Yes button of the different-groups
        // warning repeats the same call with false.
        mPresenter.onSeatGroupSelected(groupKey, ticket, true);
    }

    /**
     * Resale Next handler. Only when the presenter reports all selected seats contiguous and a
     * resale parent is attached are the selected tickets handed over and the next page shown.
     * Otherwise the contiguous-seats warning appears and the page stays.
     */
    private View.OnClickListener onResaleNextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mPresenter != null)
            {
                if (mPresenter.areAllSeatsContiguous() && resaleParentFragment != null)
                {
                    // Set seat selection to ensure user ticket selection is stored.
                    resaleParentFragment.setSelectedTickets(mPresenter.getSelectedTickets());
                    resaleParentFragment.showNextPage();
                }
                else
                {
                    showDialogContiguousSeatsError();
                }
            }
        }
    };

    /**
     * Installs a vertical list whose adapter gets the grouped tickets and reports taps back to
     * onSeatGroupSelected. Does nothing when the fragment is detached, and must run before
     * setGroupTicketSelected, which casts and uses the adapter.
     */
    void setupView(Map<String, List<TmxEventTicketsResponseBody.EventTicket>> groupTickets)
    {
        if(getActivity() == null)
        {
            return;
        }
        groupSeatSelectionRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupSeatSelectionRv.setAdapter(new TmxSpecificSeatGroupAdapter(getActivity(), groupTickets, this));
        // Set Divider on the list item
        DividerItemDecoration dividerItemDecoration
                = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.presence_sdk_seat_selection_divider);
        // If the divider drawable cannot be loaded, the decoration keeps its default divider.
        if(drawable != null)
        {
            dividerItemDecoration.setDrawable(drawable);
        }
        groupSeatSelectionRv.addItemDecoration(dividerItemDecoration);
    }

    void setTitle(final int titleRes)
    {
        titleTv.setText(titleRes);
    }

    /**
     * Pushes the selection to the adapter, then updates the parent. For example, two selected
     * tickets enable Next under a resale parent, while null or an empty list disables it. A
     * transfer parent gets the list as it is, including null or empty.
     */
    void setGroupTicketSelected (String selectedGroupKey, List<TmxEventTicketsResponseBody.EventTicket> selectedTickets)
    {
        ((TmxSpecificSeatGroupAdapter)groupSeatSelectionRv.getAdapter()).setGroupTicketSelected(selectedGroupKey, selectedTickets);
        // Enable Next button if ticket size is greater than zero.
        if(selectedTickets != null && selectedTickets.size() > 0  && resaleParentFragment != null)
        {
            resaleParentFragment.setNextBtnEnabled(true);
        }
        else if(resaleParentFragment != null)
        {
            // Disable Next button.
            resaleParentFragment.setNextBtnEnabled(false);
        }
        // Pass the current selection on to the transfer dialog.
        if(transferParentFragment != null)
        {
            transferParentFragment.setSelectedTickets(selectedTickets);
        }
    }

    void showDialogContiguousSeatsError()
    {
        if(getActivity() == null)
        {
            return;
        }
        // Not cancelable, so the user must press OK to close it.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(R.string.presence_sdk_contigious_seats_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.presence_sdk_okay,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }
                ).show();
        // The message view and buttons exist only once show() has built the dialog, so fonts are
        // applied after it.
        AppCompatTextView tvMessage = alertDialog.findViewById(android.R.id.message);
        Button positivButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(tvMessage);
        widgetsToSetFont.add(positivButton);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
    }

    /**
     * The tapped group and ticket are captured for the Yes button, which re-sends them to the
     * presenter with false. No only closes the dialog.
     */
    void showDialogDifferentGroupsWarning (final String groupKey, final TmxEventTicketsResponseBody.EventTicket ticket)
    {
        if(getActivity() == null)
        {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setTitle(R.string.presence_sdk_seats_different_group_title)
                .setMessage(R.string.presence_sdk_seats_different_group_message)
                .setCancelable(false)
                .setPositiveButton(R.string.presence_sdk_yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mPresenter.onSeatGroupSelected(groupKey, ticket, false);
                            }
                        }
                ).setNegativeButton(R.string.presence_sdk_no,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }
                ).show();
        // The same post-show font step as in the contiguous warning, here covering both buttons.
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
