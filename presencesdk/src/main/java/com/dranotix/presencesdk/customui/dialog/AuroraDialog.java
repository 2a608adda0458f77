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

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

/**
 *
 * This class allows to create simple panel with {@code setTitle} and {@code setText}
 *
 */
public class AuroraDialog extends AuroraBaseDialog {

    /**
     * Button styles of the modal
     */
    public enum ButtonStyle {
        /**
         *  The colored button style
         */
        COLOR,
        /**
         *  The flat button style
         */
        WHITE
    }

    /**
     * Sizes in dp, converted to pixels where they are used.
     */
    private static final float AURORA_BUTTON_HEIGHT = 36;
    private static final float AURORA_BUTTON_PADDING = 4;
    private static final float AURORA_BUTTON_MARGIN = 16;

    private View mTop;
    private View mCenter;
    private View mBottom;

    public AuroraDialog(@NonNull Context context) {
        super(context);
        // Inflated with no parent, so the layout roots get their layout params only when added to
        // a placeholder.
        mTop = getLayoutInflater().inflate(R.layout.dialog_aurora_modal_top, null);
        mCenter = getLayoutInflater().inflate(R.layout.dialog_aurora_modal_center, null);
        mBottom = getLayoutInflater().inflate(R.layout.dialog_aurora_modal_bottom, null);

        setTopView(mTop);
        setCentralView(mCenter);
        setBottomView(mBottom);
    }

    /**
     * Sets the title of the dialog
     *
     * @param title title message
     */
    public void setTitle(String title) {
        TextView titleText = mTop.findViewById(R.id.aurora_title_text);
        titleText.setText(title);

        ImageView icon = mTop.findViewById(R.id.aurora_title_icon);
        icon.setContentDescription(title);

        // Re-attaches the same top view. Before onCreate this only stores it.
        setTopView(mTop);

    }

    /**
     * Sets the title of the dialog
     *
     * @param title title message
     */
    public void setTitle(int title) {
        TextView titleText = mTop.findViewById(R.id.aurora_title_text);
        titleText.setText(title);

        ImageView icon = mTop.findViewById(R.id.aurora_title_icon);
        // The argument must be a valid string resource id. getString throws
        // Resources.NotFoundException otherwise.
        icon.setContentDescription(getContext().getResources().getString(title));
        setTopView(mTop);

    }

    /**
     * Sets the title text size of the dialog
     *
     * @param size title text size
     */
    public void setTitleSize(int size) {
        TextView titleText = mTop.findViewById(R.id.aurora_title_text);
        // The size is taken in scaled pixels (sp), the TextView default unit.
        titleText.setTextSize(size);

        setTopView(mTop);

    }

    /**
     * Sets the draw id image icon
     *
     * @param imageResource draw resource id
     */
    public void setTitleIcon(int imageResource) {
        ImageView icon = mTop.findViewById(R.id.aurora_title_icon);
        // Valid resource ids are positive. Zero or a negative value hides the icon instead of
        // loading an image.
        if ( imageResource > 0 ) {
            icon.setImageResource(imageResource);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    public ImageView getTitleIcon() {
        return mTop.findViewById(R.id.aurora_title_icon);
    }

    /**
     * Sets the Drawable image icon
     *
     * @param image drawable resource
     */
    public void setTitleIcon(Drawable image) {
        ImageView icon = mTop.findViewById(R.id.aurora_title_icon);
        if ( image != null ) {
            icon.setImageDrawable(image);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text message of the dialog
     *
     * @param text full message
     */
    public void setText(String text) {
        TextView aurora_t = mCenter.findViewById(R.id.aurora_text);
        aurora_t.setText(text);
    }

    /**
     * Sets the text message of the dialog
     *
     * @param text id of text message
     */
    public void setText(int text) {
        TextView aurora_t = mCenter.findViewById(R.id.aurora_text);
        aurora_t.setText(text);
    }

    /**
     * Sets the text message of the dialog
     *
     * @param text full message
     */
    public void setText(Spanned text) {
        TextView aurora_t = mCenter.findViewById(R.id.aurora_text);
        aurora_t.setText(text);
    }

    /**
     * Clears all buttons. Tags come from the child count, so the next button added gets index 0
     * again.
     */
    public void removeButtons() {
        ViewGroup view = mBottom.findViewById(R.id.aurora_bottom_wrap);
        view.removeAllViews();
    }

    /**
     * Adds a button to the bottom area; its position is passed to the result listener on click
     *
     * @param text text of button
     * @param style {@code ButtonStyle.COLOR} , {@code ButtonStyle.WHITE}
     */
    public void addButton(String text, ButtonStyle style) {
        ViewGroup view = mBottom.findViewById(R.id.aurora_bottom_wrap);

        Button button;

        if (style == ButtonStyle.COLOR) {
            button = createBrandedButton();
        } else {
            button = createFlatButton();
        }

        // Horizontal padding reuses the 16dp margin value. Vertical padding is 4dp.
        int padding = (int) DeviceDimensionHelper.convertDpToPixel(AURORA_BUTTON_MARGIN, getContext());
        int pY = (int) DeviceDimensionHelper.convertDpToPixel(AURORA_BUTTON_PADDING, getContext());
        button.setPadding(padding, pY, padding, pY);

        button.setText(text);

        button.setTypeface(ResourcesCompat.getFont(getContext(), R.font.presence_sdk_averta_semibold));
        button.setAllCaps(false);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only buttons after the first get a 16dp left gap, so space appears between buttons but
        // not before the first.
        if ( view.getChildCount() > 0 ) {
            lp.leftMargin = (int) DeviceDimensionHelper.convertDpToPixel(AURORA_BUTTON_MARGIN, getContext());
        }
        lp.gravity = Gravity.CENTER;
        button.setHeight( (int) DeviceDimensionHelper.convertDpToPixel(AURORA_BUTTON_HEIGHT, getContext()) );

        button.setLayoutParams(lp);

        // The tag is the child count before adding, so buttons are numbered 0, 1, 2 in the order
        // added. This is the buttonId passed to the listener.
        button.setTag(view.getChildCount());
        button.setOnClickListener(buttonClickListener);

        view.addView(button);
    }

    /**
     * Tinted with the branding colour, with text colour taken from the SDK theme. A null state
     * list animator drops the pressed elevation animation.
     */
    private Button createBrandedButton() {
        Button button = new Button(getContext());
        ColorStateList colorStateList = ColorStateList.valueOf(PresenceSdkBrandingColor.getBrandingColor(getContext()));
        ViewCompat.setBackgroundTintList(button, colorStateList);
        button.setTextColor(PresenceSdkThemeUtil.getTheme(getContext()).getColor());
        button.setStateListAnimator(null);
        return button;
    }

    private Button createFlatButton() {
        Button button = new Button(getContext(), null);
        ColorStateList colorStateList = ColorStateList.valueOf(getContext().getResources().getColor(R.color.presence_sdk_white));
        ViewCompat.setBackgroundTintList(button, colorStateList);
        button.setTextColor(getContext().getResources().getColor(R.color.presence_sdk_tm_brand_blue));
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * With a listener set, the listener decides whether to dismiss. Without one, any button just
     * closes the dialog.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int idx = (int) v.getTag();
            if (mResultListener != null) {
                mResultListener.onResult(AuroraDialog.this, idx);
            } else {
                dismiss();
            }
        }
    };

}
