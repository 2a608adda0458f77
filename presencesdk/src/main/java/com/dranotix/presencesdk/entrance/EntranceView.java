/*
 * Shows the SDK entrance screen as a fragment. Two branded buttons start a login against the
 * ARCHTICS or HOST backend through TMLoginApi, and a link opens password recovery. onCreateView
 * colours and labels the views from ConfigManager and wires the listeners. onViewCreated then
 * hands the fragment to EntrancePresenter, which supplies tour data to TourPager and routes login
 * back to showLoginOption. The static helpers take a Context rather than using the fragment, and
 * build the intents for the terms page, the forgot-password URL and the login screens.
 */
package com.dranotix.presencesdk.entrance;

import com.dranotix.presencesdk.TmxGlobalConstants;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.DualLoginView;
import com.dranotix.presencesdk.login.IdentityLoginView;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.login.TmxLoginView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.PsdkFlavorHelper;
import com.dranotix.presencesdk.util.SimpleWebView;

import java.util.Locale;

public final class EntranceView extends Fragment {

    private static final String TAG = EntranceView.class.getSimpleName();

    public static final String URL_TERMS_AND_CONDITIONS = "https://www.vendor.example/h/terms.html";

    private Button mBtnTeamNameButton;
    private Button mBtnTicketMasterButton;
    private TextView mTvTeamLoginInstruction;
    private TextView mTvForgotPassword;
    private TextView mTvForgotPasswordInstruction;
    private TextView mTvSdkVersion;

    private EntrancePresenter mPresenter;

    /**
     * Arguments are attached only for a non-null bundle, so getArguments() stays null otherwise.
     */
    public static EntranceView getInstance(Bundle bundle) {
        EntranceView entrance = new EntranceView();
        if (bundle != null) {
            entrance.setArguments(bundle);
        }
        return entrance;
    }


