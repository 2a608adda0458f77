/*
 * A ready-made AuroraBaseDialog with a title, body text and a row of buttons. The constructor
 * inflates three template views once and passes them to the base class as its top, central and
 * bottom views. The setters look up children inside these held views, so they work whether or not
 * the dialog has been created. addButton appends buttons that are tagged with their position, and
 * one shared click listener sends that index to the result listener, or dismisses the dialog when
 * no listener is set.
 */
package com.dranotix.presencesdk.customui.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

public class AuroraDialog extends AuroraBaseDialog {

    /**
     * These sizes are in dp and are converted to pixels on each addButton call, using the dialog
     * context's density.
     */
    private static final float AURORA_BUTTON_HEIGHT = 36;
    private static final float AURORA_BUTTON_MARGIN = 16;
    private static final float AURORA_BUTTON_PADDING = 4;

    public enum ButtonStyle {
        /* Standard button with branding color background */
        COLOR,
        /* Flat button with white background */
        WHITE
    }

    private View mTop;
    private View mCenter;
    private View mBottom;

    /**
     * Placeholders do not exist yet at this point, so the setters only store the three views for
     * onCreate to insert.
     */
    public AuroraDialog(@NonNull Context context) {
        super(context);
        mTop = getLayoutInflater().inflate(R.layout.dialog_aurora_modal_top, null);
        mCenter = getLayoutInflater().inflate(R.layout.dialog_aurora_modal_center, null);
        mBottom = getLayoutInflater().inflate(R.layout.dialog_aurora_modal_bottom, null);
        setTopView(mTop);
        setCentralView(mCenter);
        setBottomView(mBottom);
    }

    /**
     * The icon's content description is set to the same text, and setTopView re-inserts mTop when
     * the dialog has already been created.
     */
    public void setTitle(String text) {
        TextView textView = mTop.findViewById(R.id.aurora_title_text);
        textView.setText(text);
        ImageView imageView = mTop.findViewById(R.id.aurora_title_icon);
        imageView.setContentDescription(text);
        setTopView(mTop); // Refresh
    }

    public void setTitle(@StringRes int textResId) {
        TextView textView = mTop.findViewById(R.id.aurora_title_text);
        textView.setText(textResId);
        ImageView imageView = mTop.findViewById(R.id.aurora_title_icon);
        imageView.setContentDescription(getContext().getResources().getString(textResId));
        setTopView(mTop); // Refresh
    }

    /**
     * A resource id of 0 hides the icon instead of loading an image.
     */
    public void setTitleIcon(@DrawableRes int resId) {
        ImageView imageView = mTop.findViewById(R.id.aurora_title_icon);
        if (resId > 0) {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    public void setTitleIcon(Drawable drawable) {
        ImageView imageView = mTop.findViewById(R.id.aurora_title_icon);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        TextView textView = mCenter.findViewById(R.id.aurora_text);
        textView.setText(text);
    }

    public void setText(int textResId) {
        TextView textView = mCenter.findViewById(R.id.aurora_text);
        textView.setText(textResId);
    }

    public void setText(Spanned spanned) {
        TextView textView = mCenter.findViewById(R.id.aurora_text);
        textView.setText(spanned);
    }

    /**
     * Because button tags come from the child count, buttons added after this are numbered again
     * from 0.
     */
    public void removeButtons() {
        ViewGroup layout = mBottom.findViewById(R.id.aurora_bottom_wrap);
        layout.removeAllViews();
    }

    public void addButton(String text, ButtonStyle style) {
        ViewGroup layout = mBottom.findViewById(R.id.aurora_bottom_wrap);

        Button button;
        if (style == ButtonStyle.COLOR) {
            button = createBrandedButton();
        } else {
            button = createFlatButton();
        }

        // Horizontal padding reuses the 16dp margin value, and vertical padding is 4dp.
        int hp = (int) DeviceDimensionHelper.convertDpToPixel(AURORA_BUTTON_MARGIN, getContext());
        int vp = (int) DeviceDimensionHelper.convertDpToPixel(AURORA_BUTTON_PADDING, getContext());
        button.setPadding(hp, vp, hp, vp);

        button.setText(text);

        button.setTypeface(ResourcesCompat.getFont(getContext(), R.font.presence_sdk_averta_semibold));
        button.setAllCaps(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only the second and later buttons get a left margin, which spaces them apart without
        // indenting the first.
        if (layout.getChildCount() > 0) {
            params.leftMargin = (int) DeviceDimensionHelper.convertDpToPixel(AURORA_BUTTON_MARGIN, getContext());
        }

        params.gravity = Gravity.CENTER;

        button.setHeight((int) DeviceDimensionHelper.convertDpToPixel(AURORA_BUTTON_HEIGHT, getContext()));

        button.setLayoutParams(params);

        // The tag is the child count before adding, so the first button gets 0 and the second 1;
        // clicking the second passes 1 to onResult.
        button.setTag(layout.getChildCount());
        button.setOnClickListener(buttonClickListener);

        layout.addView(button);
    }

    /**
     * The background is tinted with the branding colour and the text uses the theme colour; a null
     * state list animator removes the default press elevation animation.
     */
    private Button createBrandedButton() {
        Button button = new Button(getContext());

        ColorStateList colorStateList = ColorStateList.valueOf(PresenceSdkBrandingColor.getBrandingColor(getContext()));
        ViewCompat.setBackgroundTintList(button, colorStateList);

        button.setTextColor(PresenceSdkThemeUtil.getTheme(getContext()).getColor());
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * A white-tinted background with brand-blue text, also without the press elevation animation.
     */
    private Button createFlatButton() {
        Button button = new Button(getContext(), null);

        ColorStateList colorStateList = ColorStateList.valueOf(getContext().getResources().getColor(R.color.presence_sdk_white));
        ViewCompat.setBackgroundTintList(button, colorStateList);

        button.setTextColor(getContext().getResources().getColor(R.color.presence_sdk_tm_brand_blue));
        button.setStateListAnimator(null);

        return button;
    }

    /**
     * When a listener is set, the dialog stays open unless the listener dismisses it.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            if (mResultListener != null) {
                mResultListener.onResult(AuroraDialog.this, index);
            } else {
                dismiss();
            }
        }
    };
}
