/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The screen marketplace links open in: "<scheme>://<host>/barcode/<event id>" shows that event's
 * barcode, a link with a "url" parameter opens that web page; any other link just closes it.
 */
package com.experience.android.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.experience.android.model.UserInfo;

import java.util.List;

public class ExpDeeplinkActivity extends Activity {

    protected void handleExperienceDeeplink() {
        Uri link = getIntent().getData();
        List<String> path = link == null || link.isOpaque() ? null : link.getPathSegments();
        String url = path == null ? null : link.getQueryParameter("url");
        if (path != null && path.size() == 2 && "barcode".equals(path.get(0))) {
            handleBarcodeDeeplink(path.get(1));
        } else if (url != null) {
            handleWebDeeplink(url, new UserInfo());
        } else {
            finish();
        }
    }

    /** The marketplace holds no tickets, so here the link only closes the screen. */
    protected void handleBarcodeDeeplink(String eventId) {
        finish();
    }

    protected void handleWebDeeplink(String webDeeplink, UserInfo userInfo) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webDeeplink)));
        finish();
    }
}