    // to show terms and conditions page
    public static void showTermsAndConditions(Context context) {
        // Hands SimpleWebView the fixed terms URL and a localized title under these extra keys.
        Intent intent = new Intent(context, SimpleWebView.class);
        intent.putExtra("simple_webView_URL", URL_TERMS_AND_CONDITIONS);
        intent.putExtra("simple_webView_TITLE",
                                context.getResources().getString(R.string.presence_sdk_title_terms_and_conditions));
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreate runs before onViewCreated, which passes this fragment to
        // the presenter.
        mPresenter = new EntrancePresenter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A click on either login button disables it and makes the other unclickable, so this
        // restores both each time the fragment returns to the foreground.
        mBtnTeamNameButton.setEnabled(true);
        mBtnTeamNameButton.setClickable(true);
        mBtnTicketMasterButton.setEnabled(true);
        mBtnTicketMasterButton.setClickable(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.presence_sdk_fragment_entrance, container, false);

        mBtnTeamNameButton = view.findViewById(R.id.presence_sdk_tv_team_name);
        mBtnTicketMasterButton = view.findViewById(R.id.presence_sdk_ib_ticketmaster_logo);
        mTvTeamLoginInstruction = view.findViewById(R.id.presence_sdk_tv_opening_login_instruction_team);
        mTvForgotPassword = view.findViewById(R.id.presence_sdk_tv_forget_password);
        mTvForgotPasswordInstruction = view.findViewById(R.id.presence_sdk_tv_forgot_pw_instruction);
        mTvSdkVersion = view.findViewById(R.id.presence_sdk_tv_sdk_version);

        // The branding colour fills both button backgrounds, while the theme colour is used for
        // their labels.
        int brandingColor = PresenceSdkBrandingColor.getBrandingColor(getContext());

        int textThemeColor = PresenceSdkThemeUtil.getTheme(getContext()).getColor();

        changeColorOfBtn(brandingColor, mBtnTeamNameButton);
        changeColorOfBtn(brandingColor, mBtnTicketMasterButton);
        // In the DARK theme the forgot-password link uses the fixed brand blue resource, and
        // otherwise it uses the branding colour.
        int textButtonColor = PresenceSdkThemeUtil.getTheme(getContext()) == PresenceSdkTheme.DARK
                ? ContextCompat.getColor(getActivity(), R.color.presence_sdk_tm_brand_blue)
                : brandingColor;
        mTvForgotPassword.setTextColor(textButtonColor);
        mBtnTeamNameButton.setTextColor(textThemeColor);
        mBtnTicketMasterButton.setTextColor(textThemeColor);

        TMLoginApi tmxLoginApi = TMLoginApi.getInstance(getContext());
        // When the API object can't be created, the view comes back with colours set but with no
        // config texts and no click listeners.
        if (tmxLoginApi == null) {
            Log.e(TAG, "Failure to create tmx login api object.");
            return view;
        }
        // The same account-manager flag also picks the URL in launchForgotPasswordArchtics.
        if (ConfigManager.getInstance(getContext()).mUseNewAccountManger) {
            mTvForgotPasswordInstruction.setText(getString(R.string.presence_sdk_login_opening_forgot_pw_instruction_nam));
        } else {
            mTvForgotPasswordInstruction.setText(getString(R.string.presence_sdk_login_opening_forgot_pw_instruction_oam));
        }
        mTvSdkVersion.setText(getString(R.string.presence_sdk_version, CommonUtils.getPsdkVersionString()));

        String teamName = ConfigManager.getInstance(getContext()).getTeamDisplayName();
        // A null or empty display name falls back to a generic team-account string, so the
        // formatted texts never get an empty name.
        if (TextUtils.isEmpty(teamName)) {
            teamName = getString(R.string.presence_sdk_login_opening_team_account);
        }
        mBtnTeamNameButton.setText(getString(R.string.presence_sdk_team_login_button_text, teamName));
        mTvTeamLoginInstruction.setText(getString(R.string.presence_sdk_login_opening_signin_instruction_team_first_part, teamName));

        mBtnTeamNameButton.setOnClickListener(mTeamListener);
        mBtnTicketMasterButton.setOnClickListener(mTicketmasterListener);
        mTvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchForgotPasswordArchtics(getContext());
            }
        });
        return view;
    }

    void changeColorOfBtn(int color, Button button) {
        // The cast requires each button's layout background to be a GradientDrawable, or a
        // ClassCastException is thrown; setColor then replaces its fill colour.
        GradientDrawable background = (GradientDrawable) button.getBackground();
        background.setColor(color);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter builds its TourModel from this fragment's context here, which the view
        // must have by now.
        mPresenter.onTakeView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the fragment so the presenter holds no reference to it, then drops the
        // presenter.
        mPresenter.onTakeView(null);
        mPresenter = null;
    }

    void showLoginOption() {
        // Shown through the child fragment manager under the tag LoginSheet, so the sheet is tied
        // to this fragment.
        final LoginOptionView loginOptionView = LoginOptionView.newInstance(null);
        loginOptionView.show(getChildFragmentManager(), "LoginSheet");
    }

    /**
     * Goes through the presenter, which calls showLoginOption only while a view is attached.
     */
    private final View.OnClickListener SignInHostListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.login();
            }
        };

    /**
     * Page count and page data both come from the presenter, so the pager has 0 pages until
     * onViewCreated has given the presenter a view.
     */
    private class TourPager extends FragmentPagerAdapter {

        TourPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            final Bundle args = new Bundle();
            // getNextItem returns null when there is no TourModel, so the Data argument can be
            // null.
            args.putParcelable("Data", mPresenter.getNextItem(i));
            return TourView.getInstance(args);
        }

        @Override
        public int getCount() {
            return mPresenter.getCount();
        }
    }

    private View.OnClickListener mTeamListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Locking both buttons keeps a second login from starting. If the ARCHTICS
            // configuration is missing, the click is only logged and the buttons stay locked until
            // onResume.
            v.setEnabled(false);
            mBtnTicketMasterButton.setClickable(false);
            TMLoginConfiguration loginConfig = ConfigManager.getInstance(getContext()).getLoginConfiguration(TMLoginApi.BackendName.ARCHTICS);
            if (null == loginConfig) {
                Log.e(TAG, "Archtics login configuration is not ready yet.");
                return;
            }
            TMLoginApi.getInstance(getContext()).logIn(TMLoginApi.BackendName.ARCHTICS, null);
        }
    };

    private View.OnClickListener mTicketmasterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does the same as mTeamListener but for the HOST backend.
            v.setEnabled(false);
            mBtnTeamNameButton.setClickable(false);
            TMLoginConfiguration loginConfig = ConfigManager.getInstance(getContext()).getLoginConfiguration(TMLoginApi.BackendName.HOST);
            if (null == loginConfig) {
                Log.e(TAG, "Host login configuration is not ready yet.");
                return;
            }
            TMLoginApi.getInstance(getContext()).logIn(TMLoginApi.BackendName.HOST, null);
        }
    };

    private static final String DOT_SDK = ".sdk";
    private static final String DOT_INTEGRATION = ".integration";

    /**
     * Opens the password-recovery page for the team derived from the ARCHTICS client id, in
     * whatever app handles the URL.
     */
    public static void launchForgotPasswordArchtics(Context context) {
        String url;
        String teamName = getTeamName(context);

        // No URL can be built without a team name, so nothing is launched.
        if (TextUtils.isEmpty(teamName)) {
            Log.e(TAG, "Failed to fetch team name to construct url.");
            return;
        }

        // Nothing opens if TMLoginApi can't be obtained.
        if (TMLoginApi.getInstance(context) != null) {
            if (ConfigManager.getInstance(context).mUseNewAccountManger) {
                // Production flavours format the new-account-manager URL with the team name, while
                // pre-prod and QA flavours use it as it is. The old flow always formats its own
                // URL with the team name.
                if (!PsdkFlavorHelper.isPreProdFlavor() && !PsdkFlavorHelper.isQaFlavor()) {
                    url = String.format(TmxGlobalConstants.NEW_FORGET_PASSWORD_BASE_URL, teamName);
                } else {
                    url = TmxGlobalConstants.NEW_FORGET_PASSWORD_BASE_URL;
                }
            } else {
                url = String.format(TmxGlobalConstants.OLD_FORGOT_PASSWORD_URL, teamName);
            }

            // ACTION_VIEW lets the system choose which app opens the URL.
            Intent launchPasswordRecoveryView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(launchPasswordRecoveryView);
        }
    }

    /**
     * The team name is the ARCHTICS client id, lowercased, cut before the last ".sdk", or else
     * before the last ".integration". For example, "Team1.sdk" gives "team1" and
     * "Team1.integration" gives "team1". An empty id or one with neither suffix gives "". The
     * contains checks run before lowercasing, so ".SDK" does not match.
     */
    public static String getTeamName(Context context){
        String teamName = "";
        String clientId = ConfigManager.getInstance(context).getClientId(TMLoginApi.BackendName.ARCHTICS);
        if (!TextUtils.isEmpty(clientId)) {
            if (clientId.contains(DOT_SDK)) {
                clientId = clientId.toLowerCase(Locale.ROOT);
                teamName = clientId.substring(0, clientId.lastIndexOf(DOT_SDK));
            } else if (clientId.contains(DOT_INTEGRATION)) {
                clientId = clientId.toLowerCase(Locale.ROOT);
                teamName = clientId.substring(0, clientId.lastIndexOf(DOT_INTEGRATION));
            }
        }
        return teamName;
    }

    public static void launchWebView(Context context, TMLoginApi.BackendName backendName, int flow) {
        Intent launchSdkIntent;
        // The title stays empty for any flow other than forgot password and create account.
        String StartupPageTitle = "";
        // 20: forgot password flow
        if (flow == TMLoginApi.FLOW_FORGOT_PASSWORD) {
            StartupPageTitle = context.getResources().getString(R.string.presence_sdk_login_opening_forgot_password);
        }

        // 10: create account flow
        if (flow == TMLoginApi.FLOW_CREATE_ACCOUNT) {
            StartupPageTitle = context.getResources().getString(R.string.presence_sdk_login_opening_create_account);
        }

        if (ConfigManager.getInstance(context).mDualLoginIdentityEnabled) {
            launchSdkIntent = new Intent(context, DualLoginView.class);

            // With dual login, the mode starts as dualLogin and becomes hostLogin or archticsLogin
            // for those backends, so any other value, null included, keeps dualLogin.
            String mLoginMode = DualLoginView.LoginMode.dualLogin.name();
            if (backendName == TMLoginApi.BackendName.HOST) {
                mLoginMode = DualLoginView.LoginMode.hostLogin.name();

            }

            if (backendName == TMLoginApi.BackendName.ARCHTICS) {
                mLoginMode = DualLoginView.LoginMode.archticsLogin.name();
            }

            launchSdkIntent.putExtra("simple_webView_LOGIN_MODE", mLoginMode);
        } else {
            // Without dual login, HOST goes to IdentityLoginView and every other value, null
            // included, goes to TmxLoginView. Either activity also receives the backend as an
            // extra.
            if (backendName == TMLoginApi.BackendName.HOST) {
                launchSdkIntent = new Intent(context, IdentityLoginView.class);
            } else {
                launchSdkIntent = new Intent(context, TmxLoginView.class);
            }

            launchSdkIntent.putExtra("Backend_Name_Key", backendName);
        }

        launchSdkIntent.putExtra("goto_flow_param", flow);
        // The countdown is always 0 seconds on this path.
        launchSdkIntent.putExtra("CountDown_Timer_Num_Of_Sec_Key", 0);
        launchSdkIntent.putExtra("simple_webView_TITLE", StartupPageTitle);
        // Android requires NEW_TASK to start an activity from a non-Activity context, so this also
        // works when given an application context.
        launchSdkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchSdkIntent);
    }
}
