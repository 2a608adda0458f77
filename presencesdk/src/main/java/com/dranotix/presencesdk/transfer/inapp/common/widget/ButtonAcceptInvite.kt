/*
 * A frame layout with a centred label and a centred indeterminate spinner stacked in the same
 * spot. setNormalState and setLoadingState switch which one is visible and whether the view is
 * enabled, and performClick checks isEnabled. Callers switch the states themselves; the view does
 * not change state on a click.
 */
package com.dranotix.presencesdk.transfer.inapp.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dranotix.presencesdk.R

/**
 * The accept button of an invite: its label while idle, a spinner while the accept runs. It
 * takes no clicks while loading.
 */
class ButtonAcceptInvite @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val label = TextView(context).apply {
        setText(R.string.presence_sdk_transfer_in_app_accept)
        setTextColor(ContextCompat.getColor(context, R.color.white))
        gravity = Gravity.CENTER
    }

    private val progressBar = ProgressBar(context).apply {
        isIndeterminate = true
    }

    init {
        // Both children share the same centre gravity, so they overlap and only the visibility
        // settings decide which one shows.
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        isClickable = true
        // Starts idle, so the spinner is hidden until setLoadingState is called.
        setNormalState()
    }

    fun setNormalState() {
        label.visibility = VISIBLE
        progressBar.visibility = GONE
        isEnabled = true
    }

    fun setLoadingState() {
        // INVISIBLE rather than GONE keeps the label measured, so a wrap-content button keeps its
        // size while the spinner shows.
        label.visibility = INVISIBLE
        progressBar.visibility = VISIBLE
        isEnabled = false
    }

    /**
     * Also blocks clicks made by calling performClick directly, which a disabled view would
     * otherwise still pass to its listener.
     */
    override fun performClick(): Boolean = isEnabled && super.performClick()
}
