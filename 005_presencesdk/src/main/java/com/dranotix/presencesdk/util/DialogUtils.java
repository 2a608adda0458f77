/*
 * Builds and shows the SDK's modal dialogs from a Context. Most methods set up an AuroraDialog
 * with a title, body text and styled buttons, then pass button presses to a caller's
 * ResultListener. The offline and browser errors use a themed AppCompat AlertDialog instead. Each
 * method creates a new dialog and shows it at once, so the Context must be able to host a window,
 * such as an Activity. No state is kept between calls.
 */
package com.dranotix.presencesdk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.customui.dialog.AuroraBaseDialog;
import com.dranotix.presencesdk.customui.dialog.AuroraDialog;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;

import org.jetbrains.annotations.NotNull;

public class DialogUtils {

    public static void showAlertDialog(
            @NonNull Context context,
            @NonNull TmxAlertMessageResponseObject alertMessageResponseObject) {

        AuroraDialog alertDialog = new AuroraDialog(context);
        alertDialog.setTitle(alertMessageResponseObject.title);
        alertDialog.setText(alertMessageResponseObject.body);

        // Nothing is shown when actions is null or empty, because show() sits inside this check;
        // an alert with only a title and body never appears.
        if (alertMessageResponseObject.actions != null
                && !alertMessageResponseObject.actions.isEmpty()) {
            for (TmxAlertMessageResponseObject.Action currentAction : alertMessageResponseObject.actions) {
                alertDialog.addButton(currentAction.actionTitle, AuroraDialog.ButtonStyle.WHITE);
                // The same dismiss-only listener is set on each pass of the loop, and each one
                // replaces the last. Any button index just closes the dialog, so the action titles
                // serve only as labels.
                alertDialog.setResultListener(new AuroraBaseDialog.ResultListener() {
                    @Override
                    public void onResult(Dialog dialog, int buttonIdx) {
                        dialog.dismiss();
                    }
                });
            }
            // Cancelable means the back key can also close the alert without any button being
            // pressed.
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
    }

    public static void showFanToFanResaleInformationDialog(Context context, AuroraBaseDialog.ResultListener resultListener) {
        AuroraDialog dlg = new AuroraDialog(context);
        dlg.setTitle(R.string.presence_sdk_resale_fixed_price_details_title);
        dlg.setText(R.string.presence_sdk_resale_fixed_price_details);
        // Learn more is added before Continue, so the index passed to resultListener follows that
        // order; what each button does is left to the caller.
        dlg.addButton(context.getResources().getString(R.string.presence_sdk_learn_more), AuroraDialog.ButtonStyle.WHITE);
        dlg.addButton(context.getResources().getString(R.string.presence_sdk_continue), AuroraDialog.ButtonStyle.COLOR);
        dlg.setResultListener(resultListener);
        dlg.show();
    }

    public static void showHealthCheckDialog(Context context, @NotNull TmxEventListResponseBody.HealthCheck healthCheck,
                                             AuroraBaseDialog.ResultListener resultListener) {
        AuroraDialog dlg = new AuroraDialog(context);
        // Each health-check field is optional and is applied only when non-empty. The larger title
        // size of 20 is set only together with a summary title.
        if (!TextUtils.isEmpty(healthCheck.mSummary)) {
            dlg.setTitle(healthCheck.mSummary);
            dlg.setTitleSize(20);
        }
        if (!TextUtils.isEmpty(healthCheck.mSmallIcon)) {
            // The title icon is made visible before loading. Picasso loads mSmallIcon
            // asynchronously and shows the bundled health_check_small drawable if that load fails.
            dlg.getTitleIcon().setVisibility(View.VISIBLE);
            Picasso.get().load(healthCheck.mSmallIcon).error(R.drawable.health_check_small).into(dlg.getTitleIcon());
        }
        if (!TextUtils.isEmpty(healthCheck.mDescription)) {
            dlg.setText(healthCheck.mDescription);
        }
        dlg.addButton(context.getResources().getString(R.string.presence_sdk_learn_more), AuroraDialog.ButtonStyle.WHITE);
        dlg.addButton(context.getResources().getString(R.string.presence_sdk_got_it), AuroraDialog.ButtonStyle.COLOR);
        dlg.setResultListener(resultListener);
        dlg.show();
    }

    public static void showModernAccountsAlertDialog(Context context, AuroraBaseDialog.ResultListener resultListener) {

        AuroraDialog dialog = new AuroraDialog(context);
        dialog.setTitle(context.getString(R.string.presence_sdk_error_dialog_generic_title));
        dialog.setText(context.getString(R.string.presence_sdk_error_dialog_generic_message));
        // There is a single got-it button, and the generic error text comes from string resources
        // rather than from any response data.
        dialog.addButton(context.getString(R.string.presence_sdk_got_it), AuroraDialog.ButtonStyle.COLOR);
        dialog.setResultListener(resultListener);
        dialog.show();
    }

    public static void showNeedDifferentRecipientDialog(Context context, AuroraBaseDialog.ResultListener resultListener) {

        AuroraDialog dialog = new AuroraDialog(context);
        dialog.setTitle(context.getString(R.string.presence_sdk_transfer_pardon_the_interruption));
        dialog.setText(context.getString(R.string.presence_sdk_transfer_recipient_different_from_account_holder));
        dialog.addButton(context.getString(R.string.presence_sdk_transfer_ok), AuroraDialog.ButtonStyle.COLOR);
        dialog.setResultListener(resultListener);
        dialog.show();
    }

    public static void showOfflineError(Context context) {

        // Uses the AppCompat builder with the branding dialog style instead of AuroraDialog; the
        // neutral Okay button only dismisses, and no callback reaches the caller.
        new AlertDialog.Builder(context, R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(R.string.presence_sdk_tmx_error_view_offline_error_single_line)
                .setNeutralButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void showNonChromeBrowserError(Context context, DialogInterface.OnDismissListener onDismissListener) {

        // onDismissListener runs on any dismissal, whether from the Okay button or a cancel such
        // as the back key, so the caller is told once either way.
        new AlertDialog.Builder(context, R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(R.string.presence_sdk_tmx_error_non_chrome_browser)
                .setNeutralButton(R.string.presence_sdk_okay, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(onDismissListener)
                .show();
    }
}
