/*
 * Shows the sign-in choice screen: one card for host sign-in and one for team sign-in, with the
 * team name taken from ConfigManager. Each card is shown only if its sign-in option is enabled in
 * the configuration. A button tap starts ModernAccountsLoginActivity for the chosen backend.
 */
package com.dranotix.presencesdk.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.CommonUtils;

public class ModernAccountEntryPointFragment extends Fragment {

    public static ModernAccountEntryPointFragment newInstance() {
        return new ModernAccountEntryPointFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_sdk_fragment_entry_point_modern_accounts, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setViews();
    }

    private void setViews() {
        // Returns without changes if the view or the activity is missing, so the screen keeps its
        // layout defaults.
        if (getView() == null || getActivity() == null){
            return;
        }

        CardView hostCard = getView().findViewById(R.id.presence_sdk_cv_host);
        CardView archticsCard = getView().findViewById(R.id.presence_sdk_cv_team);
        Button hostBtn = getView().findViewById(R.id.presence_sdk_btn_host_sign_in);
        Button teamBtn = getView().findViewById(R.id.presence_sdk_btn_team_sign_in);
        TextView teamTv = getView().findViewById(R.id.presence_sdk_tv_team_text);

        final String teamName = ConfigManager.getInstance(getActivity()).getTeamDisplayName();

        // The team name fills a placeholder in both the button label and the description text.
        teamBtn.setText(getString(R.string.presence_sdk_sign_in_team_button_modern_accounts, teamName));
        teamTv.setText(getString(R.string.presence_sdk_sign_in_team_modern_accounts, teamName));

        CommonUtils.changeButtonsToBranding(getActivity(), hostBtn, teamBtn);
        showLoginCards(hostCard, archticsCard);

        hostBtn.setOnClickListener(v -> goToModernAccountActivity(TMLoginApi.BackendName.HOST));
        teamBtn.setOnClickListener(v -> goToModernAccountActivity(TMLoginApi.BackendName.ARCHTICS));

    }

    /**
     * Only makes cards visible and never hides them. A disabled option therefore relies on the
     * card's visibility in the layout.
     */
    private void showLoginCards(CardView hostView, CardView archticsView) {
        final ConfigManager configManager = ConfigManager.getInstance(getContext());
        if (configManager.mArchticsLoginModernAccountsEnabled) {
            archticsView.setVisibility(View.VISIBLE);
        }
        if (configManager.mHostLoginModernAccountsEnabled) {
            hostView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes a flag and the chosen backend enum as extras. Only HOST and ARCHTICS add the backend
     * extra; any other value sends the flag alone.
     */
    private void goToModernAccountActivity(TMLoginApi.BackendName backendName){
        Intent intent = new Intent(getActivity(), ModernAccountsLoginActivity.class);
        intent.putExtra("start_modern_accounts", true);
        switch (backendName){
            case HOST: intent.putExtra("backend", TMLoginApi.BackendName.HOST); break;
            case ARCHTICS: intent.putExtra("backend", TMLoginApi.BackendName.ARCHTICS); break;
        }

        startActivity(intent);
    }
}
