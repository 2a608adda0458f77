/*
 * Runs a three-step bottom-sheet flow for transferring tickets: seat selection, then recipient
 * entry, then a confirmation step that carries the send button. The presenter is built in
 * onCreateView from the activity and the fragment arguments, and it receives this view in
 * onViewCreated. It holds the selected tickets and contact details, so the getters and setters
 * here forward to it. Each show method swaps one child fragment into a shared container, sets the
 * page field and reconfigures the back, forward and send controls. The back-key handler reads that
 * page field to step backwards through the flow.
 */
package com.dranotix.presencesdk.transfer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseBottomSheetFragment;
import com.dranotix.presencesdk.common.TmxSpecificSeatSelectionView;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public final class TmxTransferDialogView extends TmxBaseBottomSheetFragment {

    /**
     * Static, so it is shared by every instance; it is set in onViewCreated and cleared in
     * onDismiss.
     */
    public static boolean isTransferDialogShown = false;

    /**
     * Fixed sheet height passed to setHeight when the view is created.
     */
    private static final float HIGH_DIALOG = 480;

    private TmxTransferDialogPresenter mPresenter;
    private FrameLayout progressBar;
    private View overlay;
    private Button initiateTransferButton;
    private TextView backButton;
    private TextView forwardButton;
    private TextView sendTicketsMessage;
    /**
     * Set through setTransferListener and dropped in onDestroyView so the fragment no longer
     * references the caller.
     */
    TmxInitiateTransferListener listener;
    /**
     * Null until a show method runs; while null, the key handler returns false for back.
     */
    private TransferPage page;
    /**
     * Last fragment handed to showFragment.
     */
    Fragment childFragment;
    private View mView;

    public static TmxTransferDialogView newInstance(Bundle args) {
        TmxTransferDialogView fragment = new TmxTransferDialogView();
        // With null args no arguments are set, so the presenter later receives null from
        // getArguments.
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    enum TransferPage {
        PAGE_SEAT_SELECTION,
        PAGE_SEND_TO,
        PAGE_SEND_TICKETS
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = View.inflate(getContext(),
                R.layout.presence_sdk_fragment_base_bottom_sheet, null);

        mView = view;
        // The presenter exists from here on, but it gets this view only in onViewCreated.
        mPresenter = new TmxTransferDialogPresenter(getActivity(), getArguments());

        progressBar = (FrameLayout) view.findViewById(R.id.presence_sdk_fl_progress);
        overlay = view.findViewById(R.id.presence_sdk_resell_overlay_main);
        initiateTransferButton = (Button) view.findViewById(R.id.presence_sdk_btn_initiate_transfer);
        setHeight(HIGH_DIALOG);
        initiateTransferButton.setOnClickListener(transferListener);

        initiateTransferButton.setTextColor(PresenceSdkThemeUtil.getTheme(getContext()).getColor());
        int enabledColor = PresenceSdkBrandingColor.getBrandingColor(getContext());
        int disabledColor = ContextCompat.getColor(getContext(), R.color.presence_sdk_button_disabled);
        // Supplies one colour for the enabled state and one for the disabled state, so
        // forward-step gating and the send button show as greyed out when unavailable.
        CommonUtils.setButtonStateColors(getContext(), initiateTransferButton, enabledColor, disabledColor);

        backButton = (TextView) view.findViewById(R.id.presence_sdk_tv_back);
        backButton.setOnClickListener(goToSeatSelectionListener);
        forwardButton = (TextView) view.findViewById(R.id.presence_sdk_tv_forward);
        forwardButton.setText(R.string.presence_sdk_transfer_send_to);
        forwardButton.setOnClickListener(goToSendToScreenListener);
        sendTicketsMessage = (TextView) view.findViewById(R.id.presence_sdk_tv_message_send);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press steps back exactly once; the matching
                // ACTION_UP falls through to false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (page == TransferPage.PAGE_SEAT_SELECTION) {
                        // On the first step, returning false leaves back to the dialog's default
                        // handling.
                        return false;
                    } else if (page == TransferPage.PAGE_SEND_TO) {
                        // From recipient entry, back rebuilds seat selection from the presenter's
                        // event tickets; the view argument is unused, so null is fine.
                        goToSeatSelectionListener.onClick(null);
                        return true;
                    } else if (page == TransferPage.PAGE_SEND_TICKETS) {
                        // From confirmation, back returns to recipient entry.
                        goToSendToScreenListener.onClick(null);
                        return true;
                    }
                }
                return false;
            }
        });

        List<View> widgetsToChangeFont = new ArrayList<>();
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
        mPresenter.setView(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The presenter's state is cleared here and again in onDestroyView, so clearState can run
        // twice for one dialog.
        mPresenter.clearState();
        isTransferDialogShown = false;
    }

    public void setTransferListener(TmxInitiateTransferListener listener) {
        this.listener = listener;
    }

    /**
     * Resets to the first step; forward stays disabled until setSelectedTickets reports at least
     * one ticket.
     */
    void showSeatSelectionFragment(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        enableDragging();
        page = TransferPage.PAGE_SEAT_SELECTION;
        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.VISIBLE);
        forwardButton.setEnabled(false);
        // Re-attached because the back-button listener is swapped between steps; the forward one
        // is reset here for the same reason.
        forwardButton.setOnClickListener(goToSendToScreenListener);
        Fragment seatSelectionFragment = TmxSpecificSeatSelectionView.newInstance(
                eventTickets,
                TmxSpecificSeatSelectionView.TicketOperation.TRANSFER);
        showFragment(seatSelectionFragment);
    }

    /**
     * Hides every footer control, so this step offers no forward button of its own.
     */
    void showSendToFragment() {
        enableDragging();
        page = TransferPage.PAGE_SEND_TO;
        sendTicketsMessage.setVisibility(View.GONE);
        initiateTransferButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(goToSeatSelectionListener);
        forwardButton.setVisibility(View.GONE);
        Fragment sendToFragment = new TmxSendToView();
        showFragment(sendToFragment);
    }

    void showSendTicketsFragment() {
        // Dragging is turned off on the confirmation step and turned back on by the other two
        // steps.
        disableDragging();
        page = TransferPage.PAGE_SEND_TICKETS;
        initiateTransferButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        // Back from confirmation goes to recipient entry, not to seat selection.
        backButton.setOnClickListener(goToSendToScreenListener);
        forwardButton.setVisibility(View.GONE);
        Fragment sendTicketsFragment = new TmxSendTicketsView();
        showFragment(sendTicketsFragment);
    }

    /**
     * Keeps the labels and the forward gate in step with the selection. For example, 3 tickets
     * give the plural send label for 3, a visible quantity message and an enabled forward button;
     * 0 hides the message and disables forward.
     */
    public void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        int numberSelected = selectedTickets.size();
        initiateTransferButton.setText(
                getResources().getQuantityString(
                        R.plurals.presence_sdk_button_text_send_tickets_plural, numberSelected, numberSelected));
        sendTicketsMessage.setText(getString(R.string.presence_sdk_transfer_quantity_selected, numberSelected));
        sendTicketsMessage.setVisibility(numberSelected > 0 ? View.VISIBLE : View.GONE);
        forwardButton.setEnabled(numberSelected > 0);
        mPresenter.setSelectedTickets(selectedTickets);
    }

    public List<TmxEventTicketsResponseBody.EventTicket> getSelectedTickets() {
        return mPresenter.getSelectedTickets();
    }

    void setContactName(String firstName, String lastName) {
        mPresenter.setContactName(firstName, lastName);
    }

    void setContactEmailOrPhone(String emailOrPhone) {
        mPresenter.setContactEmailOrPhone(emailOrPhone);
    }

    void setNote(String note) {
        mPresenter.setNote(note);
    }

    String getContactFirstName() {
        return mPresenter.getContactFirstName();
    }

    String getContactLastName() {
        return mPresenter.getContactLastName();
    }

    String getContactEmailOrPhone() {
        return mPresenter.getContactEmailOrPhone();
    }

    void resetContactDetails() {
        mPresenter.resetContactDetails();
    }

    void showProgress(boolean show) {
        // The dialog is locked while work is in progress, and the overlay is made clickable so it
        // absorbs touches meant for views beneath it.
        setDialogLocked(show);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        overlay.setVisibility(show ? View.VISIBLE : View.GONE);
        overlay.setClickable(show ? true : false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
        // mPresenter is null if onCreateView never ran.
        if (mPresenter != null) {
            mPresenter.clearState();
        }
    }

    void showErrorMessageToRetry() {
        // Only the button text changes; the button stays visible, so pressing it again calls
        // onTransferClicked once more.
        initiateTransferButton.setText(R.string.presence_sdk_transfer_initiate_retry);
    }

    private void showFragment(Fragment fragment) {
        childFragment = fragment;
        // replace removes the previous child fragment, and commit runs asynchronously, so the new
        // child is not attached when this returns.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.presence_sdk_fragments_container, fragment)
                .commit();
    }

    private final View.OnClickListener transferListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPresenter.onTransferClicked();
        }
    };

    private final View.OnClickListener goToSeatSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reloads seat selection from the presenter's copy of the tickets rather than from the
            // view.
            showSeatSelectionFragment(mPresenter.getEventTickets());
        }
    };

    private final View.OnClickListener goToSendToScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSendToFragment();
        }
    };

    private final View.OnClickListener goToSendTicketsScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSendTicketsFragment();
        }
    };

    public void showOfflineError() {
        TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
    }

    // Shifts the bottom sheet up by the soft keyboard height while the keyboard is shown
    public void scrollToBottomWithKeyboardOn(boolean activate) {
        // Does nothing when the fragment is detached or has no dialog.
        if (getActivity() == null || getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }

        // The cast requires the inflated view's parent to use CoordinatorLayout layout params.
        ViewGroup containerView = (ViewGroup) mView.getParent();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) containerView.getLayoutParams();
        // Margins are zeroed first so that a call with false undoes an earlier offset.
        params.topMargin = 0;
        params.bottomMargin = 0;

        if (activate) {
            //get the size of softkeyboard and move view for it
            int keyboardHeight = ((TmxEventTicketsView) getActivity()).calcSoftKeyboardSize();
            // For example, a 600 px keyboard gives a top margin of -600 and a bottom margin of
            // 600, lifting the sheet by 600 px while keeping its size.
            params.topMargin = -keyboardHeight;
            params.bottomMargin = keyboardHeight;
            // The window is kept from also resizing or panning, which would add a second shift on
            // top of the margins.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            //no offset, let the window pan
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        containerView.setLayoutParams(params);
    }
}
