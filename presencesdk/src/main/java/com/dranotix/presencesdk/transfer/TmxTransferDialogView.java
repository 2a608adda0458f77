/*
 * A bottom-sheet dialog that takes the user through a three-step ticket transfer: pick seats, pick
 * a recipient, then confirm and send. onCreateView builds the presenter and its model from a
 * ticket list read out of the file named in the arguments, and wires up the buttons. The presenter
 * then decides which step shows by calling showSeatSelectionFragment, showSendToFragment or
 * showSendTicketsFragment, each of which swaps the single child fragment and sets the page field
 * and which buttons are visible. Child fragments report choices back through setSelectedTickets,
 * setContactName and the like, which forward to the presenter, and the parent fragment's listener
 * is told about errors and dismissal.
 */
package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseBottomSheetFragment;
import com.dranotix.presencesdk.common.TmxSpecificSeatSelectionView;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.mfa.ValidatorApi;
import com.dranotix.presencesdk.mfa.ValidatorApiImpl;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
import com.dranotix.presencesdk.mfa.VerifiedTokenStorageApi;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DialogUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TmxTransferDialogView extends TmxBaseBottomSheetFragment implements TmxTransferDialogContract.View, TmxSendToView.Callback {

    private static final String TAG = TmxTransferDialogView.class.getSimpleName();

    /**
     * Records the current step so the hardware back key can step back one page instead of closing
     * the dialog.
     */
    enum TransferPage {
        PAGE_SEAT_SELECTION,
        PAGE_SEND_TO,
        PAGE_SEND_TICKETS
    }

    private FrameLayout progressBar;
    private View overlay;
    private TextView sendTicketsMessage;
    private AppCompatButton backButton;
    private AppCompatButton forwardButton;
    private Button initiateTransferButton;
    private TmxInitiateTransferListener mInitiateTransferListener;
    private TmxTransferDialogPresenter mPresenter;
    /**
     * Static, so it is shared by every instance: set true in onViewCreated and false in onDismiss.
     */
    public static boolean isTransferDialogShown = false;
    /**
     * Stays null until the presenter shows the first page; while null, the back-key handler falls
     * through and returns false.
     */
    private TransferPage page;
    /**
     * Holds the child last passed to showFragment, which the transfer button casts to
     * TmxSendTicketsView.
     */
    private Fragment childFragment;

    private static final float HIGH_DIALOG = 480f;

    /**
     * The arguments are expected to carry an "event_tickets" entry, which onCreateView reads as
     * the path of a stored ticket list.
     */
    public static TmxTransferDialogView newInstance(final Bundle args) {
        TmxTransferDialogView fragment = new TmxTransferDialogView();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.presence_sdk_fragment_base_bottom_sheet, container, false);

        try {
            // If there is no parent fragment, the null cast succeeds and the listener stays null.
            // If the parent has the wrong type, the error is logged and the listener also stays
            // null, so each use of it guards against null.
            mInitiateTransferListener = (TmxInitiateTransferListener) getParentFragment();
        } catch (final ClassCastException e) {
            Log.e(TAG, "TmxTicketsPagerView must implement TmxInitiateTransferListener", e);
        }
        final Bundle data = getArguments();
        final String filePath = data.getString("event_tickets");
        // The tickets come from a file on disk rather than straight from the Bundle; the argument
        // only gives the file path.
        final List<TmxEventTicketsResponseBody.EventTicket> tickets = PresenceSdkFileUtils.retrieveTicketList(getContext(), filePath);

        final TmxTransferDetailsRepo transferDetailsRepo = new TmxTransferDetailsRepoImpl(getContext());
        final TmxNetworkRequestQueue requestQueue = TmxNetworkRequestQueue.getInstance(getContext());
        final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        // Private preferences that back the verified-token storage used by the ValidatorApi below.
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);

        final VerifiedTokenStorageApi multiFactorAuthLocalApiIml = new VerifiedLocalStorageApiIml(sharedPreferences);
        final ValidatorApi validatorApi = new ValidatorApiImpl(getContext(), TmxNetworkRequestQueue.getInstance(getContext()), multiFactorAuthLocalApiIml);
        final UserInfoManager userInfoManager = UserInfoManager.getInstance(getContext());

        // The model receives every collaborator here; the view is attached to the presenter later,
        // in onViewCreated.
        final TmxTransferDialogModel model = new TmxTransferDialogModel(getContext(), emailPattern, requestQueue, tickets, transferDetailsRepo, validatorApi, userInfoManager);
        mPresenter = new TmxTransferDialogPresenter(model);
        progressBar = view.findViewById(R.id.presence_sdk_fl_progress);
        overlay = view.findViewById(R.id.presence_sdk_resell_overlay_main);
        initiateTransferButton = view.findViewById(R.id.presence_sdk_btn_initiate_transfer);
        setHeight(HIGH_DIALOG);
        initiateTransferButton.setOnClickListener(transferListener);
        CommonUtils.changeButtonsToBranding(getContext(), new Button[]{initiateTransferButton});

        backButton = view.findViewById(R.id.presence_sdk_tv_back);
        backButton.setOnClickListener(goToSeatSelectionListener);

        forwardButton = view.findViewById(R.id.presence_sdk_tv_forward);
        forwardButton.setText(R.string.presence_sdk_transfer_send_to);
        forwardButton.setOnClickListener(goToSendToScreenListener);
        sendTicketsMessage = view.findViewById(R.id.presence_sdk_tv_message_send);
        // The key listener sees both down and up events, and only ACTION_DOWN is acted on, so one
        // press moves back one step. Returning false on the seat page lets the dialog handle back
        // as usual and close. The listeners are called with a null view, which they ignore.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (page == TransferPage.PAGE_SEAT_SELECTION) {
                        return false;
                    } else if (page == TransferPage.PAGE_SEND_TO) {
                        goToSeatSelectionListener.onClick(null);
                        return true;
                    } else if (page == TransferPage.PAGE_SEND_TICKETS) {
                        goToSendToScreenListener.onClick(null);
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });

        // Fonts are applied only to these four widgets; child fragments handle their own.
        final List<View> widgetsToChangeFont = new ArrayList<>();
        widgetsToChangeFont.add(initiateTransferButton);
        widgetsToChangeFont.add(backButton);
        widgetsToChangeFont.add(forwardButton);
        widgetsToChangeFont.add(sendTicketsMessage);
        TypeFaceUtil.setTypeFace(widgetsToChangeFont);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isTransferDialogShown = true;
        // The view must be set before start(), because start leads the presenter to call back into
        // the show* methods.
        mPresenter.setView(this);
        mPresenter.start();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        isTransferDialogShown = false;
        if (mInitiateTransferListener != null) {
            mInitiateTransferListener.onTransferDismissed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the parent reference means any later callback skips notification through the
        // null checks.
        mInitiateTransferListener = null;
    }

    @Override
    public void showSeatSelectionFragment(final List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        // Seat selection is the only step where the sheet can be dragged, apart from the send-to
        // step.
        enableDragging();
        page = TransferPage.PAGE_SEAT_SELECTION;
        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.VISIBLE);
        // Forward stays disabled until setSelectedTickets reports at least one ticket.
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(goToSendToScreenListener);
        // The list is written again under a fixed file name, and the seat-selection view is given
        // that same name to read it back.
        PresenceSdkFileUtils.storeTicketList(getContext(), eventTickets, "presence_sdk_tickets_for_barcode_view.ser");
        final Fragment fragment = TmxSpecificSeatSelectionView.newInstance("presence_sdk_tickets_for_barcode_view.ser",
                TmxSpecificSeatSelectionView.TicketOperation.TRANSFER);
        showFragment(fragment);
    }

    @Override
    public void showProgress(final boolean progress) {
        // While progress shows, the dialog is locked and the overlay is made clickable so it
        // absorbs taps on the content below.
        setDialogLocked(progress);
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        overlay.setVisibility(progress ? View.VISIBLE : View.GONE);
        overlay.setClickable(progress);
    }

    @Override
    public void showErrorMessageToRetry() {
        // setSelectedTickets overwrites this label with the ticket-count text the next time it
        // runs.
        initiateTransferButton.setText(R.string.presence_sdk_transfer_initiate_retry);
    }

    @Override
    public void showOfflineError() {
        TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
    }

    @Override
    public void dismissWithStateLoss() {
        // Used instead of dismiss() so closing still works after the host state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void showError(final TmxTransferError error) {
        // Nothing is shown here; display is left to the parent, and with no listener the error is
        // dropped.
        if (mInitiateTransferListener != null) {
            mInitiateTransferListener.onTransferInitiateError(error);
        }
    }

    @Override
    public void showSendToFragment() {
        // The forward button is hidden on this step; moving on happens through
        // onEnterRecipientSelected, called by TmxSendToView.
        enableDragging();
        page = TransferPage.PAGE_SEND_TO;
        sendTicketsMessage.setVisibility(View.GONE);
        initiateTransferButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(goToSeatSelectionListener);
        forwardButton.setVisibility(View.GONE);
        forwardButton.announceForAccessibility(getString(R.string.presence_sdk_transfer_send_to));

        showFragment(TmxSendToView.newInstance());
    }

    @Override
    public void showSendTicketsFragment(final String firstName,
                                        final String lastName,
                                        final String email,
                                        final String phone,
                                        final List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        // Dragging is turned off on the confirmation step, and back now leads to the send-to page
        // rather than seat selection.
        disableDragging();

        page = TransferPage.PAGE_SEND_TICKETS;
        initiateTransferButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(goToSendToScreenListener);
        forwardButton.setVisibility(View.GONE);
        forwardButton.announceForAccessibility(getString(R.string.presence_sdk_transfer_send_tickets));

        showFragment(TmxSendTicketsView.getInstance(firstName, lastName, email, phone, selectedTickets));
    }

    /**
     * replace() keeps exactly one child in the container, and childFragment tracks it for the
     * transfer button.
     */
    private void showFragment(final Fragment fragment) {
        childFragment = fragment;
        getChildFragmentManager().beginTransaction().replace(R.id.presence_sdk_fragments_container, fragment).commit();
    }

    @Override
    public void showNeedDifferentRecipientDialog() {
        // Returns quietly when the fragment is no longer attached to a context.
        if (getContext() == null) return;
        DialogUtils.showNeedDifferentRecipientDialog(getContext(), null);
    }

    /**
     * For 3 tickets, quantity is 3 and both plural strings get 3. For 0, the message is hidden and
     * forward is disabled, so the user cannot leave seat selection with an empty set.
     */
    public void setSelectedTickets(final List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        final int quantity = eventTickets.size();
        initiateTransferButton.setText(getResources().getQuantityString(R.plurals.presence_sdk_button_text_send_tickets_plural, quantity, quantity));
        sendTicketsMessage.setText(getResources().getQuantityString(R.plurals.presence_sdk_transfer_quantity_selected_plural, quantity, quantity));
        sendTicketsMessage.announceForAccessibility(getString(R.string.presence_sdk_transfer_quantity_selected_to_transfer, quantity));
        sendTicketsMessage.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
        forwardButton.setEnabled(quantity > 0);
        mPresenter.setSelectedTickets(eventTickets);
    }

    @Override
    public void setContactName(final String firstName, final String lastName) {
        mPresenter.setContactName(firstName, lastName);
    }

    @Override
    public void setContactEmailOrPhone(final String emailOrPhone) {
        mPresenter.setContactEmailOrPhone(emailOrPhone);
    }

    /**
     * Package-private, so it can be called from child fragments in this package.
     */
    void setNote(final String notes) {
        mPresenter.setNote(notes);
    }

    @Override
    public void resetContactDetails() {
        mPresenter.resetContactDetails();
    }

    private final View.OnClickListener goToSeatSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            mPresenter.backToSeatsTapped();
        }
    };

    private final View.OnClickListener goToSendToScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            mPresenter.sendToTapped();
        }
    };

    /**
     * The cast only succeeds on the send-tickets step; on other steps, the ClassCastException is
     * caught and logged and nothing is sent. Connectivity and form validity are passed through
     * unchanged, and the presenter decides what follows.
     */
    private final View.OnClickListener transferListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            try {
                final TmxSendTicketsView sendTicketFragment = (TmxSendTicketsView) childFragment;
                mPresenter.onTransferClicked(
                        TmxNetworkUtil.isDeviceConnected(view.getContext()),
                        sendTicketFragment.isFormInputValid(),
                        mInitiateTransferListener);
            } catch (final ClassCastException exception) {
                Log.e(TAG, "The parent view is not a TmxSendTicketsView", exception);
            }
        }
    };

    @Override
    public void onEnterRecipientSelected() {
        mPresenter.enterRecipientTapped();
    }

    /**
     * Returns early while the fragment is detached or has no dialog window. The sheet's parent
     * must be in a CoordinatorLayout, and when modeOn is true the activity must be a
     * TmxEventTicketsView.
     */
    void scrollToBottomWithKeyboardOn(final boolean modeOn) {
        if (getActivity() == null || getDialog() == null) {
            return;
        }
        final Window window = getDialog().getWindow();
        if (window == null || getView() == null) {
            return;
        }
        final ViewGroup parent = (ViewGroup) getView().getParent();
        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // Margins are zeroed first, so turning the mode off puts the sheet back in its normal
        // place.
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        if (modeOn) {
            // Shift the sheet up by the keyboard height so its bottom stays visible
            final int keyboardSize = ((TmxEventTicketsView) getActivity()).calcSoftKeyboardSize();
            // For a 700 px keyboard, the margins become −700 at the top and 700 at the bottom,
            // moving the whole sheet up by 700 while keeping its height.
            lp.topMargin = -keyboardSize;
            lp.bottomMargin = keyboardSize;
            // ADJUST_NOTHING stops the window from also panning, which would move the sheet twice.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        // The changed params take effect only once they are set back on the parent.
        parent.setLayoutParams(lp);
    }
}
