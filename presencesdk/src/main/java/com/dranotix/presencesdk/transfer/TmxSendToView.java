/*
 * Lets the user choose a transfer recipient, either by handing off to the parent fragment for
 * manual entry or by picking a device contact and one of its emails or phone numbers. The contacts
 * path runs in this order: the READ_CONTACTS check, the system contact picker, a loader that reads
 * the picked contact's lookup key, then a second loader that reads that contact's name, email and
 * phone rows. The name goes straight to the parent. The emails and numbers fill a list shown in a
 * single-choice dialog, and the chosen value also goes to the parent. The fields contactUri,
 * lookupKey and emailsAndNumbers carry state between these asynchronous steps, and the progress
 * overlay shown at the start is hidden again wherever the flow ends or is abandoned.
 */
package com.dranotix.presencesdk.transfer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Fragment} subclass.
 * Use the {@link TmxSendToView#newInstance()} factory method to
 * create an instance of this fragment.
 */
public class TmxSendToView extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = TmxSendToView.class.getSimpleName();
    /**
     * Used both as the permission request code and as the contact picker request code; the two
     * cases are told apart by which callback receives it (onRequestPermissionsResult or
     * onActivityResult).
     */
    private final int PICK_CONTACT_REQUEST_CODE = 1532;
    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on these two values to tell the
     * lookup-key query from the contact-data query.
     */
    private final int SINGLE_CONTACT_LOADER = 2387;
    private final int CONTACT_DATA_LOADER = 5975;
    /**
     * Taken from the parent fragment in onCreate; both buttons, the loaders and the selection
     * dialog call into it, so the parent must implement Callback.
     */
    private Callback mCallback;
    private View selectFromContactsButton;
    private View enterRecipientButton;
    private View progressOverlay;
    /**
     * Written by the SINGLE_CONTACT_LOADER result and read as the only selection argument of the
     * CONTACT_DATA_LOADER query, so it must be set before that loader starts.
     */
    private String lookupKey;
    /**
     * Content URI returned by the contact picker; it is the query URI of SINGLE_CONTACT_LOADER.
     */
    private Uri contactUri;
    /**
     * Holds the data1 value of each email and phone row of the picked contact; it is rebuilt on
     * every data load, cleared when the picker is cancelled, and backs the choices of the
     * selection dialog.
     */
    private List<String> emailsAndNumbers = new ArrayList<>();

    public static TmxSendToView newInstance() {
        return new TmxSendToView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the parent does not implement Callback, the cast throws, the error is logged, and
            // mCallback keeps its previous value.
            mCallback = (Callback) getParentFragment();
        } catch (ClassCastException cce) {
            Log.e(TAG, "Parent must implement the TmxSendToView.Callback interface!", cce);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_send_to, container, false);
        progressOverlay = view.findViewById(R.id.presence_sdk_send_to_progress);
        selectFromContactsButton = view.findViewById(R.id.presence_sdk_transfer_select_from_contacts);
        selectFromContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent's contact details are reset before a new pick starts, so the later
                // setContactName and setContactEmailOrPhone calls start from that reset state.
                mCallback.resetContactDetails();
                chooseContactIfPermitted();
            }
        });
        enterRecipientButton = view.findViewById(R.id.presence_sdk_transfer_add_recipient);
        enterRecipientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.resetContactDetails();
                mCallback.onEnterRecipientSelected();
            }
        });

        AppCompatTextView tvExplanationTitle = view.findViewById(R.id.presence_sdk_transfer_recipient_options_explanation_title);
        AppCompatTextView tvExplanationBody = view.findViewById(R.id.presence_sdk_transfer_recipient_options_explanation_body);
        List<View> widgetsToChangeFont = new ArrayList<>();
        widgetsToChangeFont.add(tvExplanationTitle);
        widgetsToChangeFont.add(tvExplanationBody);
        widgetsToChangeFont.add(selectFromContactsButton);
        widgetsToChangeFont.add(enterRecipientButton);
        // Applies the SDK typeface to the two explanation texts and both buttons in one call.
        TypeFaceUtil.setTypeFace(widgetsToChangeFont);

        return view;
    }

    private void chooseContactIfPermitted() {
        // The overlay goes up before the permission check; when permission is missing, the picker
        // opens only after onRequestPermissionsResult reports a grant.
        progressOverlay.setVisibility(View.VISIBLE);
        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PermissionChecker.PERMISSION_GRANTED) {
            requestContactsPermissions();
        } else {
            chooseContact();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so a grant counts only if at
        // least one result exists and the first result is granted.
        if (requestCode == PICK_CONTACT_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseContact();
        } else {
            // shouldShowRequestPermissionRationale returns false once the user has blocked further
            // prompts, so the dialog offering the settings screen is shown only then; otherwise
            // the overlay is hidden and the user can tap again.
            if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                showPermissionDeniedDialog();
            } else {
                progressOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_CONTACT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                contactUri = data.getData();
                // restartLoader, not initLoader, is used so that every new pick runs the query
                // again instead of reusing an earlier result for the same id.
                LoaderManager.getInstance(this).restartLoader(SINGLE_CONTACT_LOADER, null, this);
            } else {
                // On a cancelled or failed pick, the stale entries are dropped and the overlay is
                // hidden, since no loader will run.
                emailsAndNumbers.clear();
                progressOverlay.setVisibility(View.GONE);
            }
        }
    }

    private void showPermissionDeniedDialog() {
        // The dialog cannot be cancelled, so it closes only through its two buttons, and both of
        // them hide the overlay.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.presence_sdk_transfer_access_contacts)
                .setMessage(R.string.presence_sdk_transfer_access_denied)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        progressOverlay.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.presence_sdk_transfer_access_open_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TmxToast.showLong(getContext(), R.string.presence_sdk_transfer_access_contacts_toast);
                        openSettingsScreen();
                        progressOverlay.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Shows nothing when the contact has no email or phone rows; onLoadFinished has already hidden
     * the overlay in that case.
     */
    private void showEmailOrPhoneSelectionDialog() {
        int size = emailsAndNumbers.size();
        if (size > 0) {
            int firstPosition = 0;
            // A one-element array lets the item listener update the choice from inside the
            // anonymous class; it starts at the first entry to match the preselected position 0.
            final String[] selectedEmailOrPhone = new String[] {emailsAndNumbers.get(firstPosition)};
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.presence_sdk_transfer_select_email_title)
                    .setSingleChoiceItems(emailsAndNumbers.toArray(new String[size]), firstPosition, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedEmailOrPhone[0] = emailsAndNumbers.get(which);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            progressOverlay.setVisibility(View.GONE);
                            dialog.dismiss();
                            // The chosen value is sent before onEnterRecipientSelected, so the
                            // parent already holds it when that step begins.
                            mCallback.setContactEmailOrPhone(selectedEmailOrPhone[0]);
                            mCallback.onEnterRecipientSelected();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            progressOverlay.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
                }
    }

    private void requestContactsPermissions() {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PICK_CONTACT_REQUEST_CODE);
    }

    /**
     * Opens this app's details page in system settings, where the contacts permission can be
     * granted; nothing starts when the fragment has no context.
     */
    private void openSettingsScreen() {
        Intent intent = new Intent();
        String package_name = null;
        if (getContext() != null) {
            package_name = getContext().getPackageName();
        }
        if (package_name != null) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", package_name, null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    private void chooseContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            // ActivityNotFoundException is thrown when no installed app handles ACTION_PICK on
            // contacts.
            startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to launch contact app. Contact app is disabled.");
            progressOverlay.setVisibility(View.GONE);
            showContactsAppDisableAlertDialog();
        }
    }

    private void showContactsAppDisableAlertDialog() {
        new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setTitle(R.string.presence_sdk_transfer_contacts_app_disabled_error_title)
                .setMessage(R.string.presence_sdk_transfer_contacts_app_disabled_error_body)
                .setPositiveButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Uri uri = null;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        switch (id) {
            case SINGLE_CONTACT_LOADER:
                uri = contactUri;
                projection = new String[] {ContactsContract.Contacts.LOOKUP_KEY};
                break;
            case CONTACT_DATA_LOADER:
                uri = ContactsContract.Data.CONTENT_URI;
                // Phone.NUMBER and Email.ADDRESS are both the data1 column, so this projection
                // also covers email rows; onLoadFinished reads them by the name "data1".
                projection =
                        new String[]{ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
                selection =
                        ContactsContract.Contacts.LOOKUP_KEY + " = ? AND (" + ContactsContract.Contacts.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE +
                                "' OR " + ContactsContract.Contacts.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR " +
                                ContactsContract.Contacts.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')";
                selectionArgs = new String[]{lookupKey};
                sortOrder = ContactsContract.Contacts.Data.MIMETYPE;
                break;
        }
        return new CursorLoader(getContext(), uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case SINGLE_CONTACT_LOADER:
                // No row means the picked contact could not be read; the overlay is hidden and the
                // data query is never started.
                if (!cursor.moveToFirst()) {
                    progressOverlay.setVisibility(View.GONE);
                    break;
                }
                lookupKey = getString(cursor, ContactsContract.Contacts.LOOKUP_KEY);
                LoaderManager.getInstance(this).restartLoader(CONTACT_DATA_LOADER, null, this);
                break;
            case CONTACT_DATA_LOADER:
                emailsAndNumbers.clear();
                // A newly delivered cursor is positioned before its first row, so moveToNext
                // visits every row.
                while (cursor.moveToNext()) {
                    // For example, a contact with a name row, one email and two phone rows leads
                    // to one setContactName call and three dialog entries.
                    if (getString(cursor, ContactsContract.Contacts.Data.MIMETYPE).equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        final String firstName = getString(cursor, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                        final String lastName = getString(cursor, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                        mCallback.setContactName(firstName, lastName);
                    } else {
                        emailsAndNumbers.add(getString(cursor, "data1"));
                    }
                }
                progressOverlay.setVisibility(View.GONE);
                showEmailOrPhoneSelectionDialog();
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Looks up the column index by name on every call, so callers do not depend on the order of
     * the projection.
     */
    private String getString(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.getString(columnIndex);
    }

    /**
     * Implemented by the parent fragment. On the contacts path, the calls arrive in this order:
     * resetContactDetails, then setContactName during the data load, then setContactEmailOrPhone
     * and onEnterRecipientSelected after the user confirms. The manual path calls only
     * resetContactDetails and then onEnterRecipientSelected.
     */
    interface Callback {

        void resetContactDetails();

        void onEnterRecipientSelected();

        /**
         * Receives the data1 value of the chosen row, which is either an email address or a phone
         * number.
         */
        void setContactEmailOrPhone(String emailOrPhone);

        /**
         * Receives the given name and family name of the picked contact; it is called once for
         * each structured-name row.
         */
        void setContactName(String firstName, String lastName);
    }
}
