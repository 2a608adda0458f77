/*
 * Shows the screen where the user types a verification code and draws whatever button states the
 * presenter sends it. onCreate finds the views and colours the submit and resend controls from the
 * branding colour and theme. It then attaches itself to a new VerificationCodePresenter, which at
 * once pushes the stored title and button states back through setEnterCodeTitle,
 * setSubmitButtonState and setResendButtonState. Clicks and the typed code go to the presenter,
 * and a text watcher enables submit only at the configured code length. The presenter ends the
 * screen through finishWithSuccessResult or reports failures through showError, and onDestroy
 * detaches the view so that later network results are ignored.
 */
package com.dranotix.presencesdk.entrance;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.StateSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

/**
 * The view keeps only the posting flag and colours; the presenter decides every button state and
 * calls the package-private setters below.
 */
public class VerificationCodeActivity extends TmxBaseActivity implements View.OnClickListener {
    private TextView enterCodeTitle;
    private EditText verificationCodeEt;
    private FrameLayout resendCodeBtn;
    private TextView resendBtnText;
    private ProgressBar resendProgress;
    private FrameLayout submitBtn;
    private TextView submitBtnText;
    private ProgressBar submitProgress;
    /**
     * Read from an integer resource; the text watcher enables submit only when the typed length
     * equals this value exactly.
     */
    private int verificationCodeLength;
    private VerificationCodePresenter presenter;
    /**
     * Taken from the launching intent and false when the extra is absent; when true, the toolbar
     * home button asks for confirmation before it cancels.
     */
    private boolean isPostingFlow;
    /**
     * Accent for the resend text, its spinner, the tick icon and the dialog buttons: brand blue
     * under the dark theme, otherwise the branding colour.
     */
    private int buttonTextColor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate, so the views already exist for anything
        // the base class looks up, such as getToolbar.
        setContentView(R.layout.presence_sdk_activity_verification_code);
        super.onCreate(savedInstanceState);

        isPostingFlow = getIntent().getBooleanExtra("is_posting_flow", false);
        verificationCodeLength = getResources().getInteger(R.integer.presence_sdk_verification_code_lenght);
        enterCodeTitle = (TextView) findViewById(R.id.presence_sdk_enter_code_title);
        verificationCodeEt = (EditText) findViewById(R.id.presence_sdk_verification_code);
        resendCodeBtn = (FrameLayout) findViewById(R.id.presence_sdk_resend_code_btn);
        resendBtnText = (TextView) findViewById(R.id.presence_sdk_resend_code_text);
        resendProgress = (ProgressBar) findViewById(R.id.presence_sdk_resend_code_progress);
        submitBtn = (FrameLayout) findViewById(R.id.presence_sdk_submit_btn);
        submitBtnText = (TextView) findViewById(R.id.presence_sdk_submit_btn_text);
        submitProgress = (ProgressBar) findViewById(R.id.presence_sdk_submit_progress);

        @ColorInt int brandingColor = PresenceSdkBrandingColor.getBrandingColor(this);

        @ColorInt int color;
        if (PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK) {
            color = ContextCompat.getColor(this, R.color.presence_sdk_tm_brand_blue);
        } else {
            color = brandingColor;
        }

        buttonTextColor = color;

        resendBtnText.setTextColor(buttonTextColor);
        // The submit button takes the raw branding colour for its background, while its text
        // colour is worked out again from the theme inside the method.
        changeColorOfSubmitBtn(brandingColor, PresenceSdkThemeUtil.getTheme(VerificationCodeActivity.this));

        // textWatcher is a field initializer, so it is already built when onCreate runs, even
        // though it is declared at the end of the class.
        verificationCodeEt.addTextChangedListener(textWatcher);
        // The submit spinner uses the theme's own colour rather than the accent; MULTIPLY tints
        // the drawable's existing pixels.
        submitProgress.getIndeterminateDrawable().setColorFilter(PresenceSdkThemeUtil.getTheme(this).getColor(),
                PorterDuff.Mode.MULTIPLY);
        resendProgress.getIndeterminateDrawable().setColorFilter(buttonTextColor,
                PorterDuff.Mode.MULTIPLY);

        submitBtn.setOnClickListener(this);
        resendCodeBtn.setOnClickListener(this);

