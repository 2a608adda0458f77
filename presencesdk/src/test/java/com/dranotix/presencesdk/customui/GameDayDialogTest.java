package com.dranotix.presencesdk.customui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.HostAppExample;
import com.dranotix.presencesdk.HostAppExample.HostActivity;
import com.dranotix.presencesdk.HostAppExample.PrintingListener;
import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game day: when the server turns it on while the SDK's screen is up, the fan is asked before the page opens. */
@RunWith(RobolectricTestRunner.class)
public class GameDayDialogTest {

    @Test
    public void fanIsAskedAndYesOpensTheGameDayPage() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            // Both properties go into the config object the server serves; the URL here must match
            // the one asserted at the end.
            server.config().addProperty("gameDayEnabled", "true");
            server.config().addProperty("gameDayRedirectURL", "https://mobileentry.example/?client_id=team");
            PrintingListener listener = new PrintingListener();
            HostActivity activity = HostAppExample.startHost(HostAppExample.CONSUMER_KEY, listener);
            assertTrue(HostAppExample.waitFor(() -> listener.heard.contains("config successful")));
            ((EditText) activity.findViewById(R.id.presence_sdk_fed_login_email)).setText("fan@example.com");
            ((EditText) activity.findViewById(R.id.presence_sdk_fed_login_password)).setText("host-pass-1");
            // Runs the looper for 10 s so whatever the typed entries set off finishes before the
            // click.
            HostAppExample.settle();
            activity.findViewById(R.id.presence_sdk_fed_login_sign_in).performClick();
            // The listener's record is the failure message, showing which login callbacks arrived
            // if the dialog never does.
            assertTrue(listener.heard.toString(), HostAppExample.waitFor(() ->
                    activity.getSupportFragmentManager().findFragmentByTag(GameDayDialogFragment.FRAG_DIALOG_GAMEDAY) != null));
            // Robolectric returns null when the activity has started nothing, proving the page is
            // held back while the dialog is up.
            assertNull("the page waits for the fan", shadowOf(activity).getNextStartedActivity());
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GameDayDialogFragment.FRAG_DIALOG_GAMEDAY);
            // Registers one handler for this exact view intent, so a package manager query for it
            // finds an activity as it would on a device with a browser.
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobileentry.example/?client_id=team"));
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example.browser";
            info.activityInfo.name = "Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
            dialog.getDialog().findViewById(R.id.presence_sdk_game_day_dialog_button_yes).performClick();
            // Taken from the application's shadow; the assert then compares its data string with
            // the redirect URL set at the top.
            Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertNotNull(page);
            assertEquals("https://mobileentry.example/?client_id=team", page.getDataString());
        } finally {
            server.stop();
        }
    }
}
