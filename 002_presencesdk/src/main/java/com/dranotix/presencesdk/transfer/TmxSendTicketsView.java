/*
 * Shows a summary of the tickets picked for transfer and a recipient form inside a parent
 * TmxTransferDialogView. The form has first name, last name, email-or-phone and note fields. The
 * parent holds the form state: the contact fields are filled from it when the view is built, and
 * every edit copies all four values back to it. While started, a global-layout listener on the
 * activity's root view detects the soft keyboard opening or closing and asks the parent to adjust
 * its scrolling. The public isFormInputValid marks empty or malformed fields and reports whether
 * the form can be sent.
 */
package com.dranotix.presencesdk.transfer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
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

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>This view include the contact info and the note view.</p>
 */
public class TmxSendTicketsView extends Fragment {

    private static final String TAG = "SendTicketsView";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Everything below casts to or calls the parent dialog, so when the fragment is hosted
        // anywhere else it builds no view at all.
        if (!(getParentFragment() instanceof TmxTransferDialogView)) {
            Log.e(TAG, "TmxSendTicketsView has wrong parent Fragment (should be TmxTransferDialogView)");
            return null;
        }
        transferFragment = (TmxTransferDialogView) getParentFragment();
        parentView = inflater.inflate(R.layout.presence_sdk_fragment_send_tickets, container, false);
        transferScroll = parentView.findViewById(R.id.presence_sdk_transfer_scroll);
        ticketsSelectedText = parentView.findViewById(R.id.presence_sdk_send_tickets_selected);
        sectionLabel = parentView.findViewById(R.id.presence_sdk_send_tickets_section_label);
        rowLabel = parentView.findViewById(R.id.presence_sdk_send_tickets_row_label);
        seatsLabel = parentView.findViewById(R.id.presence_sdk_send_tickets_seat_label);
        sectionText = parentView.findViewById(R.id.presence_sdk_send_tickets_section);
        rowText = parentView.findViewById(R.id.presence_sdk_send_tickets_row);
        seatsText = parentView.findViewById(R.id.presence_sdk_send_tickets_seats);
        firstNameField = parentView.findViewById(R.id.presence_sdk_send_first_name);
        lastNameField = parentView.findViewById(R.id.presence_sdk_send_last_name);
        emailOrPhoneField = parentView.findViewById(R.id.presence_sdk_send_mail_or_mobile);
        noteField = parentView.findViewById(R.id.presence_sdk_send_note);
        firstNameResetButton = parentView.findViewById(R.id.presence_sdk_send_first_name_reset);
        lastNameResetButton = parentView.findViewById(R.id.presence_sdk_send_last_name_reset);
        emailOrPhoneResetButton = parentView.findViewById(R.id.presence_sdk_send_email_or_mob_reset);
        firstNameError = parentView.findViewById(R.id.presence_sdk_send_first_name_error);
        lastNameError = parentView.findViewById(R.id.presence_sdk_send_last_name_error);
        emailOrPhoneError = parentView.findViewById(R.id.presence_sdk_send_email_or_mobile_error);

        // Runs after the summary views are looked up, because it writes into them.
        setSelectedTicketsText();
        // The saved values go in before the watchers are attached, so this seeding does not fire
        // afterTextChanged and write the same values back to the parent.
        firstNameField.setText(transferFragment.getContactFirstName());
        lastNameField.setText(transferFragment.getContactLastName());
        emailOrPhoneField.setText(transferFragment.getContactEmailOrPhone());

        // Each watcher hides its own field's error and then pushes the current text of all four
        // fields, not just its own, to the parent.
        firstNameField.addTextChangedListener(new FormTextWatcher(firstNameField));
        lastNameField.addTextChangedListener(new FormTextWatcher(lastNameField));
        emailOrPhoneField.addTextChangedListener(new FormTextWatcher(emailOrPhoneField));
        noteField.addTextChangedListener(new FormTextWatcher(noteField));

