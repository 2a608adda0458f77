/*
 * Stand-in for the maker's secure-entry library (com.dranotix.presence), which no registry serves.
 * Own code written from the callers: a View that shows a ticket's entry barcode as PDF417 (drawn with
 * zxing) with a subtitle under it.
 * Token format (this stand-in's own; the stand-in server seeds tickets with it):
 *   "totp:<secret in hex>:<interval in seconds>:<message>" is a rotating barcode: each interval it
 *   encodes "<message>::<6-digit TOTP code>" (HMAC-SHA1, RFC 6238), timed by the SecureEntryClock, or
 *   by the device time while that clock has not synced. Any other token is a static barcode that
 *   encodes the token as it is.
 */
package com.dranotix.presence;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dranotix.lib.OTPAlgorithm;
import com.dranotix.lib.TOTP;
import com.dranotix.presence.time.SecureEntryClock;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.nio.ByteBuffer;
import java.util.Date;

public class SecureEntryView extends View {
    private static final String ROTATING_PREFIX = "totp:";
    private static final int DIGITS = 6;

    private final Paint barcodePaint = new Paint();
    private final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect barcodeBounds = new Rect();

    private String message;
    private TOTP totp;
    private int intervalSeconds;
    private Bitmap barcode;
    private String subtitle;

    private final Runnable rotate = new Runnable() {
        @Override
        public void run() {
            render();
            long intervalMillis = intervalSeconds * 1000L;
            postDelayed(this, intervalMillis - Math.floorMod(currentTimeMillis(), intervalMillis));
        }
    };

    public SecureEntryView(Context context) {
        this(context, null);
    }

    public SecureEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barcodePaint.setFilterBitmap(false);
        subtitlePaint.setColor(Color.DKGRAY);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    /** Shows the barcode the token describes (see the format at the top), replacing the one shown. */
    public void setToken(String token) {
        removeCallbacks(rotate);
        totp = null;
        message = token;
        if (token != null && token.startsWith(ROTATING_PREFIX)) {
            message = null;
            String[] parts = token.substring(ROTATING_PREFIX.length()).split(":", 3);
            byte[] secret = parts.length == 3 ? hexToBytes(parts[0]) : null;
            try {
                intervalSeconds = Integer.parseInt(parts.length == 3 ? parts[1] : "");
                totp = new TOTP(ByteBuffer.wrap(secret == null ? new byte[0] : secret), DIGITS, intervalSeconds,
                        OTPAlgorithm.SHA1);
                message = parts[2];
            } catch (NumberFormatException | InstantiationException e) {
                totp = null;
            }
        }
        if (totp != null && isAttachedToWindow()) {
            rotate.run();
        } else {
            render();
        }
    }

    public void setPdf417Subtitle(String subtitle) {
        this.subtitle = subtitle;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (totp != null) {
            rotate.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(rotate);
        super.onDetachedFromWindow();
    }

    private void render() {
        barcode = null;
        if (message != null && !message.isEmpty()) {
            String contents = totp == null ? message
                    : message + "::" + totp.generate(currentTimeMillis() / 1000, true);
            try {
                BitMatrix matrix = new PDF417Writer().encode(contents, BarcodeFormat.PDF_417, 0, 0);
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                barcode = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            } catch (WriterException | IllegalArgumentException e) {
                barcode = null;
            }
        }
        if (barcode == null) {
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent(SecureEntryClock.ACTION_SECUREVIEW_NOT_SHOWN));
        }
        requestLayout();
        invalidate();
    }

    private long currentTimeMillis() {
        Date now = SecureEntryClock.getInstance(getContext()).now();
        return now != null ? now.getTime() : System.currentTimeMillis();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallbackWidth = getResources().getDisplayMetrics().widthPixels;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? fallbackWidth : MeasureSpec.getSize(widthMeasureSpec);
        int content = width - getPaddingLeft() - getPaddingRight();
        int barcodeHeight = barcode == null ? content / 3 : content * barcode.getHeight() / barcode.getWidth();
        int height = getPaddingTop() + barcodeHeight + subtitleHeight() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom() - subtitleHeight();
        if (barcode != null) {
            int height = Math.min(bottom - getPaddingTop(), (right - left) * barcode.getHeight() / barcode.getWidth());
            int width = height * barcode.getWidth() / barcode.getHeight();
            int x = (left + right - width) / 2;
            barcodeBounds.set(x, getPaddingTop(), x + width, getPaddingTop() + height);
            canvas.drawBitmap(barcode, null, barcodeBounds, barcodePaint);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            canvas.drawText(subtitle, (left + right) / 2f, bottom - subtitlePaint.ascent(), subtitlePaint);
        }
    }

    private int subtitleHeight() {
        return subtitle == null || subtitle.isEmpty() ? 0
                : (int) Math.ceil(subtitlePaint.descent() - subtitlePaint.ascent());
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
