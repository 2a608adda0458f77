/*
 * Draws a CharSequence as a single StaticLayout and reports the laid-out text's size as its
 * intrinsic size. Every setter that can change the text's size or layout calls measure, which
 * rebuilds the layout and invalidates. Colour, alpha and colour-filter changes only invalidate.
 * draw shifts the canvas to the bounds' top-left corner, so the text is never scaled to the
 * bounds.
 */
package com.dranotix.presencesdk.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A drawable that draws a short text (such as the initials of a brand logo badge). Its intrinsic
 * size is the size of the laid-out text.
 */
public class TextDrawable extends Drawable {

    private final Context mContext;
    /**
     * Holds the colour, size, alpha and filter. It is shared by measuring and drawing, so both use
     * the same metrics.
     */
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Layout.Alignment mTextAlign = Layout.Alignment.ALIGN_NORMAL;
    private CharSequence mText = "";
    private StaticLayout mTextLayout;

    public TextDrawable(Context context) {
        mContext = context;
        // Set before the first measure so the first layout already uses the display density.
        mTextPaint.density = context.getResources().getDisplayMetrics().density;
        // Running measure in the constructor means mTextLayout is never null when the
        // intrinsic-size getters or draw run.
        measure();
    }

    public void setText(CharSequence text) {
        mText = text == null ? "" : text;
        measure();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * Sets the text size in the given TypedValue unit (for example COMPLEX_UNIT_PX or _SP).
     */
    public void setTextSize(int unit, float size) {
        mTextPaint.setTextSize(TypedValue.applyDimension(unit, size,
                mContext.getResources().getDisplayMetrics()));
        measure();
    }

    public void setTextAlign(Layout.Alignment align) {
        mTextAlign = align;
        measure();
    }

    private void measure() {
        // Layout width is the widest line's desired width, rounded up. For example, 20.3 px
        // becomes 21. With several lines, the alignment moves the shorter lines within that width.
        // Empty text gives width 0.
        int width = (int) Math.ceil(Layout.getDesiredWidth(mText, mTextPaint));
        mTextLayout = new StaticLayout(mText, mTextPaint, width, mTextAlign, 1.0f, 0.0f, false);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return mTextLayout.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mTextLayout.getHeight();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        mTextLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The area around the glyphs is transparent, so the drawable can never be opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
