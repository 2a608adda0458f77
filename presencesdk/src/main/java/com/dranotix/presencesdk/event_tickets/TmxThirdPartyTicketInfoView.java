/*
 * Hosts the third-party ticket info screen. It sets up the layout and toolbar, creates a
 * TmxThirdPartyTicketInfoPresenter with itself, and places a TmxNotificationInfoView fragment,
 * built from the bundle it is given, into the screen's container under a tag. The up button closes
 * the activity.
 */
package com.dranotix.presencesdk.event_tickets;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;

public class TmxThirdPartyTicketInfoView extends TmxBaseActivity {

    static final String FRAG_THIRD_PARTY_ORDER_STATE = "third_party_ticket_order_state";
    private static final String TAG = TmxThirdPartyTicketInfoView.class.getSimpleName();
    private TmxThirdPartyTicketInfoPresenter mPresenter;
    private boolean mKeepRestoredFragment;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before the base onCreate runs, so the toolbar that getToolbar looks up
        // exists from that point on.
        setContentView(R.layout.presence_sdk_activity_thirdparty_ticket_info);
        super.onCreate(savedInstanceState);
        // The flag is true only while the presenter is being constructed on a restored activity,
        // so only loads made during that constructor can keep a restored fragment.
        mKeepRestoredFragment = savedInstanceState != null;
        mPresenter = new TmxThirdPartyTicketInfoPresenter(this);
        mKeepRestoredFragment = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Toolbar getToolbar() {
        return findViewById(R.id.presence_sdk_tb_third_party_ticket_info);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void loadThirdPartyTicketInfoView(Bundle bundle, String tag) {
        // While the flag is set, a restored fragment with the same tag is kept rather than
        // replaced; otherwise a new fragment replaces whatever the container holds.
        if (mKeepRestoredFragment && getSupportFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        TmxNotificationInfoView fragment = TmxNotificationInfoView.newInstance(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.presence_sdk_fl_third_party_ticket_info, fragment, tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }
}
