/*
 * Shows the entry screen where the user picks Host or team sign-in, then starts
 * ModernAccountsLoginActivity for the chosen backend. The layout is inflated in onCreateView and
 * wired in onActivityCreated, once both the view and the activity exist. At that point the team
 * display name from ConfigManager fills the team texts, both buttons get branding, and each card
 * is shown if its ConfigManager flag is set. Each button then launches the activity with the start
 * flag and its own backend.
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

/**
 * Screen to select Modern Host or Team login
 */

public class ModernAccountEntryPointFragment extends Fragment {

    public static ModernAccountEntryPointFragment newInstance() {
        return new ModernAccountEntryPointFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.presence_sdk_fragment_entry_point_modern_accounts, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setViews();
    }

    private void setViews() {
        // Both are needed for findViewById and ConfigManager. If either is missing, the method
        // returns early and the buttons get no click listeners.
        if (getView() == null || getActivity() == null) {
            return;
        }

        CardView cvHost = getView().findViewById(R.id.presence_sdk_cv_host);
        CardView cvArchtics = getView().findViewById(R.id.presence_sdk_cv_team);
        Button btnHost = getView().findViewById(R.id.presence_sdk_btn_host_sign_in);
        Button btnTeam = getView().findViewById(R.id.presence_sdk_btn_team_sign_in);
        TextView tvTeam = getView().findViewById(R.id.presence_sdk_tv_team_text);

        String teamDisplayName = ConfigManager.getInstance(getActivity()).getTeamDisplayName();

        // The same team display name is the format argument for both strings, so the button and
        // its description name the same team.
        btnTeam.setText(getString(R.string.presence_sdk_sign_in_team_button_modern_accounts, teamDisplayName));
        tvTeam.setText(getString(R.string.presence_sdk_sign_in_team_modern_accounts, teamDisplayName));

        CommonUtils.changeButtonsToBranding(getActivity(), new Button[]{btnHost, btnTeam});
        showLoginCards(cvHost, cvArchtics);

        btnHost.setOnClickListener(view -> {
            goToModernAccountActivity(TMLoginApi.BackendName.HOST);
        });

        btnTeam.setOnClickListener(view -> {
            goToModernAccountActivity(TMLoginApi.BackendName.ARCHTICS);
        });
    }


    private void showLoginCards(CardView hostCardView, CardView archticsCardView) {
        ConfigManager configManager = ConfigManager.getInstance(getContext());
        // Cards are only switched on here and never hidden, so a disabled backend keeps whatever
        // visibility the layout gives its card.
        if (configManager.mArchticsLoginModernAccountsEnabled) {
            archticsCardView.setVisibility(View.VISIBLE);
        }

        if (configManager.mHostLoginModernAccountsEnabled) {
            hostCardView.setVisibility(View.VISIBLE);
        }

    }

    private void goToModernAccountActivity(TMLoginApi.BackendName backend) {
        Intent intent = new Intent(getActivity(), ModernAccountsLoginActivity.class);
        // The start flag sends the activity down its startLogin path rather than the deep-link
        // path.
        intent.putExtra(ModernAccountsLoginActivity.START_MODERN_ACCOUNTS_LOGIN_KEY, true);
        // A backend other than these two adds no backend extra, and startLogin in the activity
        // then throws IllegalStateException.
        switch (backend) {
            case HOST:
                intent.putExtra(ModernAccountsLoginActivity.MODERN_ACCOUNTS_BACKEND, TMLoginApi.BackendName.HOST);
                break;
            case ARCHTICS:
                intent.putExtra(ModernAccountsLoginActivity.MODERN_ACCOUNTS_BACKEND, TMLoginApi.BackendName.ARCHTICS);
                break;
        }

        startActivity(intent);
    }
}
