/*
 * Builds the form for sending selected tickets to another person, pre-filled from the fragment
 * arguments set by the factory. It must be a child of TmxTransferDialogView, because it reports
 * every edit to that parent through setContactName, setContactEmailOrPhone and setNote.
 * onCreateView binds the widgets and fonts, then onViewCreated attaches listeners before filling
 * the fields, so the pre-filled values also reach the parent. The parent can call
 * isFormInputValid, which checks the fields and shows errors inline. Between onStart and onStop, a
 * global layout listener on the host activity's view tracks the soft keyboard and scrolls the form
 * when the note field has focus.
 */
package com.dranotix.presencesdk.transfer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TmxSendTicketsView extends Fragment {
    private static final String TAG = "SendTicketsView";

    // argument keys
    private static final String KEY_SELECTED_TICKETS  = "selected_tickets";
    private static final String KEY_FIRST_NAME  = "first_name";
    private static final String KEY_LAST_NAME   = "last_name";
    private static final String KEY_EMAIL       = "email";
    private static final String KEY_PHONE       = "phone";

    /**
     * Set only in onCreate, and only when the parent fragment is a TmxTransferDialogView;
     * otherwise it stays null, yet onStart, onStop, the note focus listener and every
     * FormTextWatcher call it without a check.
     */
    private TmxTransferDialogView transferFragment;
    private TextView ticketsSelectedText;
    private TextView sectionLabel;
    private TextView rowLabel;
    private TextView seatsLabel;

    private TextView sectionText;
    private TextView rowText;
    private TextView seatsText;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailOrPhoneField;
    private EditText noteField;

    private ImageButton firstNameResetButton;
    private ImageButton lastNameResetButton;
    private ImageButton emailOrPhoneResetButton;

    private TextView firstNameError;
    private TextView lastNameError;
    private TextView emailOrPhoneError;

    private ScrollView transferScroll;
    /**
     * Written only by keyboardObserver, so the close branch tells the parent about a closed
     * keyboard once per close and not on every later layout pass.
     */
    private boolean isKeyboardOpened;

    // factory, pass the information we have about the user
    public static TmxSendTicketsView getInstance(String firstName, String lastName, String email, String phone,
                                                  List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        TmxSendTicketsView fragment = new TmxSendTicketsView();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_FIRST_NAME, firstName);
        arguments.putString(KEY_LAST_NAME, lastName);
        arguments.putString(KEY_EMAIL, email);
        arguments.putString(KEY_PHONE, phone);
        // The cast succeeds only when the list implementation is Serializable, such as ArrayList;
        // any other list throws ClassCastException here.
        arguments.putSerializable(KEY_SELECTED_TICKETS, (Serializable)selectedTickets);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParentFragment returns the fragment whose child manager hosts this one, so this form
        // must be added through the dialog's child fragment manager.
        if (getParentFragment() instanceof TmxTransferDialogView) {
            transferFragment = ((TmxTransferDialogView) getParentFragment());
        } else {
            Log.e(TAG, "TmxSendTicketsView has wrong parent Fragment (should be TmxTransferDialogView)");
        }
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.presence_sdk_fragment_send_tickets, container, false);

        transferScroll = view.findViewById(R.id.presence_sdk_transfer_scroll);

        ticketsSelectedText = view.findViewById(R.id.presence_sdk_send_tickets_selected);
        sectionLabel = view.findViewById(R.id.presence_sdk_send_tickets_section_label);
        rowLabel = view.findViewById(R.id.presence_sdk_send_tickets_row_label);
        seatsLabel = view.findViewById(R.id.presence_sdk_send_tickets_seat_label);

        sectionText = view.findViewById(R.id.presence_sdk_send_tickets_section);
        rowText = view.findViewById(R.id.presence_sdk_send_tickets_row);
        seatsText = view.findViewById(R.id.presence_sdk_send_tickets_seats);

        firstNameField = view.findViewById(R.id.presence_sdk_send_first_name);
        lastNameField = view.findViewById(R.id.presence_sdk_send_last_name);
        emailOrPhoneField = view.findViewById(R.id.presence_sdk_send_mail_or_mobile);
        noteField = view.findViewById(R.id.presence_sdk_send_note);

        firstNameResetButton = view.findViewById(R.id.presence_sdk_send_first_name_reset);
        lastNameResetButton = view.findViewById(R.id.presence_sdk_send_last_name_reset);
        emailOrPhoneResetButton = view.findViewById(R.id.presence_sdk_send_email_or_mob_reset);

        firstNameError = view.findViewById(R.id.presence_sdk_send_first_name_error);
        lastNameError = view.findViewById(R.id.presence_sdk_send_last_name_error);
        emailOrPhoneError = view.findViewById(R.id.presence_sdk_send_email_or_mobile_error);

        AppCompatTextView tvFirstName = view.findViewById(R.id.presence_sdk_transfer_first_name_label);
        AppCompatTextView tvLastName = view.findViewById(R.id.presence_sdk_transfer_last_name_label);
        AppCompatTextView tvEmailOrMobileNumber = view.findViewById(R.id.presence_sdk_transfer_email_name_label);
        AppCompatTextView tvNote = view.findViewById(R.id.presence_sdk_transfer_note_label);

        // ticketsSelectedText and the reset buttons are not in this list, so TypeFaceUtil leaves
        // them with their layout font.
        List<View> widgetsTosetFont = new ArrayList<>();
        widgetsTosetFont.add(sectionLabel);
        widgetsTosetFont.add(rowLabel);
        widgetsTosetFont.add(seatsLabel);
        widgetsTosetFont.add(sectionText);
        widgetsTosetFont.add(rowText);
        widgetsTosetFont.add(seatsText);
        widgetsTosetFont.add(tvFirstName);
        widgetsTosetFont.add(firstNameField);
        widgetsTosetFont.add(firstNameError);
        widgetsTosetFont.add(tvLastName);
        widgetsTosetFont.add(lastNameField);
        widgetsTosetFont.add(lastNameError);
        widgetsTosetFont.add(tvEmailOrMobileNumber);
        widgetsTosetFont.add(emailOrPhoneField);
        widgetsTosetFont.add(emailOrPhoneError);
        widgetsTosetFont.add(tvNote);
        widgetsTosetFont.add(noteField);

        TypeFaceUtil.setTypeFace(widgetsTosetFont);

        return view;
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Watchers are added before setSelectedTicketsText runs below, so its setText calls fire
        // afterTextChanged and push the pre-filled name and contact to the parent without any user
        // edit.
        firstNameField.addTextChangedListener(new FormTextWatcher(firstNameField));
        lastNameField.addTextChangedListener(new FormTextWatcher(lastNameField));
        emailOrPhoneField.addTextChangedListener(new FormTextWatcher(emailOrPhoneField));
        noteField.addTextChangedListener(new FormTextWatcher(noteField));

        firstNameResetButton.setOnClickListener(resetFieldListener);
        lastNameResetButton.setOnClickListener(resetFieldListener);
        // All three buttons share one listener, which works out the field to clear from the
        // button's position in its parent.
        emailOrPhoneResetButton.setOnClickListener(resetFieldListener);

        noteField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // The parent is told on both focus gain and loss, so it can undo its keyboard
                // adjustment when focus leaves the note.
                transferFragment.scrollToBottomWithKeyboardOn(hasFocus);
                if (hasFocus) {
                    // Posting delays the scroll until after the pending layout pass, so fullScroll
                    // reaches the bottom as it stands after the parent has adjusted.
                    noteField.post(new Runnable() {
                        @Override
                        public void run() {
                            transferScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        });

        setSelectedTicketsText(getArguments());
    }

    @Override public void onStart() {
        super.onStart();
        // Returns early while the parent is not attached to an activity, so no listener is added
        // and onStop's guard skips removal the same way.
        if (transferFragment.getActivity() == null)
            return;

        // The host activity's getView is used as the root whose layout changes reveal the
        // keyboard; keyboardObserver is a final field, so onStop removes the same instance added
        // here.
        View rootView = ((TmxEventTicketsView)transferFragment.getActivity()).getView();
        if ((rootView != null) && (rootView.getViewTreeObserver() != null)) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardObserver);
        }
    }

    @Override public void onStop() {
        super.onStop();
        if (transferFragment.getActivity() == null)
            return;

        View rootView = ((TmxEventTicketsView)transferFragment.getActivity()).getView();
        if ((rootView != null) && (rootView.getViewTreeObserver() != null)) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardObserver);
        }
    }

    private void setSelectedTicketsText(Bundle args) {
        if (args == null)
            return;
        // Bundle.getString with a default returns "" both for a missing key and for a stored null,
        // so the isEmpty check below cannot hit a null phone.
        String firstName = args.getString(KEY_FIRST_NAME, "");
        String lastName = args.getString(KEY_LAST_NAME, "");
        String email = args.getString(KEY_EMAIL, "");
        String phone = args.getString(KEY_PHONE, "");

        firstNameField.setText(firstName);
        lastNameField.setText(lastName);

        // prefer the phone number, fall back to the email when no phone was passed
        String emailOrPhone = phone.isEmpty() ? email : phone;
        emailOrPhoneField.setText(emailOrPhone);

        // Unchecked raw cast; a null or empty list leaves the ticket summary views as inflated,
        // while the contact fields are already filled.
        List<TmxEventTicketsResponseBody.EventTicket> selectedTickets = (List)args.getSerializable(KEY_SELECTED_TICKETS);
        if ((selectedTickets == null) || (selectedTickets.isEmpty()))
            return;

        int numTicketsSelected = selectedTickets.size();
        TmxEventTicketsResponseBody.EventTicket firstTicket = selectedTickets.get(0);
        String seatLabel = getResources().getQuantityString(R.plurals.presence_sdk_transfer_seat, numTicketsSelected, numTicketsSelected);
        // Example: with 2 tickets the label becomes ", " plus the seat plural for 2, plus a
        // trailing space, which sits between the row text and the seat text.
        seatLabel = String.format(", %s ", seatLabel);

        String seatText = getResources().getQuantityString(R.plurals.presence_sdk_num_tickets, numTicketsSelected, numTicketsSelected);
        // Only the first ticket's seat type is checked. For general admission the seat label
        // collapses to ", " and seatText keeps the num_tickets plural, so a count is shown in
        // place of seat numbers.
        if ("GA".equalsIgnoreCase(selectedTickets.get(0).mSeatType)) {
            seatLabel = ", ";
        } else if (numTicketsSelected > 1) {
            // Seat labels are collected in selection order and formatting is left to CommonUtils.
            List<String> seatNumbers = new ArrayList<>();
            for (TmxEventTicketsResponseBody.EventTicket ticket: selectedTickets) {
                seatNumbers.add(ticket.mSeatLabel);
            }
            seatText = CommonUtils.generateSelectedSeatsText(seatNumbers);
        }  else {
            seatText = firstTicket.mSeatLabel;
        }

        ticketsSelectedText.setText(getResources().getQuantityString(R.plurals.presence_sdk_transfer_num_selected,
                                                                     numTicketsSelected, numTicketsSelected));
        sectionLabel.setText(String.format("%s ", getString(R.string.presence_sdk_transfer_section)));
        rowLabel.setText(String.format(", %s ", getString(R.string.presence_sdk_transfer_row)));
        seatsLabel.setText(seatLabel);

        // Section and row come from the first ticket only, so the summary treats every selected
        // ticket as sharing them.
        sectionText.setText(firstTicket.mSectionLabel);
        rowText.setText(firstTicket.mRowLabel);
        seatsText.setText(seatText);
    }

    public boolean isFormInputValid() {
        // Each check is called before the && so it always runs; every empty required field gets
        // its error shown, not just the first one.
        boolean isFormInputValid = checkFieldInput(firstNameField);
        isFormInputValid = checkFieldInput(lastNameField) && isFormInputValid;
        isFormInputValid = checkFieldInput(emailOrPhoneField) && isFormInputValid;

        if (isFormInputValid) {
            String emailOrPhone = emailOrPhoneField.getText().toString();
            // Pattern.matches needs the whole string to contain no ASCII letter. Such input, like
            // "555-0100", is accepted as a phone with no further check. Any letter, as in
            // "bob@mail", sends the value to the email check instead.
            if (!Pattern.matches("[^a-zA-Z]+", emailOrPhone)) {
                isFormInputValid = CommonUtils.isEmailValid(emailOrPhone);
                if (!isFormInputValid) {
                    // This message stays until the next edit, when toggleError replaces the text
                    // with the required-field message and hides it.
                    emailOrPhoneError.setText(R.string.presence_sdk_transfer_form_invalid_input);
                    emailOrPhoneError.setVisibility(View.VISIBLE);
                }
            }
        }
        return isFormInputValid;
    }

    //
    // private methods
    //

    private boolean checkFieldInput(EditText field) {
        // Only a zero-length value fails; whitespace such as "  " counts as filled.
        if (TextUtils.isEmpty(field.getText().toString())) {
            toggleError(field, true);
            return false;
        }
        return true;
    }

    private void toggleError(EditText field, boolean show) {
        // The error view is matched by field id. The note field has no error view, so calling this
        // with it only logs and returns.
        TextView errorView = null;
        if (field.getId() == R.id.presence_sdk_send_first_name)
            errorView = firstNameError;

        if (field.getId() == R.id.presence_sdk_send_last_name)
            errorView = lastNameError;

        if (field.getId() == R.id.presence_sdk_send_mail_or_mobile)
            errorView = emailOrPhoneError;

        if (errorView == null) {
            Log.e(TAG, "cannot calculate Error view");
            return;
        }

        // The text is reset even when hiding, so a shown error always reads as the required-field
        // message unless isFormInputValid overwrites it afterwards.
        errorView.setText(R.string.presence_sdk_transfer_form_required_error);
        // INVISIBLE rather than GONE keeps the error's space in the layout, so the form does not
        // shift as errors appear and disappear.
        errorView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    //
    // LISTENERs
    //

    private final View.OnClickListener resetFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Depends on layout order: the button's previous sibling in the same parent must be
            // its EditText, or the cast fails or the wrong field is cleared.
            ViewGroup parent = (ViewGroup)view.getParent();
            int index = parent.indexOfChild(view);
            EditText formField = (EditText) parent.getChildAt(index - 1);
            // Clearing the text fires that field's FormTextWatcher, which pushes the emptied value
            // to the parent.
            formField.setText(null);
        }
    };

    private class FormTextWatcher implements TextWatcher {
        /**
         * Used only to pick the error view and to skip the note field; the values sent come from
         * all four fields.
         */
        EditText field;

        FormTextWatcher(EditText field) {
            this.field = field;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        /**
         * Runs after every change to any of the four fields, so the parent always holds the full
         * current form, not just the field that changed.
         */
        @Override public void afterTextChanged(Editable s) {
            // we don't have to validate the message field, no requirements for it
            if (field.getId() != R.id.presence_sdk_send_note) {
                toggleError(field, false);
            }

            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String emailOrPhone = emailOrPhoneField.getText().toString();
            String note = noteField.getText().toString();

            // keep the data up-to-date so we can transfer the correct data
            transferFragment.setContactName(firstName, lastName);
            transferFragment.setContactEmailOrPhone(emailOrPhone);
            transferFragment.setNote(note);
        }
    }

    // detects when the soft keyboard opens or closes
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Runs on every layout pass of the activity view while registered, so each branch must be
        // cheap and repeatable.
        public void onGlobalLayout() {
            if (getActivity() == null) {
                return;
            }
            int keyboardSize = ((TmxEventTicketsView)getActivity()).calcSoftKeyboardSize();
            // A size above 100 counts as an open keyboard; the open branch repeats on each layout
            // pass while the note has focus, re-sending the parent notice and scroll.
            if (keyboardSize > 100) {
                isKeyboardOpened = true;
                if (noteField.hasFocus()) {
                    transferFragment.scrollToBottomWithKeyboardOn(true);
                    noteField.post(new Runnable() {
                        @Override
                        public void run() {
                            transferScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            } else {
                // The flag ensures the parent gets one close notice per close, and none on layout
                // passes while the keyboard was never open.
                if (isKeyboardOpened) {
                    isKeyboardOpened = false;
                    transferFragment.scrollToBottomWithKeyboardOn(false);
                }
            }
        }
    };
}
