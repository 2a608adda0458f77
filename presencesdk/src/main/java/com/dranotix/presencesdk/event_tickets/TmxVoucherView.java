/*
 * Compound view that inflates the voucher layout into itself and offers setters for the voucher
 * title and for the barcode, which is handed to a SecureEntryView as its token.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presence.SecureEntryView;
import com.dranotix.presencesdk.R;

public class TmxVoucherView extends FrameLayout {

    public TmxVoucherView(@NonNull final Context context) {
        this(context, null);
    }

    public TmxVoucherView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors pass null attributes and a zero default style to this one, so init
     * runs on every construction path.
     */
    public TmxVoucherView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull final Context context) {
        inflate(context, R.layout.presence_sdk_voucher_view, this);
    }

    /**
     * Child views are looked up on each call; they exist once init has inflated the layout.
     */
    public void setTitle(String title) {
        TextView textViewTitle = findViewById(R.id.presence_sdk_voucher_title);
        textViewTitle.setText(title);
    }

    public void setBarcode(String barcode) {
        SecureEntryView secureEntryView = findViewById(R.id.presence_sdk_voucher_view);
        secureEntryView.setToken(barcode);
    }
}
