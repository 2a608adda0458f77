/*
 * Builds and shows modal dialogs for the SDK: an alert taken from a server response, a resale
 * information prompt, a generic error, a transfer recipient notice and an offline message. All but
 * the offline message use AuroraDialog, with texts from the response object or from string
 * resources. Except for showAlertDialog, the Aurora-based methods pass button presses to the
 * caller's ResultListener, which gets the dialog and the index of the pressed button. The offline
 * message uses an AppCompat AlertDialog themed with the SDK branding style.
 */
package com.dranotix.presencesdk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.customui.dialog.AuroraBaseDialog;
import com.dranotix.presencesdk.customui.dialog.AuroraDialog;

public class DialogUtils {

    /**
     * Title and body are copied straight from the response object, and each action adds a white
     * button labelled with its title. Whichever button is pressed, the listener only dismisses the
     * dialog, so the actions carry no further behaviour here.
     */
    public static void showAlertDialog(@NonNull Context context, @NonNull TmxAlertMessageResponseObject alertMessageResponseObject) {
        final AuroraDialog mDialog = new AuroraDialog(context);
        mDialog.setTitle(alertMessageResponseObject.title);
        mDialog.setText(alertMessageResponseObject.body);
        if (alertMessageResponseObject.actions == null || alertMessageResponseObject.actions.isEmpty())
            return;
        for (TmxAlertMessageResponseObject.Action currentAction : alertMessageResponseObject.actions) {
            mDialog.addButton(currentAction.actionTitle, AuroraDialog.ButtonStyle.WHITE);
            mDialog.setResultListener(new AuroraBaseDialog.ResultListener() {
                @Override
                public void onResult(Dialog dialog, int buttonIdx) {
                    dialog.dismiss();
                }
            });
        }
        mDialog.setCancelable(true);
        mDialog.show();
    }

    /**
     * Buttons are added in order, first the white "learn more" and then the colored "continue".
     * The caller's listener receives the index of the pressed button, so it relies on that order
     * to tell them apart.
     */
    public static void showFanToFanResaleInformationDialog(Context context, AuroraBaseDialog.ResultListener resultListener) {
        final AuroraDialog dlg = new AuroraDialog(context);
        dlg.setTitle(R.string.presence_sdk_resale_fixed_price_details_title);
        dlg.setText(R.string.presence_sdk_resale_fixed_price_details);
        dlg.addButton(context.getResources().getString(R.string.presence_sdk_learn_more), AuroraDialog.ButtonStyle.WHITE);
        dlg.addButton(context.getResources().getString(R.string.presence_sdk_continue), AuroraDialog.ButtonStyle.COLOR);
        dlg.setResultListener(resultListener);
        dlg.show();
    }


    /**
     * Presents a generic error dialog with a single confirmation button
     *
     * @param context the calling context
     */
    public static void showModernAccountsAlertDialog(Context context, AuroraBaseDialog.ResultListener resultListener) {
        AuroraDialog dialog = new AuroraDialog(context);
        dialog.setTitle(context.getString(R.string.presence_sdk_error_dialog_generic_title));
        dialog.setText(context.getString(R.string.presence_sdk_error_dialog_generic_message));
        // There is a single colored button, so the caller's listener only ever sees one button
        // index.
        dialog.addButton(context.getString(R.string.presence_sdk_got_it), AuroraDialog.ButtonStyle.COLOR);
        dialog.setResultListener(resultListener);
        dialog.show();
    }

    /**
     * Same single-button layout as the generic error dialog, with transfer-specific title and
     * message resources. What happens after the button is pressed is left to the caller's
     * listener.
     */
    public static void showNeedDifferentRecipientDialog(Context context, AuroraBaseDialog.ResultListener resultListener) {
        AuroraDialog dialog = new AuroraDialog(context);
        dialog.setTitle(context.getString(R.string.presence_sdk_transfer_pardon_the_interruption));
        dialog.setText(context.getString(R.string.presence_sdk_transfer_recipient_different_from_account_holder));
        dialog.addButton(context.getString(R.string.presence_sdk_transfer_ok), AuroraDialog.ButtonStyle.COLOR);
        dialog.setResultListener(resultListener);
        dialog.show();
    }

    /**
     * Unlike the other methods, this needs no caller callback. It builds a plain themed
     * AlertDialog whose neutral okay button dismisses it, and leaves the builder's default
     * cancelable behaviour in place.
     */
    public static void showOfflineError(Context context) {
        new AlertDialog.Builder(context, R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(R.string.presence_sdk_tmx_error_view_offline_error_single_line)
                .setNeutralButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
