/*
 * Lets the user pick a transfer recipient from the device contacts and passes the chosen email or
 * phone number to the parent transfer dialog. Tapping the contacts button checks the READ_CONTACTS
 * permission, asks for it if needed, then opens the system contact picker. The picked contact URI
 * feeds a first loader that reads the contact's lookup key, and that key feeds a second loader
 * that collects the contact's name, emails and phone numbers. The addresses then go into a
 * single-choice dialog, and confirming it hands the choice to the parent fragment. The progress
 * overlay shown at the start is hidden on each path that ends the flow.
 */
package com.dranotix.presencesdk.transfer;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TmxSendToView extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = TmxSendToView.class.getSimpleName();

    /**
     * Serves as the request code for both the permission request and the contact picker activity,
     * so both result callbacks test this one value.
     */
    private final int PICK_CONTACT_REQUEST_CODE = 1532;
    /**
     * The two loader ids must differ because onCreateLoader and onLoadFinished pick their branch
     * by id.
     */
    private final int SINGLE_CONTACT_LOADER = 2387;
    private final int CONTACT_DATA_LOADER = 5975;
    /**
     * Set from the picker result before the first loader restarts, and read by onCreateLoader as
     * that loader's query URI.
     */
    private Uri contactUri;
    /**
     * Written by the first loader's result and bound as the selection argument of the second
     * loader, so the second loader can only start after the first finishes.
     */
    private String lookupKey;

    View progressOverlay;
    View selectFromContactsButton;
    View enterRecipientButton;

    TmxTransferDialogView transferFragment;

    /**
     * Holds the email and phone values of the current contact in cursor order, and backs the items
     * of the selection dialog.
     */
    List<String> emailsAndNumbers = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The cast requires this fragment to be hosted inside a TmxTransferDialogView, because the
        // click handlers and loaders call back into it.
        transferFragment = (TmxTransferDialogView) getParentFragment();

        View view = inflater.inflate(R.layout.presence_sdk_fragment_send_to, container, false);

        progressOverlay = view.findViewById(R.id.presence_sdk_send_to_progress);
        selectFromContactsButton = view.findViewById(R.id.presence_sdk_transfer_select_from_contacts);
        selectFromContactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the parent's contact details first keeps a previous selection from
                // carrying over into the new one.
                transferFragment.resetContactDetails();
                chooseContactIfPermitted();
            }
        });

        enterRecipientButton = view.findViewById(R.id.presence_sdk_transfer_add_recipient);
        enterRecipientButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Manual entry goes straight to the send screen with cleared details, skipping the
                // contacts flow.
                transferFragment.resetContactDetails();
                transferFragment.showSendTicketsFragment();
            }
        });

        AppCompatTextView tvSelectFromContacts = (AppCompatTextView) view.findViewById(R.id.presence_sdk_transfer_select_from_contacts_text);
        AppCompatTextView tvEnterRecipient = (AppCompatTextView) view.findViewById(R.id.presence_sdk_transfer_add_recipient_text);

        AppCompatTextView tvExplanationTitle = (AppCompatTextView) view.findViewById(R.id.presence_sdk_transfer_recipient_options_explanation_title);
        AppCompatTextView tvExplanationBody = (AppCompatTextView) view.findViewById(R.id.presence_sdk_transfer_recipient_options_explanation_body);
        List<View> widgetsToChangeFont = new ArrayList<>();
        widgetsToChangeFont.add(tvSelectFromContacts);
        widgetsToChangeFont.add(tvEnterRecipient);

        widgetsToChangeFont.add(tvExplanationTitle);
        widgetsToChangeFont.add(tvExplanationBody);
        TypeFaceUtil.setTypeFace(widgetsToChangeFont);

        return view;
    }

    private void chooseContactIfPermitted() {
        // The overlay stays visible through the permission request, the picker and both loads, and
        // each exit path hides it again.
        progressOverlay.setVisibility(View.VISIBLE);
        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestContactsPermissions();
        } else {
            chooseContact();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // A grant for this request code opens the picker directly.
        if (requestCode == PICK_CONTACT_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseContact();
        } else {
            // After a denial, a false rationale flag usually means the system will not ask again,
            // so the dialog offering the settings screen is shown instead of only hiding the
            // overlay.
            if(permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])){
                showPermissionDeniedDialog();
            }else {
                progressOverlay.setVisibility(View.GONE);
            }
        }
    }


    @TargetApi(23)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_CONTACT_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The URI identifies the picked contact and is used by the
                    // SINGLE_CONTACT_LOADER query, so it must be set before the restart.
                    contactUri = data.getData();
                    // restartLoader replaces any earlier loader with this id, so each pick runs a
                    // fresh query instead of reusing an old cursor.
                    getLoaderManager().restartLoader(SINGLE_CONTACT_LOADER, null, this);

                } else {
                    // A cancelled pick drops any addresses left from an earlier contact.
                    emailsAndNumbers.clear();
                    progressOverlay.setVisibility(View.GONE);
                }
                break;
            default:

        }
    }

    /**
     * Explains why contacts access is needed; Allow starts the permission request and Deny hides
     * the overlay. It cannot be dismissed without choosing.
     */
    private void showPermissionInfoDialog(){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.presence_sdk_transfer_access_contacts)
                .setMessage(R.string.presence_sdk_transfer_allow_access_contacts)
                .setPositiveButton(R.string.presence_sdk_transfer_access_contacts_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       requestContactsPermissions();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.presence_sdk_transfer_access_contacts_deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        progressOverlay.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void showPermissionDeniedDialog(){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.presence_sdk_transfer_access_contacts)
                .setMessage(R.string.presence_sdk_transfer_access_denied)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        progressOverlay.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.presence_sdk_transfer_access_open_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The toast is shown before leaving the app so the user sees it while
                        // switching to the settings screen.
                        TmxToast.showLong(getContext(), R.string.presence_sdk_transfer_access_contacts_toast);
                        openSettingsScreen();
                        progressOverlay.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void showEmailOrPhoneSelectionDialog() {

        // Index 0 is both the item checked by default and the single slot of the holder array.
        final int index = 0;
        int size = emailsAndNumbers.size();
        // With no email or phone rows no dialog appears; the overlay was already hidden by the
        // caller, so the flow simply ends.
        if (size > 0) {
            final String[] selectedEmailOrPhone = new String[1];
            selectedEmailOrPhone[index] = emailsAndNumbers.get(index);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.presence_sdk_transfer_select_email_title)
                    .setSingleChoiceItems(emailsAndNumbers.toArray(new String[size]), index,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedEmailOrPhone[index] = emailsAndNumbers.get(which);
                                }
                            })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            progressOverlay.setVisibility(View.GONE);
                            dialog.dismiss();
                            // The chosen value is stored on the parent before the send screen is
                            // shown, so that screen can read it.
                            transferFragment.setContactEmailOrPhone(selectedEmailOrPhone[index]);
                            transferFragment.showSendTicketsFragment();

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            progressOverlay.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    })
                    .create().show();

        }
    }

    private void requestContactsPermissions() {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PICK_CONTACT_REQUEST_CODE);
    }

    /**
     * Opens this app's details page in system settings through a package: URI; nothing happens
     * when no context is attached.
     */
    private void openSettingsScreen() {
        Intent intent = new Intent();
        String packageName = null;
        if (getContext() != null) {
            packageName = getContext().getPackageName();
        }
        if (null != packageName) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @TargetApi(23)
    private void chooseContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            // The picker result comes back in onActivityResult under the same request code.
            startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Failed to launch contact app. Contact app is disabled.");
            progressOverlay.setVisibility(View.GONE);
            showContactsAppDisableAlertDialog();
        }
    }

    private void showContactsAppDisableAlertDialog() {
        new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
                .setTitle(R.string.presence_sdk_transfer_contacts_app_disabled_error_title)
                .setMessage(R.string.presence_sdk_transfer_contacts_app_disabled_error_body)
                .setPositiveButton(R.string.presence_sdk_okay,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Uri contentUri = null;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        switch (id) {
            case SINGLE_CONTACT_LOADER:
                // Reads only the lookup key of the picked contact, which the data query needs
                // next.
                contentUri = contactUri;
                projection = new String[]{ContactsContract.Contacts.LOOKUP_KEY};
                break;
            case CONTACT_DATA_LOADER:
                contentUri = ContactsContract.Data.CONTENT_URI;
                // The lookup key goes in as a bound argument, while the three mime types are
                // constants placed in the SQL text. Only email, phone and structured-name rows are
                // returned.
                selection = ContactsContract.Data.LOOKUP_KEY + " = ?" + " AND ("
                        + ContactsContract.CommonDataKinds.Email.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" + " OR "
                        + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                        + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'"
                        + ")";
                // DATA1 holds the address or number for email and phone rows; the given and family
                // name columns are read only from structured-name rows.
                projection = new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
                selectionArgs = new String[]{lookupKey};
                // Sorting by mime type keeps rows of the same kind together, so the dialog lists
                // emails and phone numbers grouped by kind.
                sortOrder = ContactsContract.Data.MIMETYPE;
                break;
            default:
                break;
        }
        return new CursorLoader(getContext(), contentUri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case SINGLE_CONTACT_LOADER:
                // An empty cursor means the contact could not be read, so the flow stops and only
                // the overlay is hidden.
                if (!cursor.moveToFirst()) {
                    progressOverlay.setVisibility(View.GONE);
                    break;
                }
                lookupKey = getString(cursor, ContactsContract.Contacts.LOOKUP_KEY);
                // Chains into the data loader now that lookupKey holds the value its selection
                // argument needs.
                getLoaderManager().restartLoader(CONTACT_DATA_LOADER, null, this);
                break;
            case CONTACT_DATA_LOADER:
                // Cleared before filling so that reloading the data loader never duplicates
                // entries.
                emailsAndNumbers.clear();
                // moveToNext from the start position visits every row, including the first.
                while (cursor.moveToNext()) {
                    String mime = getString(cursor, ContactsContract.Data.MIMETYPE);
                    // Name rows set the name on the parent; each other row adds its DATA1 value as
                    // one choice.
                    if(mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)){
                        String firstName = getString(cursor, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                        String lastName = getString(cursor, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                        transferFragment.setContactName(firstName, lastName);
                    } else {
                        emailsAndNumbers.add(getString(cursor, ContactsContract.Data.DATA1));
                    }
                }
                progressOverlay.setVisibility(View.GONE);
                showEmailOrPhoneSelectionDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    /**
     * Looks a column up by name, so callers do not depend on the order of the projection.
     */
    private String getString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return cursor.getString(index);
    }

}
