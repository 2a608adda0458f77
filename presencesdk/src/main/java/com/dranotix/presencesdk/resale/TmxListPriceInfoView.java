/*
 * Activity that shows a single information fragment about the resale list price. onCreate sets the
 * layout, runs base setup and then swaps in a notification-info fragment configured through a
 * bundle. The back key and the toolbar home item both simply finish the activity.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;

public class TmxListPriceInfoView extends TmxBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before the base onCreate so that the toolbar returned by getToolbar
        // already exists in the view tree.
        setContentView(R.layout.presence_sdk_activity_list_price_info);
        super.onCreate(savedInstanceState);
        loadListPriceInfoFragment();
    }

    @Override
    protected Toolbar getToolbar() {
        return findViewById(R.id.presence_sdk_tb_list_price_info);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, because the default back handling would first pop the fragment added
        // to the back stack and leave an empty container.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void loadListPriceInfoFragment() {
        Bundle bundle = new Bundle();
        // The state and error keys must match the names TmxNotificationInfoView reads from its
        // arguments.
        bundle.putSerializable("notification_info_state_key", TmxNotificationInfoView.NotificationInfoState.RESALE_LIST_PRICE_INFO);
        bundle.putString("error_type_key", "tickets_list_error");

        TmxNotificationInfoView notificationInfoView = TmxNotificationInfoView.newInstance(bundle);

        // The tag lets the fragment be found again by name, and the fade transition applies when
        // it is placed into the frame layout.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.presence_sdk_fl_list_price_info,
                        notificationInfoView,
                        "list_price_info_explanation")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }
}