        // One listener serves all three buttons. It finds the field to clear by position, so each
        // reset button must come right after its EditText in the same parent layout.
        firstNameResetButton.setOnClickListener(resetFieldListener);
        lastNameResetButton.setOnClickListener(resetFieldListener);
        emailOrPhoneResetButton.setOnClickListener(resetFieldListener);
        noteField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The parent is told about every focus change, gained or lost. The scroll to the
                // bottom is posted so it runs after the layout pass that focusing triggers, once
                // the note field has its final position.
                transferFragment.scrollToBottomWithKeyboardOn(hasFocus);
                if (hasFocus) {
                    noteField.post(new Runnable() {
                        @Override
                        public void run() {
                            transferScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        });

        AppCompatTextView tvFirstName = parentView.findViewById(R.id.presence_sdk_transfer_first_name_label);
        AppCompatTextView tvLastName = parentView.findViewById(R.id.presence_sdk_transfer_last_name_label);
        AppCompatTextView tvEmailOrMobileNumber = parentView.findViewById(R.id.presence_sdk_transfer_email_name_label);
        AppCompatTextView tvNote = parentView.findViewById(R.id.presence_sdk_transfer_note_label);
        // Labels, fields and error views get the shared typeface. ticketsSelectedText and the
        // reset buttons are not in this list.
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
        return parentView;
    }

    TmxTransferDialogView transferFragment;
    View parentView;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailOrPhoneField;
    EditText noteField;
    ImageButton firstNameResetButton;
    ImageButton lastNameResetButton;
    ImageButton emailOrPhoneResetButton;
    TextView ticketsSelectedText;
    TextView sectionLabel;
    TextView rowLabel;
    TextView seatsLabel;
    TextView sectionText;
    TextView rowText;
    TextView seatsText;
    TextView firstNameError;
    TextView lastNameError;
    TextView emailOrPhoneError;
    ScrollView transferScroll;

    /**
     * Remembers the last keyboard state seen, so the parent is told only once when the keyboard
     * closes rather than on every later layout.
     */
    private boolean isKeyboardOpened;
    /**
     * Called on every layout pass of the activity root while the fragment is started. A size above
     * 100 from calcSoftKeyboardSize counts as open. For example, reported sizes 0, 600, 600, 0
     * mark it open twice, re-scrolling each time if the note has focus, and then make exactly one
     * close call.
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout passes can still arrive after the fragment has left its activity. In that
            // case there is nothing to measure against.
            if (getActivity() == null) {
                return;
            }
            // Assumes the host activity is a TmxEventTicketsView.
            int keyboardSize = ((TmxEventTicketsView) getActivity()).calcSoftKeyboardSize();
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
                if (isKeyboardOpened) {
                    isKeyboardOpened = false;
                    transferFragment.scrollToBottomWithKeyboardOn(false);
                }
            }

        }
    };

    /**
     * The observer is added here and removed in onStop using the same keyboardObserver instance.
     * This keeps it active only while the fragment is started and stops it from piling up on
     * restarts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (transferFragment.getActivity() == null) {
            return;
        }
        View rootView = ((TmxEventTicketsView) transferFragment.getActivity()).getView();
        if (rootView != null && rootView.getViewTreeObserver() != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (transferFragment.getActivity() == null) {
            return;
        }
        View rootView = ((TmxEventTicketsView) transferFragment.getActivity()).getView();
        if (rootView != null && rootView.getViewTreeObserver() != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardObserver);
        }
    }

    /**
     * Builds the summary line from the parent's selected tickets. Section and row come from the
     * first ticket only. With a null or empty selection, the layout's own text is left unchanged.
     */
    private void setSelectedTicketsText() {
        List<TmxEventTicketsResponseBody.EventTicket> selectedTickets = transferFragment.getSelectedTickets();
        if (selectedTickets != null && !selectedTickets.isEmpty()) {
            int numTicketsSelected = selectedTickets.size();
            TmxEventTicketsResponseBody.EventTicket firstTicket = selectedTickets.get(0);

            String seatLabel = getResources().getQuantityString(R.plurals.presence_sdk_transfer_seat, numTicketsSelected, numTicketsSelected);
            // Pads the plural seat word, such as ", Seats ", so it sits between the row value and
            // the seat value.
            seatLabel = String.format(", %s ", seatLabel);
            String seatText = getResources().getQuantityString(R.plurals.presence_sdk_num_tickets, numTicketsSelected, numTicketsSelected);

            // Only the first ticket's seat type decides the GA case. For GA the seat word shrinks
            // to ", " and the seat value stays the plural ticket count, for example "3 tickets".
            if ("GA".equalsIgnoreCase(selectedTickets.get(0).mSeatType)) {
                seatLabel = ", ";
            } else {
                // For reserved seats, three tickets in seats 4, 5 and 6 pass ["4","5","6"] to
                // generateSelectedSeatsText, while a single ticket shows its own seat label as is.
                if (numTicketsSelected > 1) {
                    List<String> seatNumbers = new ArrayList<>();
                    for (TmxEventTicketsResponseBody.EventTicket ticket : selectedTickets) {
                        seatNumbers.add(ticket.mSeatLabel);
                    }
                    seatText = CommonUtils.generateSelectedSeatsText(seatNumbers);
                } else {
                    seatText = firstTicket.mSeatLabel;
                }

            }

            ticketsSelectedText.setText(getResources().getQuantityString(R.plurals.presence_sdk_transfer_num_selected, numTicketsSelected, numTicketsSelected));
            sectionLabel.setText(String.format("%s ", getString(R.string.presence_sdk_transfer_section)));
            rowLabel.setText(String.format(", %s ", getString(R.string.presence_sdk_transfer_row)));
            seatsLabel.setText(seatLabel);
            sectionText.setText(firstTicket.mSectionLabel);
            rowText.setText(firstTicket.mRowLabel);
            seatsText.setText(seatText);
        }

    }

    /**
     * Returns true only when all three contact fields are filled and the email-or-phone value
     * passes the format check. The note is never checked.
     */
    public boolean isFormInputValid() {
        boolean isFormInputValid;

        isFormInputValid = checkFieldInput(firstNameField);
        // checkFieldInput sits on the left of &&, so it runs even after an earlier field has
        // failed. This lets every empty field show its error at once instead of only the first.
        isFormInputValid = checkFieldInput(lastNameField) && isFormInputValid;
        isFormInputValid = checkFieldInput(emailOrPhoneField) && isFormInputValid;

        if (isFormInputValid) {
            String emailOrPhone = emailOrPhoneField.getText().toString();
            boolean isValid = Pattern.matches("[^a-zA-Z]+", emailOrPhone);
            if (!isValid) {
                isValid = CommonUtils.isEmailValid(emailOrPhone);
                if (!isValid) {
                    // Replaces the required-field message in the same error view with the
                    // invalid-input message.
                    emailOrPhoneError.setText(R.string.presence_sdk_transfer_form_invalid_input);
                    emailOrPhoneError.setVisibility(View.VISIBLE);
                    isFormInputValid = false;
                }
            }
        }
        return isFormInputValid;
    }

    /**
     * Checks only for emptiness, so text made of spaces counts as filled. It only ever shows an
     * error and never hides one.
     */
    private boolean checkFieldInput(EditText field) {
        boolean isValid = true;
        String fieldText = field.getText().toString();

        if (TextUtils.isEmpty(fieldText)) {
            isValid = false;
            toggleError(field, true);
        }
        return isValid;
    }

    /**
     * Maps a field to its error view by resource id. The note field has none, so it logs and
     * returns, which is why the watcher skips it.
     */
    private void toggleError(EditText field, boolean show) {
        TextView errorView = null;
        if (field.getId() == R.id.presence_sdk_send_first_name) {
            errorView = firstNameError;
        }
        if (field.getId() == R.id.presence_sdk_send_last_name) {
            errorView = lastNameError;
        }
        if (field.getId() == R.id.presence_sdk_send_mail_or_mobile) {
            errorView = emailOrPhoneError;
        }
        if (errorView == null) {
            Log.e(TAG, "cannot calculate Error view");
            return;
        }
        errorView.setText(R.string.presence_sdk_transfer_form_required_error);
        // INVISIBLE keeps the error's space in the layout, so showing or hiding it does not shift
        // the form. The required text is set even when hiding, and the invalid-input message is
        // overwritten here.
        errorView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private final View.OnClickListener resetFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewGroup parent = (ViewGroup) view.getParent();
            int index = parent.indexOfChild(view);
            EditText formField = (EditText) parent.getChildAt(index - 1);
            // Clearing the field fires its FormTextWatcher. That hides the field's error and
            // pushes the now-empty value to the parent.
            formField.setText(null);
        }
    };

    /**
     * Bound to one field, so afterTextChanged knows which error to hide. It always syncs the whole
     * form.
     */
    private class FormTextWatcher implements TextWatcher {
        EditText field;

        FormTextWatcher(EditText field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The note has no error view, and toggleError would only log for it.
            if (field.getId() != R.id.presence_sdk_send_note) {
                toggleError(field, false);
            }
            // Update the holder with the new values
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String emailOrPhone = emailOrPhoneField.getText().toString();
            String note = noteField.getText().toString();
            // The parent gets the full snapshot on every keystroke. onCreateView later seeds the
            // first name, last name and email-or-phone fields back from it.
            transferFragment.setContactName(firstName, lastName);
            transferFragment.setContactEmailOrPhone(emailOrPhone);
            transferFragment.setNote(note);
        }

    }
}
