/*
 * A Fragment that runs a federated sign-in screen in two modes: an email/password sign-in form,
 * and a "link accounts" form that hides the email field and asks only for a password. It is the
 * view half of a presenter pair. onCreateView builds a FederatedEntrancePresenterImpl and hands
 * itself to it. Sign-in, link, no-thanks, forgot-password and create-account presses, the Enter
 * key and text edits go to the presenter, which calls back through FederatedEntranceContract.View
 * methods. A ConfigManager listener, registered in onCreateView and unregistered in onDestroyView,
 * re-evaluates the sign-in button. A bottom sheet offers team-or-host choices, and
 * linkAccountsPageDisplayed records the current mode for back handling and analytics.
 */
package com.dranotix.presencesdk.entrance;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.FederatedLoginAPI;
import com.dranotix.presencesdk.login.PresenceSdkConfigListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TmxLoginNotifier;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FederatedEntranceView extends Fragment implements FederatedEntranceContract.View {
    private final String TAG = this.getClass().getSimpleName();
    private TextView titleText;
    private TextView subtitleText;
    private ImageView teamLogoImage;
    private ImageView linkChainImage;
    private ImageView ticketmasterLogoImage;
    private TextView errorMessageText;
    private EditText emailEdit;
    private EditText passwordEdit;
    private Button signInButton;
    private Button noThanksButton;
    private Button linkAccountsButton;
    private Button forgotPasswordButton;
    private Button createAccountButton;
    private Button termsButton;
    private ImageView errorIconImage;
    /**
     * Views that slide together when the screen switches modes; hideForm pushes them off-screen
     * and showForm animates them back. It is filled once in onCreateView.
     */
    private List<View> formElements;
    /**
     * Size handed to BrandLogoHelper.loadBrandLogoImage when the team logo is loaded for the
     * link-accounts form.
     */
    private static final int TEAM_ICON_SIZE = 50;
    private FederatedEntrancePresenterImpl federatedPresenter;

    private TextView slidingTitleText;
    private TextView slidingSubtitleText;
    private BottomSheetBehavior slidingPanelBehavior;
    private Button slidingTeamButton;
    private Button slidingTicketmasterButton;
    private View slidingPanelBackground;

    private View spinnerPad;

    /**
     * Display names substituted into titles, error text and sliding-panel buttons; both are
     * resolved in onCreateView before resetLinkAccountsForm first uses them.
     */
    private String ticketmasterString;
    private String teamNameString;

    /**
     * True between showLinkAccounts and hideLinkAccounts. handleBack, proceedToEventsScreen and
     * the presenter (through isLinkAccountsPageDisplayed) read it to tell the two modes apart.
     */
    private boolean linkAccountsPageDisplayed;

    private ConfigManager mConfigManager;
    private PresenceEventAnalytics mPresenceEventAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The presenter is created before configListener is registered, because the listener's
        // callbacks call federatedPresenter.updateSignInButton and would hit null if it were not
        // yet assigned.
        mConfigManager = ConfigManager.getInstance(getContext());
        federatedPresenter = new FederatedEntrancePresenterImpl(new FederatedEntranceModel());
        mConfigManager.registerConfigListener(configListener);
        federatedPresenter.setView(this);
        mPresenceEventAnalytics = new PresenceEventAnalytics(getContext());

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.presence_sdk_fragment_federated_entrance, container, false);

        titleText = view.findViewById(R.id.presence_sdk_fed_login_title);
        subtitleText = view.findViewById(R.id.presence_sdk_fed_login_subtitle);
        teamLogoImage = view.findViewById(R.id.presence_sdk_fed_login_link_account_team_logo);
        linkChainImage = view.findViewById(R.id.presence_sdk_fed_login_link_account_chain);
        ticketmasterLogoImage = view.findViewById(R.id.presence_sdk_fed_login_link_account_ticketmaster_logo);
        errorIconImage = view.findViewById(R.id.presence_sdk_fed_login_error_icon);
        errorMessageText = view.findViewById(R.id.presence_sdk_fed_login_error_message);
        emailEdit = view.findViewById(R.id.presence_sdk_fed_login_email);
        passwordEdit = view.findViewById(R.id.presence_sdk_fed_login_password);
        signInButton = view.findViewById(R.id.presence_sdk_fed_login_sign_in);
        noThanksButton = view.findViewById(R.id.presence_sdk_fed_login_no_thanks);
        linkAccountsButton = view.findViewById(R.id.presence_sdk_fed_login_link_accounts);
        forgotPasswordButton = view.findViewById(R.id.presence_sdk_fed_login_forgot_password);
        createAccountButton = view.findViewById(R.id.presence_sdk_fed_login_create_account);
        termsButton = view.findViewById(R.id.presence_sdk_fed_login_terms);
        TextView versionText = view.findViewById(R.id.presence_sdk_fed_login_version);

        slidingTitleText = view.findViewById(R.id.presence_sdk_fed_login_sliding_title);
        slidingSubtitleText = view.findViewById(R.id.presence_sdk_fed_login_sliding_subtitle);
        slidingTeamButton = view.findViewById(R.id.presence_sdk_fed_login_sliding_team_button);
        slidingTicketmasterButton = view.findViewById(R.id.presence_sdk_fed_login_sliding_ticketmaster_button);
        Button slidingCancelButton = view.findViewById(R.id.presence_sdk_fed_login_sliding_cancel_button);
        slidingPanelBackground = view.findViewById(R.id.presence_sdk_fed_login_sliding_background);
        spinnerPad = view.findViewById(R.id.presence_sdk_fed_login_progress_pad);
        // At most one of these two buttons starts visible: only the one equal to the SDK's
        // configured LoginAccountOption gets VISIBLE, and the other gets GONE.
        forgotPasswordButton.setVisibility(getButtonVisibility(PresenceSDK.LoginAccountOption.FORGOT_PASSWORD));
        createAccountButton.setVisibility(getButtonVisibility(PresenceSDK.LoginAccountOption.CREATE_ACCOUNT));
        slidingPanelBehavior = BottomSheetBehavior.from(view.findViewById(R.id.presence_sdk_fed_login_sliding_panel));
        // Hides the dimmed background whenever the sheet reaches STATE_HIDDEN, including when the
        // user drags it away rather than going through hideSlidingPanel.
        slidingPanelBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    slidingPanelBackground.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // All five buttons get the brand tint through setButtonColor, but only the three main form
        // buttons get the theme text color.
        int buttonColor = PresenceSdkBrandingColor.getBrandingColor(getContext());
        setButtonColor(buttonColor, signInButton, noThanksButton, linkAccountsButton, slidingTeamButton,
                slidingTicketmasterButton);
        int textColor = PresenceSdkThemeUtil.getTheme(getActivity()).getColor();
        signInButton.setTextColor(textColor);
        noThanksButton.setTextColor(textColor);
        linkAccountsButton.setTextColor(textColor);

        ticketmasterString = getString(R.string.presence_sdk_ticketmaster);
        // If the configured team display name is null or empty, a generic string resource is used
        // instead, so later format strings always get a value.
        teamNameString = ConfigManager.getInstance(getContext()).getTeamDisplayName();
        if (TextUtils.isEmpty(teamNameString)) {
            teamNameString = getString(R.string.presence_sdk_login_opening_team_account);
        }
        versionText.setText(getString(R.string.presence_sdk_fed_login_version,
                PresenceSDK.getPresenceSDK(getContext()).getVersionNumber()));

        // termsButton and the sliding-panel views are left out, so they stay in place while the
        // form slides.
        formElements = new ArrayList<>(Arrays.asList(titleText, subtitleText, teamLogoImage, linkChainImage,
                ticketmasterLogoImage, errorIconImage, errorMessageText, emailEdit, passwordEdit, signInButton,
                noThanksButton, linkAccountsButton, forgotPasswordButton, createAccountButton));


        // Both fields are read at press time, so the presenter always gets the current text.
        signInButton.setOnClickListener(v -> {

            FederatedLoginAPI federatedLogin = FederatedLoginAPI.getInstance(getContext());
            federatedPresenter.logInPressed(emailEdit.getText().toString(), passwordEdit.getText().toString(), federatedLogin);
        });

        noThanksButton.setOnClickListener(v -> {
            mPresenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_NO_THANKS_BUTTON_PRESSED");
            TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
            federatedPresenter.noThanksPressed(loginApi);
        });

        // In link mode only the password is sent, because the email field is hidden there.
        linkAccountsButton.setOnClickListener(v -> {
            mPresenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED");
            FederatedLoginAPI federatedLogin = FederatedLoginAPI.getInstance(getContext());
            federatedPresenter.linkAccountsPressed(passwordEdit.getText().toString(),federatedLogin);
        });

        forgotPasswordButton.setOnClickListener(v -> {
            federatedPresenter.forgotPasswordPressed();

        });


        createAccountButton.setOnClickListener(v -> {
            federatedPresenter.createAccountPressed();
        });

        termsButton.setOnClickListener(v -> {
            CommonUtils.showTermsAndConditions(getContext());
        });

        slidingCancelButton.setOnClickListener(v -> {
            hideSlidingPanel();
        });

        slidingPanelBackground.setOnClickListener(v -> {
            hideSlidingPanel();
        });

        // One watcher serves both fields. Every edit clears the error and the red underlines, lets
        // the presenter decide whether sign-in is enabled given isApigeeEntryPresent, and enables
        // the link button only for a non-empty password; deleting the password to "" disables it.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                hideErrorMessage();
                String email = emailEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                federatedPresenter.credentialsTextChanged(email, password, mConfigManager.isApigeeEntryPresent());
                linkAccountsButton.setEnabled(!TextUtils.isEmpty(password));
            }
        };

        emailEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        // Acts only on key release, so one press triggers one request; ACTION_DOWN returns false
        // and passes through. On release Enter is consumed even when sign-in is disabled, but then
        // nothing is sent.
        passwordEdit.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                // Enter key pressed
                if (signInButton.isEnabled()) {
                    FederatedLoginAPI federatedLogin = FederatedLoginAPI.getInstance(getContext());
                    federatedPresenter.passwordEnterPressed(emailEdit.getText().toString(),
                            passwordEdit.getText().toString(), federatedLogin);
                }
                return true;
            } else {
                return false;
            }
        });

        // Puts the view into sign-in mode; this must run after teamNameString is resolved, since
        // the titles are built from it.
        resetLinkAccountsForm();

        return view;
    }

    @Override
    public void launchWebViewForgotPassword() {
        // Opens the forgot-password flow of the HOST backend in a web view.
        CommonUtils.launchWebView(getContext(), TMLoginApi.BackendName.HOST, TMLoginApi.FLOW_FORGOT_PASSWORD);
    }

    @Override
    public void sendToAnalyticsPasswordPressed() {
        mPresenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED");
    }

    /**
     * If the game-day flow is flagged as in the foreground when this screen resumes, that flag is
     * cleared by marking the flow dismissed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (GameDayHelper.isGameDayFlowInForeground()) {
            GameDayHelper.gameDayFlowIsDismissed();
        }
    }

    @Override
    public void onDestroyView() {
        // Balances the registration in onCreateView, so the config manager stops calling back into
        // a view whose widgets are gone.
        mConfigManager.unregisterConfigListener(configListener);
        super.onDestroyView();
    }

    @Override
    public void toggleSignInButton(boolean isEnabled) {
        signInButton.setEnabled(isEnabled);
    }

    @Override
    public void showLinkAccounts() {

        // The logo arrives through a callback, so it may be set after the form has already slid
        // in. The form is first moved off-screen, then reconfigured, then animated back, giving a
        // slide-in from the right.
        BrandLogoHelper.loadBrandLogoImage(getContext(), TEAM_ICON_SIZE
                , drawable -> {
                    teamLogoImage.setImageDrawable(drawable);
                }
        );
        hideForm();
        // Always passes true, so linkAccountName in prepareLinkAccountsForm resolves to
        // ticketmasterString here.
        prepareLinkAccountsForm(true);
        showForm();
        linkAccountsPageDisplayed = true;
        mPresenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_SHOWED");
    }

    /**
     * Returns to sign-in mode at once, without the slide animation that showLinkAccounts uses.
     */
    private void hideLinkAccounts() {
        resetLinkAccountsForm();
        linkAccountsPageDisplayed = false;
    }

    /**
     * The two sliding buttons are shared with showSlidingPanelCreateAccount, so their click
     * listeners are replaced on every call; whichever panel was shown last decides what a tap
     * does.
     */
    @Override
    public void showSlidingPanelForgotPassword() {
        slidingTitleText.setText(R.string.presence_sdk_login_opening_forgot_password);
        slidingSubtitleText.setText(R.string.presence_sdk_fed_login_sliding_select_account);
        slidingTeamButton.setText(getString(R.string.presence_sdk_fed_login_sliding_account_button,
                teamNameString));
        slidingTicketmasterButton.setText(getString(R.string.presence_sdk_fed_login_sliding_account_button,
                ticketmasterString));
        slidingPanelBackground.setVisibility(View.VISIBLE);
        slidingPanelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Tells the presenter first, then opens the team-side page.
        slidingTeamButton.setOnClickListener(view -> {
            federatedPresenter.forgotPasswordArchtics();
            CommonUtils.launchForgotPasswordArchtics(getContext());

        });

        // Tells the presenter first, then opens the HOST forgot-password web view.
        slidingTicketmasterButton.setOnClickListener(view -> {
            federatedPresenter.forgotPasswordHost();
            CommonUtils.launchWebView(getContext(), TMLoginApi.BackendName.HOST, TMLoginApi.FLOW_FORGOT_PASSWORD);
        });
    }

    @Override
    public void showSlidingPanelCreateAccount() {
        slidingTitleText.setText(R.string.presence_sdk_login_opening_create_account);
        slidingSubtitleText.setText(R.string.presence_sdk_fed_login_sliding_select_app);
        slidingTeamButton.setText(getString(R.string.presence_sdk_fed_login_sliding_app_button,
                teamNameString));
        slidingTicketmasterButton.setText(getString(R.string.presence_sdk_fed_login_sliding_app_button,
                ticketmasterString));
        slidingPanelBackground.setVisibility(View.VISIBLE);
        slidingPanelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Each target first tells the presenter which account was picked, then opens the matching
        // page.
        slidingTeamButton.setOnClickListener(view -> {
            federatedPresenter.createAccountArchtics();
            CommonUtils.launchForgotPasswordArchtics(getContext());
        });

        slidingTicketmasterButton.setOnClickListener(view -> {
            federatedPresenter.createAccountHost();
            CommonUtils.launchWebView(getContext(), TMLoginApi.BackendName.HOST, TMLoginApi.FLOW_CREATE_ACCOUNT);
        });
    }

    /**
     * Hides the background as well as the sheet; the bottom-sheet callback would also hide it once
     * the sheet reaches STATE_HIDDEN.
     */
    @Override
    public void hideSlidingPanel() {
        slidingPanelBackground.setVisibility(View.GONE);
        slidingPanelBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Shows the icon and the text together; the text replaces whatever message the current mode
     * preset.
     */
    private void showErrorMessage(String err) {
        setErrorVisibilityMode(View.VISIBLE);
        errorMessageText.setText(err);
    }

    @Override
    public void showErrorMessage(int err) {
        // The isAdded check guards getResources, which throws IllegalStateException once the
        // fragment is detached, for example when a login reply arrives after the user has left.
        if (isAdded()) {
            showErrorMessage(getResources().getString(err));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the error row's space, so the fields do not jump on each
     * keystroke.
     */
    private void hideErrorMessage() {
        setErrorVisibilityMode(View.INVISIBLE);
        unmarkFields();
    }

    /**
     * Animates each view from its off-screen offset back to translationX 0.
     */
    private void showForm() {
        for (View v : formElements) {
            v.animate().translationX(0);
        }
    }

    private void hideForm() {
        // Uses the full system screen width, so each view sits just past the right edge; on a
        // 1080-pixel-wide screen every element gets translationX 1080.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        for (View v : formElements) {
            v.setTranslationX(screenWidth);
        }
    }

    /**
     * Bails out when detached, because getString below needs an attached context.
     */
    private void prepareLinkAccountsForm(boolean isLoggedInToTeamAccount) {
        if (!isAdded()) {
            Log.d(TAG, "Fragment is no longer attached. So bailing out.");
            return;
        }
        teamLogoImage.setVisibility(View.VISIBLE);
        linkChainImage.setVisibility(View.VISIBLE);
        ticketmasterLogoImage.setVisibility(View.VISIBLE);
        emailEdit.setVisibility(View.GONE);
        signInButton.setVisibility(View.GONE);
        noThanksButton.setVisibility(View.VISIBLE);
        linkAccountsButton.setVisibility(View.VISIBLE);
        createAccountButton.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        setErrorVisibilityMode(View.INVISIBLE);


        // The flag picks whose name fills the subtitle and the error text: true shows the host
        // name, false the team name.
        String linkAccountName = isLoggedInToTeamAccount ? ticketmasterString : teamNameString;
        titleText.setText(R.string.presence_sdk_fed_login_link_accounts);
        subtitleText.setText(getString(R.string.presence_sdk_fed_login_also_found, linkAccountName));
        errorMessageText.setText(getString(R.string.presence_sdk_fed_login_error_unable_to_link, linkAccountName));
        // Clearing the password fires the shared TextWatcher, which hides the error, updates the
        // presenter and disables linkAccountsButton because the password is now empty.
        passwordEdit.setText("");
    }

    /**
     * The inverse of prepareLinkAccountsForm. It restores the sign-in layout, reapplies the
     * configured forgot-password or create-account choice, and presets the error text for the
     * sign-in case.
     */
    private void resetLinkAccountsForm() {
        teamLogoImage.setVisibility(View.GONE);
        linkChainImage.setVisibility(View.GONE);
        ticketmasterLogoImage.setVisibility(View.GONE);
        emailEdit.setVisibility(View.VISIBLE);
        signInButton.setVisibility(View.VISIBLE);
        noThanksButton.setVisibility(View.GONE);
        linkAccountsButton.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(getButtonVisibility(PresenceSDK.LoginAccountOption.FORGOT_PASSWORD));
        createAccountButton.setVisibility(getButtonVisibility(PresenceSDK.LoginAccountOption.CREATE_ACCOUNT));
        setErrorVisibilityMode(View.INVISIBLE);

        titleText.setText(getString(R.string.presence_sdk_fed_login_get_tickets, teamNameString));
        subtitleText.setText(getString(R.string.presence_sdk_fed_login_sign_in_with, teamNameString));
        errorMessageText.setText(R.string.presence_sdk_fed_login_error_cant_find_account);
    }

    /**
     * The icon and the message always share one visibility.
     */
    private void setErrorVisibilityMode(int visiblityMode) {
        errorIconImage.setVisibility(visiblityMode);
        errorMessageText.setVisibility(visiblityMode);
    }

    /**
     * Locks every input while a request runs; the sliding-panel buttons are not included.
     */
    private void disableButtons() {
        emailEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        signInButton.setEnabled(false);
        noThanksButton.setEnabled(false);
        linkAccountsButton.setEnabled(false);
        forgotPasswordButton.setEnabled(false);
        createAccountButton.setEnabled(false);
        termsButton.setEnabled(false);


    }

    /**
     * Re-enables every input, whatever enabled state the presenter or TextWatcher had set before.
     */
    private void enableButtons() {
        emailEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        signInButton.setEnabled(true);
        noThanksButton.setEnabled(true);
        linkAccountsButton.setEnabled(true);
        forgotPasswordButton.setEnabled(true);
        createAccountButton.setEnabled(true);
        termsButton.setEnabled(true);


    }

    /**
     * ColorStateList takes the first row that matches. A disabled button matches row one and gets
     * the disabled gray; any enabled button falls through to row two or the empty row, and both
     * give the brand color. Nothing is done if the fragment has no context.
     */
    private void setButtonColor(int color, Button... buttons) {
        if (getContext() != null) {
            for (Button button : buttons) {
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused}, // unfocused and unpressed
                        new int[]{} // enabled
                };

                int[] colors = new int[]{
                        ContextCompat.getColor(getContext(), R.color.presence_sdk_button_disabled),
                        color,
                        color
                };
                ViewCompat.setBackgroundTintList(button, new ColorStateList(states, colors));
            }
        }
    }

    /**
     * VISIBLE only when the SDK's configured option equals the given one; any other value,
     * including null, gives GONE.
     */
    private int getButtonVisibility(PresenceSDK.LoginAccountOption button) {
        return PresenceSDK.getPresenceSDK(getContext()).getLoginAccountOptionButton() == button ?
                View.VISIBLE : View.GONE;
    }

    /**
     * Arguments are optional; with null the fragment is created without any.
     */
    public static FederatedEntranceView getInstance(Bundle args) {
        FederatedEntranceView fragment = new FederatedEntranceView();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void hideKeyboard() {
        if (getActivity() != null) {
            CommonUtils.hideKeyboard(getActivity(), passwordEdit);
        }
    }

    /**
     * In link mode the email field is hidden, so an email error is shown on the password field
     * instead.
     */
    @Override
    public void markEmail() {
        if (emailEdit.getVisibility() != View.VISIBLE) {
            markPassword();
        } else {
            markEditText(emailEdit);
        }
    }

    @Override
    public void markPassword() {
        markEditText(passwordEdit);
    }

    /**
     * Restores the normal underline: brand blue while focused, the standard underline color
     * otherwise. It is called from hideErrorMessage on every text change.
     */
    private void unmarkFields() {
        if (getContext() != null) {
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_focused},
                    new int[]{android.R.attr.state_enabled}
            };

            int[] colors = new int[]{
                    ContextCompat.getColor(getContext(), R.color.presence_sdk_tm_brand_blue),
                    ContextCompat.getColor(getContext(), R.color.presence_sdk_edit_text_underline)
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);

            ViewCompat.setBackgroundTintList(emailEdit, colorStateList);
            ViewCompat.setBackgroundTintList(passwordEdit, colorStateList);
        }
    }

    /**
     * Focus moves first so the user lands on the bad field. The single-color tint stays red in
     * every state until the next edit calls unmarkFields.
     */
    private void markEditText(EditText editText) {
        editText.requestFocus();
        if (getContext() != null) {
            ViewCompat.setBackgroundTintList(editText,
                    ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                            R.color.presence_sdk_error_red)));
        }
    }

    /**
     * The spinner overlay and the input lock always switch together, so no second request can
     * start while one is shown.
     */
    @Override
    public void showProgress(boolean show) {
        spinnerPad.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            disableButtons();
        } else {
            enableButtons();
        }
    }

    @Override
    public boolean isLinkAccountsPageDisplayed() {
        return linkAccountsPageDisplayed;
    }

    /**
     * Returns true when the back press was used to leave link mode and go back to sign-in, and
     * false to let the caller handle it normally.
     */
    public boolean handleBack() {
        if (linkAccountsPageDisplayed) {
            mPresenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED");
            hideLinkAccounts();
            return true;
        }
        return false;
    }

    @Override
    public void storeFederatedLoginAPIprogress() {
        FederatedLoginAPI.storeProgress(getContext(), true);
    }

    @Override
    public boolean isDeviceConnected() {
        // Reports false when the fragment has no context, so the presenter treats a detached view
        // as offline.
        if (getContext() != null) {
            return TmxNetworkUtil.isDeviceConnected(getContext());
        }
        return false;
    }

    /**
     * Sends a different dismiss event depending on whether link mode was showing, clears the
     * stored progress flag, and notifies login listeners with null. Nothing happens if the
     * fragment is detached.
     */
    @Override
    public void proceedToEventsScreen() {
        if (getContext() != null) {
            String action = isLinkAccountsPageDisplayed() ? "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED" :
                    "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_SCREEN_DISMISSED_AFTER_SUCCESS_LOGIN_NO_LINK";
            mPresenceEventAnalytics.sendAnalyticEvent(action);
            FederatedLoginAPI.storeProgress(getContext(), false);
            TmxLoginNotifier.getInstance().notifyLoginListeners(null);
        }
    }

    /**
     * Success and failure both refresh the sign-in button, because its state depends only on
     * isApigeeEntryPresent after any config attempt.
     */
    private PresenceSdkConfigListener configListener = new PresenceSdkConfigListener() {
        @Override
        public void onPresenceSdkConfigSuccessful() {
            federatedPresenter.updateSignInButton(mConfigManager.isApigeeEntryPresent());
        }

        @Override
        public void onPresenceSdkConfigFailed(String s) {
            federatedPresenter.updateSignInButton(mConfigManager.isApigeeEntryPresent());
        }

    };

}
