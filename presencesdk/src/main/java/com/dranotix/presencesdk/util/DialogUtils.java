/*
 * Builds and shows the SDK's dialogs. Most use AuroraDialog with a title, body and buttons in one
 * of two styles, and pass the caller's ResultListener through for button handling. The offline and
 * browser errors use an AppCompat AlertDialog with the branding style instead. Each method creates
 * a fresh dialog and shows it at once, keeping no state between calls.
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
    public static void showAlertDialog(@NonNull Context context,
                                       @NonNull TmxAlertMessageResponseObject alertMessageResponseObject) {
        AuroraDialog alertDialog = new AuroraDialog(context);
        alertDialog.setTitle(alertMessageResponseObject.title);
        alertDialog.setText(alertMessageResponseObject.body);
        // With a null or empty action list, nothing is built into buttons and the dialog is never
        // shown.
        if (alertMessageResponseObject.actions != null && !alertMessageResponseObject.actions.isEmpty()) {
            for (TmxAlertMessageResponseObject.Action currentAction : alertMessageResponseObject.actions) {
                // One white button is added per action. The listener set in each loop pass
                // replaces the last one with the same dismiss-only handler, so every button just
                // closes the dialog whatever its index.
                alertDialog.addButton(currentAction.actionTitle, AuroraDialog.ButtonStyle.WHITE);
                alertDialog.setResultListener(new AuroraBaseDialog.ResultListener() {
                    @Override
                    public void onResult(Dialog dialog, int buttonIdx) {
                        dialog.dismiss();
                    }
                });
            }
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
    }

    public static void showFanToFanResaleInformationDialog(final Context context,
                                            AuroraBaseDialog.ResultListener resultListener) {
        AuroraDialog dlg = new AuroraDialog(context);
        dlg.setTitle(R.string.presence_sdk_resale_fixed_price_details_title);
        dlg.setText(R.string.presence_sdk_resale_fixed_price_details);
        // The two buttons go in this order, learn-more then continue, and the caller's listener
        // gets the index of the one pressed.
        dlg.addButton(
                context.getResources().getString(
                        R.string.presence_sdk_learn_more),
                AuroraDialog.ButtonStyle.WHITE);
        dlg.addButton(
                context.getResources().getString(
                        R.string.presence_sdk_continue),
                AuroraDialog.ButtonStyle.COLOR);
        dlg.setResultListener(resultListener);
        dlg.show();
    }

    public static void showHealthCheckDialog(final Context context,
                                             @NotNull TmxEventListResponseBody.HealthCheck healthCheck,
                                             AuroraBaseDialog.ResultListener resultListener) {
        AuroraDialog dlg = new AuroraDialog(context);

        // Title, icon and body are each set only when their field is non-empty, so a health check
        // with no summary shows no title text.
        if (!TextUtils.isEmpty(healthCheck.mSummary)) {
            dlg.setTitle(healthCheck.mSummary);
            dlg.setTitleSize(20);
        }
        if (!TextUtils.isEmpty(healthCheck.mSmallIcon)) {
            // 24dp is turned into pixels and rounded, so Picasso resizes the icon to fit the title
            // icon slot.
            final int ICON_SIZE_DP = 24;
            final int ICON_SIZE_PX =
                    Math.round(ContextKt.dpToPx(context, ICON_SIZE_DP));

            // The icon view is made visible before the load starts, so the bundled
            // health_check_small drawable shows in its place if the URL fails.
            dlg.getTitleIcon().setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(healthCheck.mSmallIcon)
                    .resize(ICON_SIZE_PX, ICON_SIZE_PX)
                    .error(R.drawable.health_check_small)
                    .into(dlg.getTitleIcon());
        }
        if (!TextUtils.isEmpty(healthCheck.mDescription)) {
            dlg.setText(healthCheck.mDescription);
        }

        dlg.addButton(
                context.getResources().getString(
                        R.string.presence_sdk_learn_more),
                AuroraDialog.ButtonStyle.WHITE);
        dlg.addButton(
                context.getResources().getString(
                        R.string.presence_sdk_got_it),
                AuroraDialog.ButtonStyle.COLOR);
        dlg.setResultListener(resultListener);
        dlg.show();
    }

    public static void showModernAccountsAlertDialog(Context context,
                                                     AuroraBaseDialog.ResultListener resultListener) {
        AuroraDialog dialog = new AuroraDialog(context);

        dialog.setTitle(context.getString(R.string.presence_sdk_error_dialog_generic_title));
        dialog.setText(context.getString(R.string.presence_sdk_error_dialog_generic_message));

        // A single coloured button; the caller's listener decides what happens after it is
        // pressed.
        dialog.addButton(
                context.getString(R.string.presence_sdk_got_it),
                AuroraDialog.ButtonStyle.COLOR);
        dialog.setResultListener(resultListener);
        dialog.show();
    }

    public static void showNeedDifferentRecipientDialog(Context context,
                                                        AuroraBaseDialog.ResultListener resultListener) {
        AuroraDialog dialog = new AuroraDialog(context);

        dialog.setTitle(context.getString(R.string.presence_sdk_transfer_pardon_the_interruption));
        dialog.setText(context.getString(R.string.presence_sdk_transfer_recipient_different_from_account_holder));

        dialog.addButton(context.getString(R.string.presence_sdk_transfer_ok), AuroraDialog.ButtonStyle.COLOR);
        dialog.setResultListener(resultListener);
        dialog.show();
    }

    public static void showOfflineError(Context context) {
        // Unlike the Aurora dialogs, this uses an AppCompat AlertDialog whose only neutral button
        // dismisses it; the caller gets no callback.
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
        // The dismiss listener fires after the OK button dismisses the dialog, and also when the
        // dialog is cancelled, since a cancel also dismisses.
        new AlertDialog.Builder(context, R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(R.string.presence_sdk_tmx_error_non_chrome_browser)
                .setNeutralButton(R.string.presence_sdk_okay, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(onDismissListener)
                .show();
    }
}
