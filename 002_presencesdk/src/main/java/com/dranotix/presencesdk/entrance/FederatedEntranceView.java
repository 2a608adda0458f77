/*
 * A Fragment for a federated sign-in screen that switches between a sign-in form and a
 * link-accounts form and sends every user action to a FederatedEntrancePresenter. onCreateView
 * builds a new presenter, binds and styles the views, attaches listeners, and starts in sign-in
 * mode through resetLinkAccountsForm; onDestroyView unbinds the presenter again. The presenter
 * calls the public show and hide methods back to change the form, open the bottom-sheet chooser,
 * mark fields and toggle progress. showLinkAccounts sets the linkAccountsPageDisplayed flag and
 * hideLinkAccounts clears it, and handleBack reads that flag to decide whether a back press stays
 * on this screen.
 */
package com.dranotix.presencesdk.entrance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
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

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FederatedEntranceView extends Fragment {
    private final String TAG = getClass().getSimpleName();

    /**
     * Size passed to BrandLogoHelper.loadBrandLogoImage when showLinkAccounts loads the team logo.
     */
    private static final int TEAM_ICON_SIZE = 50;

    // Initialized in onCreateView().
    private TextView titleText;
    private TextView subtitleText;
    private TextView errorMessageText;
    private TextView versionText;
    private TextView slidingTitleText;
    private TextView slidingSubtitleText;
    private EditText emailEdit;
    private EditText passwordEdit;
    private Button signInButton;
    private Button noThanksButton;
    private Button linkAccountsButton;
    private Button forgotPasswordButton;
    private Button createAccountButton;
    private Button termsButton;
    private Button slidingTeamButton;
    private Button slidingTicketmasterButton;
    private Button slidingCancelButton;
    private ImageView teamLogoImage;
    private ImageView linkChainImage;
    private ImageView ticketmasterLogoImage;
    private ImageView errorIconImage;
    private BottomSheetBehavior slidingPanelBehavior;
    private View slidingPanelBackground;
    private View spinnerPad;
    private View spinner;

    /**
     * Views that hideForm moves off-screen and showForm slides back; the sliding panel, version
     * text and terms button are not in this list, so they never move.
     */
    private List<View> formElements;
    /**
     * Resolved once in onCreateView and used as the account name in the link-accounts texts and
     * the sliding panel button labels.
     */
    private String ticketmasterString;
    /**
     * The configured team display name, or a generic resource string when the config returns null
     * or empty.
     */
    private String teamNameString;
    /**
     * True from showLinkAccounts until hideLinkAccounts; handleBack uses it to decide whether to
     * consume the back press.
     */
    private boolean linkAccountsPageDisplayed;
    /**
     * Created anew on each onCreateView, and every listener in this class calls this instance.
     */
    private FederatedEntrancePresenter federatedPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // The presenter is made and bound before any listener exists, so a click can never reach
        // an unbound presenter.
        federatedPresenter = new FederatedEntrancePresenterImpl();
        federatedPresenter.setView(this);

        View view = inflater.inflate(R.layout.presence_sdk_fragment_federated_entrance, container, false);

        titleText = (TextView) view.findViewById(R.id.presence_sdk_fed_login_title);
        subtitleText = (TextView) view.findViewById(R.id.presence_sdk_fed_login_subtitle);
        teamLogoImage = (ImageView) view.findViewById(R.id.presence_sdk_fed_login_link_account_team_logo);
        linkChainImage = (ImageView) view.findViewById(R.id.presence_sdk_fed_login_link_account_chain);
        ticketmasterLogoImage = (ImageView) view.findViewById(R.id.presence_sdk_fed_login_link_account_ticketmaster_logo);
        errorIconImage = (ImageView) view.findViewById(R.id.presence_sdk_fed_login_error_icon);
        errorMessageText = (TextView) view.findViewById(R.id.presence_sdk_fed_login_error_message);
        emailEdit = (EditText) view.findViewById(R.id.presence_sdk_fed_login_email);
        passwordEdit = (EditText) view.findViewById(R.id.presence_sdk_fed_login_password);
        signInButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_sign_in);
        noThanksButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_no_thanks);
        linkAccountsButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_link_accounts);
        forgotPasswordButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_forgot_password);
        createAccountButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_create_account);
        termsButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_terms);
        versionText = (TextView) view.findViewById(R.id.presence_sdk_fed_login_version);
        slidingTitleText = (TextView) view.findViewById(R.id.presence_sdk_fed_login_sliding_title);
        slidingSubtitleText = (TextView) view.findViewById(R.id.presence_sdk_fed_login_sliding_subtitle);
        slidingTeamButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_sliding_team_button);
        slidingTicketmasterButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_sliding_ticketmaster_button);
        slidingCancelButton = (Button) view.findViewById(R.id.presence_sdk_fed_login_sliding_cancel_button);
        slidingPanelBackground = view.findViewById(R.id.presence_sdk_fed_login_sliding_background);
        spinnerPad = view.findViewById(R.id.presence_sdk_fed_login_progress_pad);
        spinner = view.findViewById(R.id.presence_sdk_fed_login_progress);

        // Only the button that matches the SDK's configured LoginAccountOption is shown; for
        // example, with FORGOT_PASSWORD configured, the create-account button is GONE.
        forgotPasswordButton.setVisibility(getButtonVisibility(PresenceSDK.LoginAccountOption.FORGOT_PASSWORD));
        createAccountButton.setVisibility(getButtonVisibility(PresenceSDK.LoginAccountOption.CREATE_ACCOUNT));

        // Whenever the sheet reaches STATE_HIDDEN, including ways other than hideSlidingPanel, the
        // dim background is removed so it cannot stay over the form and catch its clicks.
        slidingPanelBehavior = BottomSheetBehavior.from(view.findViewById(R.id.presence_sdk_fed_login_sliding_panel));
        slidingPanelBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet,
                                       int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    slidingPanelBackground.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet,
                                float slideOffset) {
            }
        });

        int brandingColor = PresenceSdkBrandingColor.getBrandingColor(getContext());
        // The two sliding panel account buttons get the same branding tint as the main action
        // buttons; the cancel and terms buttons keep their layout styling.
        setButtonColor(brandingColor, signInButton, noThanksButton, linkAccountsButton, slidingTeamButton, slidingTicketmasterButton);

        // The theme text color is applied only to the three filled action buttons that carry the
        // branding tint.
        int textColor = PresenceSdkThemeUtil.getTheme(getActivity()).getColor();
        signInButton.setTextColor(textColor);
        noThanksButton.setTextColor(textColor);
        linkAccountsButton.setTextColor(textColor);

        ticketmasterString = getString(R.string.presence_sdk_ticketmaster);
        teamNameString = ConfigManager.getInstance(getContext()).getTeamDisplayName();
        if (TextUtils.isEmpty(teamNameString)) {
            teamNameString = getString(R.string.presence_sdk_login_opening_team_account);
        }

        versionText.setText(getString(R.string.presence_sdk_fed_login_version, PresenceSDK.getPresenceSDK(getContext()).getVersionNumber()));

        // Copied into an ArrayList, and the order makes no difference; hideForm and showForm treat
        // every element the same way.
        formElements = new ArrayList<>(Arrays.asList(
                titleText, subtitleText, teamLogoImage, linkChainImage, ticketmasterLogoImage,
                errorIconImage, errorMessageText, emailEdit, passwordEdit, signInButton,
                noThanksButton, linkAccountsButton, forgotPasswordButton, createAccountButton));

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends both fields' current text, and the presenter decides what to do with it.
                federatedPresenter.logInPressed(emailEdit.getText().toString(), passwordEdit.getText().toString());
            }
        });

        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                federatedPresenter.noThanksPressed();
            }
        });

        linkAccountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only the password, because link mode hides the email field.
                federatedPresenter.linkAccountsPressed(passwordEdit.getText().toString());
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                federatedPresenter.forgotPasswordPressed();
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                federatedPresenter.createAccountPressed();
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                federatedPresenter.termsPressed();
            }
        });

        slidingCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button and a tap on the dim background both close the panel in the
                // same way.
                hideSlidingPanel();
            }
        });

        slidingPanelBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSlidingPanel();
            }
        });


        // One watcher shared by both fields: any edit clears the shown error and the red field
        // marks, then asks the presenter to update the sign-in button from the current email and
        // password.
        TextWatcher editTextWatcher = new TextWatcher() {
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
                federatedPresenter.updateSignInButton(email, password);
                // Link Accounts depends only on the password being non-empty; for example, ""
                // disables it and "a" enables it.
                linkAccountsButton.setEnabled(!TextUtils.isEmpty(password));
            }
        };

        emailEdit.addTextChangedListener(editTextWatcher);
        passwordEdit.addTextChangedListener(editTextWatcher);

        // Enter or numpad Enter on key release submits only while sign-in is enabled, and the key
        // is consumed either way; other keys and key-down events return false, so normal handling
        // continues.
        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        (keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    if (signInButton.isEnabled()) {
                        federatedPresenter.passwordEnterPressed(emailEdit.getText().toString(), passwordEdit.getText().toString());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Has to run after all views and teamNameString are set, because it reads both to lay out
        // the initial sign-in mode.
        resetLinkAccountsForm();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinds before the view hierarchy is torn down, so the presenter no longer points at
        // this fragment's views.
        federatedPresenter.unbindView(this);
        super.onDestroyView();
    }

    /**
     * Package-private so that code in this package, such as the presenter, can enable or disable
     * sign-in.
     */
    void toggleSignInButton(boolean enable) {
        signInButton.setEnabled(enable);
    }

    public void showLinkAccounts() {
        // The drawable arrives through the listener, so the team logo can appear after the form
        // has already slid in.
        BrandLogoHelper.loadBrandLogoImage(getContext(), TEAM_ICON_SIZE, new BrandLogoHelper.LogoImageLoadedListener() {
            @Override
            public void onLogoImageLoaded(Drawable drawable) {
                teamLogoImage.setImageDrawable(drawable);
            }
        });

        // Order matters: the elements jump a full screen width to the right, their content
        // switches to link mode, and then they animate back to zero, so the new form slides in
        // from the right.
        hideForm();
        prepareLinkAccountsForm(true);
        showForm();
        linkAccountsPageDisplayed = true;

        PresenceEventAnalytics.sendAnalyticEvent(getContext(), "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_SHOWED");
    }

    public void hideLinkAccounts() {
        // Switches back to sign-in mode at once, with no slide animation.
        resetLinkAccountsForm();
        linkAccountsPageDisplayed = false;
    }

    /**
     * The sliding panel's two account buttons are shared with showSlidingPanelCreateAccount; each
     * call replaces their labels and click listeners, so the panel that was opened last decides
     * what they do.
     */
    public void showSlidingPanelForgotPassword() {
        slidingTitleText.setText(R.string.presence_sdk_login_opening_forgot_password);
        slidingSubtitleText.setText(R.string.presence_sdk_fed_login_sliding_select_account);

        // The same format string labels both buttons, once with the team name and once with
        // ticketmasterString.
        slidingTeamButton.setText(getString(R.string.presence_sdk_fed_login_sliding_account_button, teamNameString));
        slidingTicketmasterButton.setText(getString(R.string.presence_sdk_fed_login_sliding_account_button, ticketmasterString));

        slidingPanelBackground.setVisibility(View.VISIBLE);
        // The background is shown first so it sits behind the expanding sheet; the hidden-state
        // callback removes it again.
        slidingPanelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        slidingTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                federatedPresenter.forgotPasswordArchtics();
            }
        });

        slidingTicketmasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                federatedPresenter.forgotPasswordHost();
            }
        });
    }

    /**
     * Same layout as the forgot-password panel, but it uses the app-selection strings and routes
     * the two buttons to the create-account presenter calls.
     */
    public void showSlidingPanelCreateAccount() {
        slidingTitleText.setText(R.string.presence_sdk_login_opening_create_account);
        slidingSubtitleText.setText(R.string.presence_sdk_fed_login_sliding_select_app);

        slidingTeamButton.setText(getString(R.string.presence_sdk_fed_login_sliding_app_button, teamNameString));
        slidingTicketmasterButton.setText(getString(R.string.presence_sdk_fed_login_sliding_app_button, ticketmasterString));

        slidingPanelBackground.setVisibility(View.VISIBLE);
        slidingPanelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        slidingTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                federatedPresenter.createAccountArchtics();
            }
        });

        slidingTicketmasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                federatedPresenter.createAccountHost();
            }
        });
    }

    public void hideSlidingPanel() {
        slidingPanelBackground.setVisibility(View.GONE);
        // Sets the background to GONE straight away instead of waiting for the STATE_HIDDEN
        // callback.
        slidingPanelBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Shows the error icon and text; the text stays until it is overwritten or a mode reset hides
     * it.
     */
    public void showErrorMessage(String err) {
        setErrorVisibilityMode(View.VISIBLE);
        errorMessageText.setText(err);
    }

    /**
     * Looks up the resource only while the fragment is attached, because a detached fragment's
     * getResources throws; when detached the message is dropped.
     */
    public void showErrorMessage(int err) {
        if (isAdded()) {
            showErrorMessage(getResources().getString(err));
        }
    }

    /**
     * INVISIBLE keeps the error row's space in the layout, so the form does not shift when the
     * error is shown or hidden.
     */
    public void hideErrorMessage() {
        setErrorVisibilityMode(View.INVISIBLE);
        unmarkFields();
    }

    private void showForm() {
        for (View v : formElements) {
            // Animates each element from its current offset back to its laid-out position.
            v.animate().translationX(0);
        }
    }

    private void hideForm() {
        // Uses the full display width from system resources rather than this view's width, which
        // is enough to push every element off-screen.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        for (View v : formElements) {
            v.setTranslationX(screenWidth);
        }
    }

    /**
     * The flag chooses the name of the account to link: true gives ticketmasterString and false
     * gives teamNameString; the only call here passes true.
     */
    private void prepareLinkAccountsForm(boolean isLoggedInToTeamAccount) {
        // getString needs an attached fragment, so when detached the method returns early and the
        // form stays in its current mode.
        if (isAdded() == false) {
            Log.d(TAG, "Fragment is no longer attached. So bailing out.");
            return;
        }

        teamLogoImage.setVisibility(View.VISIBLE);
        linkChainImage.setVisibility(View.VISIBLE);
        ticketmasterLogoImage.setVisibility(View.VISIBLE);

        // Link mode keeps only the password field; forgot-password is shown and create-account
        // hidden whatever the configured LoginAccountOption is.
        emailEdit.setVisibility(View.GONE);
        signInButton.setVisibility(View.GONE);

        noThanksButton.setVisibility(View.VISIBLE);
        linkAccountsButton.setVisibility(View.VISIBLE);
        createAccountButton.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.VISIBLE);

        setErrorVisibilityMode(View.INVISIBLE);

        String linkAccountName = isLoggedInToTeamAccount ? ticketmasterString : teamNameString;

        titleText.setText(R.string.presence_sdk_fed_login_link_accounts);
        subtitleText.setText(getString(R.string.presence_sdk_fed_login_also_found, linkAccountName, teamNameString));
        // The link-failure text is loaded in advance and stays hidden until setErrorVisibilityMode
        // makes it VISIBLE.
        errorMessageText.setText(getString(R.string.presence_sdk_fed_login_error_unable_to_link, linkAccountName));

        // Clearing the text fires the shared watcher, which disables Link Accounts because the
        // password is now empty.
        passwordEdit.setText("");
    }

    /**
     * Restores sign-in mode, including the configured account option button, but leaves any typed
     * email and password in place.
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
        // The default error text is loaded in advance and stays hidden until it is shown.
        errorMessageText.setText(R.string.presence_sdk_fed_login_error_cant_find_account);
    }

    /**
     * Keeps the error icon and message in step; callers pass VISIBLE or INVISIBLE.
     */
    private void setErrorVisibilityMode(int mode) {
        errorIconImage.setVisibility(mode);
        errorMessageText.setVisibility(mode);
    }

    /**
     * Called by showProgress(true) so that no input or button can start a second request while one
     * is in progress.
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
     * Called by showProgress(false) and sets the same controls as disableButtons back to enabled.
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
     * Returns when detached because the disabled color needs a Context; the colors are applied as
     * background tints, not as text colors.
     */
    private void setButtonColor(int color, Button... buttons) {
        if (getContext() == null) {
            return;
        }

        for (Button button : buttons) {
            // The first matching state set wins: disabled gets the disabled color, enabled and
            // neither pressed nor focused gets the brand color, and the empty set catches pressed
            // or focused, which also gets the brand color.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused},
                    new int[]{}
            };
            int[] colors = new int[]{
                    ContextCompat.getColor(getContext(), R.color.presence_sdk_button_disabled),
                    color,
                    color
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            ViewCompat.setBackgroundTintList(button, colorStateList);
        }
    }

    /**
     * Returns VISIBLE only when the SDK's single configured option equals the given one; for any
     * other value, null included, it returns GONE.
     */
    private int getButtonVisibility(PresenceSDK.LoginAccountOption button) {
        PresenceSDK.LoginAccountOption loginAccountOption = PresenceSDK.getPresenceSDK(getContext()).getLoginAccountOptionButton();
        return loginAccountOption == button ?
                View.VISIBLE : View.GONE;
    }

    public static FederatedEntranceView getInstance(
            @Nullable Bundle args, FederatedEntrancePresenter presenter) {
        FederatedEntranceView fragment = new FederatedEntranceView();
        if (args != null) {
            fragment.setArguments(args);
        }
        // Binds the given presenter to the new fragment; onCreateView later creates and binds its
        // own FederatedEntrancePresenterImpl, and that instance is the one the listeners use.
        presenter.setView(fragment);
        return fragment;
    }

    /**
     * The password field supplies the view reference the helper needs; nothing happens when the
     * fragment has no activity.
     */
    public void hideKeyboard() {
        if (getActivity() != null) {
            CommonUtils.hideKeyboard(getActivity(), passwordEdit);
        }
    }

    /**
     * In link mode the email field is hidden, so the error mark goes to the password field
     * instead.
     */
    public void markEmail() {
        if (emailEdit.getVisibility() != View.VISIBLE) {
            markPassword();
        } else {
            markEditText(emailEdit);
        }
    }

    public void markPassword() {
        markEditText(passwordEdit);
    }

    /**
     * Restores the normal underline tint: the brand blue when focused, otherwise the underline
     * color for enabled fields; it returns when detached.
     */
    public void unmarkFields() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        int[][] states = new int[][]{
                {android.R.attr.state_focused},
                {android.R.attr.state_enabled}
        };

        int[] colors = new int[]{
                ContextCompat.getColor(context, R.color.presence_sdk_tm_brand_blue),
                ContextCompat.getColor(context, R.color.presence_sdk_edit_text_underline),
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        ViewCompat.setBackgroundTintList(emailEdit, colorStateList);
        ViewCompat.setBackgroundTintList(passwordEdit, colorStateList);
    }

    /**
     * Focus is moved even when detached, but the red tint needs a Context; the tint stays until
     * unmarkFields runs, for example on the next text edit.
     */
    private void markEditText(EditText editText) {
        editText.requestFocus();
        if (getContext() != null) {
            ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.presence_sdk_error_red)));
        }
    }

    /**
     * While shown, every control is disabled; hiding the progress re-enables them through
     * enableButtons.
     */
    public void showProgress(boolean show) {
        spinnerPad.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            disableButtons();
        } else {
            enableButtons();
        }
    }

    public boolean isLinkAccountsPageDisplayed() {
        return linkAccountsPageDisplayed;
    }

    /**
     * Handle the back button pressed. If on the link accounts page this logs out of
     * all accounts as well.
     *
     * @return True if the back button press was handled and we shouldn't exit.
     */
    public boolean handleBack() {
        // On the link page, a back press logs out of every account through TMLoginApi, returns to
        // sign-in mode and is consumed; anywhere else it returns false and the back press goes on.
        if (linkAccountsPageDisplayed) {
            PresenceEventAnalytics.sendAnalyticEvent(getContext(), "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED");
            TMLoginApi.getInstance(getContext()).logOutAll();
            hideLinkAccounts();
            return true;
        }

        return false;
    }
}
