/*
 * Stand-in for the maker's resale screens library (com.dranotix.mobile.resalesdk), which no registry
 * serves: the plain resale screen ResaleSdk opens. It shows the order (and posting), asks a signed-out
 * user to sign in, and reports each step through the program's ResaleSdkNavigationListener.
 */
package com.dranotix.mobile.resalesdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResaleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ResaleSdkNavigationListener listener = ResaleSdk.getListener();
        String orderId = getIntent().getStringExtra(ResaleSdk.EXTRA_ORDER_ID);
        String postingId = getIntent().getStringExtra(ResaleSdk.EXTRA_POSTING_ID);
        boolean signedIn = !TextUtils.isEmpty(ResaleSdk.getAccessToken());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        if (!signedIn) {
            text.setText("Sign in to your host account to resell tickets.");
        } else if (postingId == null) {
            text.setText("Sell the tickets of order " + orderId);
        } else {
            text.setText("Posting " + postingId + " of order " + orderId);
        }
        layout.addView(text);
        if (signedIn && listener != null) {
            addButton(layout, postingId == null ? "Post tickets" : "Done", () -> {
                listener.onPageAction();
                listener.done(this);
            });
            if (postingId != null) {
                addButton(layout, "Cancel listing", () -> {
                    listener.onPageAction();
                    listener.jumpToActiveListingPage(this);
                });
            }
        }
        addButton(layout, "Close", this::finish);
        setContentView(layout);
        if (listener != null) {
            listener.onPageViewed();
        }
    }

    private void addButton(LinearLayout layout, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        layout.addView(button);
    }
}
