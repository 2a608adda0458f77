/*
 * Shows the screen where the user types an emailed verification code, and acts as the passive view
 * of a presenter. onCreate reads the required code length and posting-flow flag, colors the
 * buttons from the branding color and theme, builds the API, model and presenter chain, and then
 * calls start. Clicks are forwarded to the presenter, which calls back through the contract to set
 * the button states, show errors or finish with RESULT_OK. Typing is checked locally by a text
 * watcher that switches the submit button between enabled and disabled. Leaving through the home
 * button returns RESULT_CANCELED, after a confirmation dialog in the posting flow.
 */
package com.dranotix.presencesdk.entrance;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

public class VerificationCodeActivity extends TmxBaseActivity implements View.OnClickListener,
        VerificationCodeContract.View {
    /**
     * Delay in milliseconds (5 seconds) before the runnable passed to changeResendStateAfterXSecs
     * runs; the presenter uses it to return the resend button to its initial state after a code
     * was sent.
     */
    private static final long RESEND_CODE_BACK_TO_INITIAL_TIME = 5000L;
    private EditText verificationCodeEt;
    private FrameLayout resendCodeBtn;
    private TextView resendBtnText;
    private TextView submitBtnText;
    private ProgressBar resendProgress;
    private ProgressBar submitProgress;
    private FrameLayout submitBtn;
    private TextView enterCodeTitle;
    private VerificationCodePresenter presenter;
    private boolean isPostingFlow;
    /**
     * Read from an integer resource in onCreate; the text watcher enables submit only when the
     * input has exactly this many characters.
     */
    private int verificationCodeLength;
    /**
     * Color for the resend label, its spinner, the tick icon and the dialog buttons: fixed brand
     * blue under the dark theme, otherwise the branding color.
     */
    private int buttonTextColor;
    /**
     * Runs the delayed resend-state change; onDestroy removes its pending callbacks so the
     * runnable does not touch views after the activity is destroyed.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.presence_sdk_activity_verification_code);
        super.onCreate(savedInstanceState);

        // When true, the toolbar home button asks for confirmation before leaving instead of
        // finishing at once.
        isPostingFlow = getIntent().getBooleanExtra(
                "is_posting_flow", false);
        verificationCodeLength = getResources().getInteger(
                R.integer.presence_sdk_verification_code_lenght);

        enterCodeTitle = findViewById(R.id.presence_sdk_enter_code_title);
        verificationCodeEt = findViewById(R.id.presence_sdk_verification_code);
        resendCodeBtn = findViewById(R.id.presence_sdk_resend_code_btn);
        resendBtnText = findViewById(R.id.presence_sdk_resend_code_text);
        resendProgress = findViewById(R.id.presence_sdk_resend_code_progress);
        submitBtn = findViewById(R.id.presence_sdk_submit_btn);
        submitBtnText = findViewById(R.id.presence_sdk_submit_btn_text);
        submitProgress = findViewById(R.id.presence_sdk_submit_progress);

        int buttonColor = PresenceSdkBrandingColor.getBrandingColor(this);
        buttonTextColor = PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK ?
                ContextCompat.getColor(this, R.color.presence_sdk_tm_brand_blue) :
                buttonColor;
        resendBtnText.setTextColor(buttonTextColor);
        // The submit button's fill takes the branding color, while its text color depends only on
        // the theme (see changeColorOfSubmitBtn).
        changeColorOfSubmitBtn(buttonColor, PresenceSdkThemeUtil.getTheme(this));
        verificationCodeEt.addTextChangedListener(textWatcher);
        // MULTIPLY tints the spinners' indeterminate drawables: the submit spinner uses the theme
        // color and the resend spinner uses buttonTextColor.
        submitProgress.getIndeterminateDrawable()
                .setColorFilter(PresenceSdkThemeUtil.getTheme(this).getColor(),
                        PorterDuff.Mode.MULTIPLY);
        resendProgress.getIndeterminateDrawable().setColorFilter(buttonTextColor,
                PorterDuff.Mode.MULTIPLY);

        submitBtn.setOnClickListener(this);
        resendCodeBtn.setOnClickListener(this);
        // The presenter must exist and have this view attached before start, because start calls
        // back into the view at once to set the title and both button states.
        setPresenter();
        presenter.start();
    }

    private void setPresenter() {
        // The API, model and presenter are built here and owned by this activity; the presenter
        // reaches the activity only through the contract methods.
        VerificationCodeApi api = new VerificationCodeApi(this,
                TmxNetworkRequestQueue.getInstance(this));
        VerificationCodeModel model = new VerificationCodeModel(api, UserInfoManager.getInstance(this));
        presenter = new VerificationCodePresenter(model);
        presenter.setView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any resend-reset runnable still pending is dropped here.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected Toolbar getToolbar() {
        return findViewById(R.id.presence_sdk_verification_code_toolbar);
    }

    /**
     * Change colors of the layer according to the branding color
     */
    void changeColorOfSubmitBtn(int brandingColor, PresenceSdkTheme theme) {
        // Precondition: the layout must give the submit button a StateListDrawable background
        // whose second child is a GradientDrawable, otherwise the casts throw ClassCastException.
        // Only that child's fill is recolored; the other state children keep their colors from the
        // layout.
        StateListDrawable background =
                (StateListDrawable) submitBtn.getBackground();
        DrawableContainer.DrawableContainerState drawableContainerState =
                (DrawableContainer.DrawableContainerState) background.getConstantState();

        if (drawableContainerState != null) {
            Drawable[] children = drawableContainerState.getChildren();
            GradientDrawable selectedItem = (GradientDrawable) children[1];
            selectedItem.setColor(brandingColor);
        }

        int textColor = theme == PresenceSdkTheme.DARK ?
                ContextCompat.getColor(this, R.color.presence_sdk_tm_brand_blue) :
                theme.getColor();

        // Android uses the first state spec that matches, so the disabled entry (state_enabled
        // absent) must come before the empty spec, which matches any state. A disabled text view
        // gets the disabled color, and an enabled one gets textColor.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{} // default
                },
                new int[]{
                        ContextCompat.getColor(this, R.color.presence_sdk_text_color_disabled),
                        textColor
                }
        );

        submitBtnText.setTextColor(colorStateList);
    }

    @Override
    public void setEnterCodeTitle(String email) {
        enterCodeTitle.setText(
                getString(R.string.presence_sdk_verification_code_title, email));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before either the confirmation dialog or finishing.
        if (item.getItemId() == android.R.id.home) {
            // Hide keyboard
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

    private void setSubmitEnabled(boolean isEnabled) {
        submitBtn.setEnabled(isEnabled);
        // The text view is enabled together with the frame so that its ColorStateList switches
        // between the disabled color and the normal text color.
        submitBtnText.setEnabled(isEnabled);
    }

    @Override
    public void setResendButtonState(VerificationCodePresenter.ResendButtonState state) {
        // Each case sets the label, left drawable, spinner and clickability together, so any state
        // can follow any other. Only INITIAL_STATE accepts taps.
        switch (state) {
            case INITIAL_STATE:
                resendBtnText.setText(R.string.presence_sdk_resend_code);
                // Clears the tick icon that CODE_SENT may have left on the label.
                resendBtnText.setCompoundDrawablesWithIntrinsicBounds(0,
                        0, 0,0);
                resendProgress.setVisibility(View.GONE);
                resendCodeBtn.setClickable(true);
                break;

            case IN_PROGRESS:
                resendBtnText.setText(R.string.presence_sdk_resend_code);
                resendBtnText.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0,0,0);
                resendProgress.setVisibility(View.VISIBLE);
                resendCodeBtn.setClickable(false);
                break;

            case CODE_SENT:
                resendBtnText.setText(R.string.presence_sdk_code_sent);
                Drawable drawableLeft = ContextCompat.getDrawable(
                        this, R.drawable.presence_sdk_ic_tick);
                if (drawableLeft != null) {
                    DrawableCompat.setTint(drawableLeft, buttonTextColor);
                }
                // The tick is tinted with buttonTextColor; if the drawable can't be loaded, the
                // label shows without an icon.
                resendBtnText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft,
                        null, null,null);
                resendProgress.setVisibility(View.GONE);
                resendCodeBtn.setClickable(false);
                break;
        }
    }

    @Override
    public void setSubmitButtonState(VerificationCodePresenter.SubmitButtonState state) {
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
            // Stays enabled so the button keeps its enabled colors while the spinner replaces the
            // text, but is made unclickable so the same code can't be submitted twice.
            case IN_PROGRESS:
                submitBtnText.setVisibility(View.GONE);
                submitProgress.setVisibility(View.VISIBLE);
                setSubmitEnabled(true);
                submitBtn.setClickable(false);
                break;
        }
    }

    @Override
    public void showError(String description) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                this, R.style.PresenceSdkBrandingColorDialogStyle)
                .setMessage(description)
                .setNeutralButton(R.string.presence_sdk_okay,
                        (dialog1, which) -> dialog1.dismiss());

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // The button is looked up after show(), once the dialog's views exist; if no neutral
        // button is found, tinting is skipped.
        Button neutralBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralBtn != null) {
            neutralBtn.setTextColor(buttonTextColor);
        }
    }

    @Override
    public void showError(@StringRes int resource) {
        showError(getString(resource));
    }

    @Override
    public void finishWithSuccessResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Confirms leaving the posting flow. Because the dialog is not cancelable, back or an outside
     * tap can't close it, so the user must choose. The positive button is labeled "no" and only
     * dismisses; the negative button is labeled "yes" and cancels the result and finishes.
     */
    private void showDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                this, R.style.PresenceSdkBrandingColorDialogStyle)
                .setTitle(R.string.presence_sdk_resend_code_dialog_title)
                .setMessage(R.string.presence_sdk_resend_code_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.presence_sdk_no,
                        (dialog1, which) -> dialog1.dismiss())
                .setNegativeButton(R.string.presence_sdk_yes,
                        (dialog1, which) -> {
                            setResult(RESULT_CANCELED);
                            finish();
                        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positiveBtn != null && negativeBtn != null) {
            positiveBtn.setTextColor(buttonTextColor);
            negativeBtn.setTextColor(buttonTextColor);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit and resend buttons register this listener, so any other id is handled as
        // resend. The code is passed exactly as typed.
        if (v.getId() == R.id.presence_sdk_submit_btn) {
            presenter.onSubmitBtnClicked(verificationCodeEt.getText().toString());
        } else {
            presenter.onResendBtnClicked();
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, with a length of 6, "12345" disables submit, "123456" enables it, and a
            // seventh character disables it again. This calls the view method directly, without
            // going through the presenter.
            boolean isValid = !TextUtils.isEmpty(s) && s.length() == verificationCodeLength;
            setSubmitButtonState(isValid ?
                    VerificationCodePresenter.SubmitButtonState.ENABLED_STATE :
                    VerificationCodePresenter.SubmitButtonState.DISABLED_STATE);
        }
    };

    @Override
    public void changeResendStateAfterXSecs(Runnable runnable) {
        // The new Handler uses the calling thread's looper, and the runnable runs on that looper
        // after RESEND_CODE_BACK_TO_INITIAL_TIME.
        mHandler = new Handler();
        mHandler.postDelayed(runnable, RESEND_CODE_BACK_TO_INITIAL_TIME);
    }
}
