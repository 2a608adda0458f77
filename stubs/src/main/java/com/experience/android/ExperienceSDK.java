/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The marketplace's entry point: the API client of the signed-in session, the pages, and logout.
 */
package com.experience.android;

import android.app.Activity;
import android.app.AlertDialog;

import com.experience.android.api.ExpApiClient;
import com.experience.android.model.UserInfo;
import com.experience.android.requests.WebViewRequest;

public class ExperienceSDK {
    private static final String SDK_VERSION = "1.0-stand-in";
    private static ExpApiClient sApiClient;

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** The client of the current session, started on first use. */
    public static synchronized ExpApiClient getExpApiClient() {
        if (sApiClient == null) {
            sApiClient = new ExpApiClient();
        }
        return sApiClient;
    }

    /** Ends the session: the next client answers for whichever member asks first. */
    public static synchronized void logout() {
        sApiClient = null;
    }

    /** Opens the requested page over the caller; this marketplace has nothing on offer there. */
    public void launchExperienceActivity(Activity callerActivity, UserInfo userInfo, WebViewRequest request) {
        AlertDialog.Builder page = new AlertDialog.Builder(callerActivity)
                .setMessage("Nothing is on offer for " + request.getId() + " right now.")
                .setPositiveButton(android.R.string.ok, null);
        if (request.isShowTitle()) {
            page.setTitle(request.getDoor());
        }
        page.show();
    }
}
