/*
 * Shows a yes-or-no dialog offering to open a web page whose URL comes from GameDayHelper, and
 * sends an analytics event when the dialog is shown, accepted or rejected. showGameDayDialog
 * replaces any earlier instance and returns the new one, which the caller keeps and passes back in
 * next time.
 */
package com.dranotix.presencesdk.customui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.TmxToast;

public final class GameDayDialogFragment extends DialogFragment
{
    public static final String FRAG_DIALOG_GAMEDAY = "GamedayDialogFragment";

    public static GameDayDialogFragment newInstance()
    {
        return new GameDayDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent because the dialog does not exist yet; the AlertDialog built
        // below supplies the frame.
        View v = getActivity().getLayoutInflater().inflate(R.layout.presence_sdk_dialog_game_day, null);

        v.findViewById(R.id.presence_sdk_game_day_dialog_button_no).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The rejection is recorded before dismissing.
                new PresenceEventAnalytics(getActivity()).sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_FLOW_REJECTED");
                dismiss();
            }
        });

        v.findViewById(R.id.presence_sdk_game_day_dialog_button_yes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new PresenceEventAnalytics(getActivity()).sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_FLOW_ACCEPTED");

                // The activity is checked again because getActivity returns null once the fragment
                // is detached.
                Activity gameDayActivity = getActivity();
                if (gameDayActivity != null)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GameDayHelper.getGameDayUrl(gameDayActivity)));

                    // The dialog closes only once the browser is actually launched. With no app to
                    // handle the URL, or no network, a toast is shown and the dialog stays open
                    // for another try.
                    if (browserIntent.resolveActivity(gameDayActivity.getPackageManager()) != null)
                    {
                        if (TmxNetworkUtil.isDeviceConnected(gameDayActivity))
                        {
                            startActivity(browserIntent);
                            dismiss();
                        }
                        else
                        {
                            TmxToast.showShort(gameDayActivity, R.string.presence_sdk_error_no_connection);
                        }
                    }
                    else
                    {
                        // No app can handle the URL.
                        TmxToast.showShort(gameDayActivity, "Web browser is not installed");
                    }
                }
            }
        });

        return new AlertDialog.Builder(getActivity()).setView(v).create();
    }

    /**
     * Call this method to display the Gameday Dialog.
     *
     * @param gamedayDialog old {@link GameDayDialogFragment} to be destroyed if present
     */
    public static GameDayDialogFragment showGameDayDialog(GameDayDialogFragment gamedayDialog, FragmentActivity activity)
    {
        new PresenceEventAnalytics(activity).sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_GAME_DAY_MODAL_SHOWED");
        // Removal and show share one transaction, and show(ft, tag) commits it, so the old dialog
        // goes away as the new one appears.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (gamedayDialog != null)
        {
            ft.remove(gamedayDialog);
        }
        gamedayDialog = GameDayDialogFragment.newInstance();
        gamedayDialog.show(ft, GameDayDialogFragment.FRAG_DIALOG_GAMEDAY);

        return gamedayDialog;
    }
}