        // The presenter is created last because onTakeView calls the set* methods straight away,
        // and these need every view found above.
        presenter = new VerificationCodePresenter(this);
        presenter.onTakeView(this);
    }

    @Override
    protected Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.presence_sdk_verification_code_toolbar);
    }

    /**
     * Recolours the submit button's StateListDrawable in place through its shared constant state
     * and gives the label a colour list that greys out when the button is disabled.
     */
    void changeColorOfSubmitBtn(@ColorInt int brandingColor, PresenceSdkTheme theme) {
        StateListDrawable background = (StateListDrawable) submitBtn.getBackground();

        DrawableContainer.DrawableContainerState drawableContainerState =
                (DrawableContainer.DrawableContainerState) background.getConstantState();

        if (drawableContainerState != null) {
            Drawable[] children = drawableContainerState.getChildren();
            // The second child of the state list is assumed to be a GradientDrawable; its fill
            // becomes the branding colour.
            GradientDrawable countryCodeBorder = (GradientDrawable) children[1];
            countryCodeBorder.setColor(brandingColor);
        }

        @ColorInt int textColor;
        if (theme == PresenceSdkTheme.DARK) {
            textColor = ContextCompat.getColor(this, R.color.presence_sdk_tm_brand_blue);
        } else {
            textColor = theme.getColor();
        }

        // A ColorStateList takes the first entry that matches, so the not-enabled entry must come
        // before the wildcard; otherwise the disabled colour would never show.
        int[][] colorStates = new int[][]{
                {-android.R.attr.state_enabled},
                StateSet.WILD_CARD,

        };

        int[] colors = new int[]{
                ContextCompat.getColor(this, R.color.presence_sdk_text_color_disabled),
                textColor
        };

        ColorStateList colorStateList = new ColorStateList(colorStates, colors);
        submitBtnText.setTextColor(colorStateList);
    }

    /**
     * The email is put into the formatted title string resource.
     */
    void setEnterCodeTitle(String email) {
        enterCodeTitle.setText(getString(R.string.presence_sdk_verification_code_title, email));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home first hides the keyboard. In the posting flow it opens a confirmation dialog;
        // otherwise it returns RESULT_CANCELED and closes at once.
        if (item.getItemId() == android.R.id.home) {
            CommonUtils.hideKeyboard(this, verificationCodeEt);
            if (isPostingFlow) {
                showDialog();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both the container and the label are toggled, so the label's ColorStateList switches to the
     * disabled colour together with the background.
     */
    private void setSubmitEnabled(boolean isEnabled) {
        submitBtn.setEnabled(isEnabled);
        submitBtnText.setEnabled(isEnabled);
    }

    /**
     * INITIAL_STATE accepts taps, IN_PROGRESS shows the spinner and blocks taps, and CODE_SENT
     * shows the sent text with a tick and stays blocked until the presenter resets it.
     */
    void setResendButtonState(VerificationCodePresenter.ResendButtonState state) {
        switch (state) {
            case INITIAL_STATE:
                resendBtnText.setText(R.string.presence_sdk_resend_code);
                resendBtnText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                resendProgress.setVisibility(View.GONE);
                resendCodeBtn.setClickable(true);
                break;
            case IN_PROGRESS:
                resendBtnText.setText(R.string.presence_sdk_resend_code);
                resendBtnText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                resendProgress.setVisibility(View.VISIBLE);
                resendCodeBtn.setClickable(false);
                break;
            case CODE_SENT:
                resendBtnText.setText(R.string.presence_sdk_code_sent);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.presence_sdk_ic_tick);

                // getDrawable may return null, so tinting is skipped and the call below then
                // passes null, which shows no icon.
                if (drawable != null) {
                    DrawableCompat.setTint(drawable, buttonTextColor);
                }

                resendBtnText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                resendProgress.setVisibility(View.GONE);
                resendCodeBtn.setClickable(false);
                break;
        }
    }

    /**
     * The submit text and spinner swap visibility, while enabled and clickable are set on their
     * own so each state can combine them.
     */
    void setSubmitButtonState(VerificationCodePresenter.SubmitButtonState state) {
        switch (state) {
            case ENABLED_STATE:
                submitBtnText.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
                setSubmitEnabled(true);
                submitBtn.setClickable(true);
                break;
            case DISABLED_STATE:
                submitBtnText.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
                setSubmitEnabled(false);
                submitBtn.setClickable(false);
                break;
            // The button stays enabled, so its background does not turn grey, but it is not
            // clickable, which blocks a second submit while the request runs.
            case IN_PROGRESS:
                submitBtnText.setVisibility(View.GONE);
                submitProgress.setVisibility(View.VISIBLE);
                setSubmitEnabled(true);
                submitBtn.setClickable(false);
                break;
        }
    }

    /**
     * Shows a message-only dialog with one OK button that just dismisses it; the screen stays
     * open.
     */
    void showError(String error) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(error)
                .setNeutralButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // AlertDialog buttons exist only once the dialog has been shown, so they are coloured
        // after show(); the null check guards the lookup.
        Button neutralBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        if (neutralBtn != null) {
            neutralBtn.setTextColor(buttonTextColor);
        }
    }

    void finishWithSuccessResult() {
        setResult(RESULT_OK);
        finish();
    }

    private void showDialog() {
        // The positive button carries the "no" string and only dismisses; the negative button
        // carries "yes" and cancels and closes the screen. setCancelable(false) forces a choice
        // between the two.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.PresenceSdkBrandingColorDialogStyle)
                .setTitle(R.string.presence_sdk_resend_code_dialog_title)
                .setMessage(R.string.presence_sdk_resend_code_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.presence_sdk_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.presence_sdk_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Both buttons are coloured only when both were found.
        if (positiveBtn != null && negativeBtn != null) {
            positiveBtn.setTextColor(buttonTextColor);
            negativeBtn.setTextColor(buttonTextColor);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit and resend buttons have this listener, so any other id is treated as
        // resend.
        if (v.getId() == R.id.presence_sdk_submit_btn) {
            presenter.onSubmitBtnClicked(verificationCodeEt.getText().toString());
        } else {
            presenter.onResendBtnClicked();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching makes the presenter drop later network callbacks and cancel its pending resend
        // reset.
        presenter.onTakeView(null);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // With a configured length of 6, typing "12345" disables submit and "123456" enables
            // it. This sets the view directly and does not change the presenter's stored submit
            // state.
            boolean isValid = !TextUtils.isEmpty(s) && s.length() == verificationCodeLength;
            setSubmitButtonState(isValid ? VerificationCodePresenter.SubmitButtonState.ENABLED_STATE :
                    VerificationCodePresenter.SubmitButtonState.DISABLED_STATE);
        }
    };
}
