/*
 * Builds a vertical card in code. A FrameLayout header sits over a horizontal row of two branded
 * buttons that share the row's width. Callers fill the header with setHeader and reveal each
 * button by setting its text. Click listeners can be set at any time and do not change visibility.
 */
package com.dranotix.presencesdk.event_tickets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatButton
import com.dranotix.presencesdk.util.CommonUtils

/**
 * A module card shown under the tickets: a header view on top and a row of up to two action
 * buttons. A button stays hidden until its text is set.
 */
open class ModuleBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Holds only the current header, because setHeader empties it before inflating.
     */
    private val headerContainer = FrameLayout(context)
    private val leftButton: Button = AppCompatButton(context)
    private val middleButton: Button = AppCompatButton(context)

    init {
        orientation = VERTICAL
        addView(headerContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val buttonRow = LinearLayout(context)
        buttonRow.orientation = HORIZONTAL
        // Each button gets width 0 and weight 1, so the visible ones split the row. One visible
        // button fills it, and two get half each.
        for (button in listOf(leftButton, middleButton)) {
            button.visibility = View.GONE
            buttonRow.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(buttonRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Branding is applied once at construction, so both buttons are branded before either one
        // is shown.
        CommonUtils.changeButtonsToBranding(context, leftButton, middleButton)
    }

    // Replaces any header set before with the given layout.
    fun setHeader(@LayoutRes layoutId: Int) {
        headerContainer.removeAllViews()
        // attachToRoot true adds the inflated views straight into the container.
        LayoutInflater.from(context).inflate(layoutId, headerContainer, true)
    }

    fun setLeftButtonText(text: String) {
        leftButton.text = text
        leftButton.visibility = View.VISIBLE
    }

    fun setMiddleButtonText(text: String) {
        middleButton.text = text
        middleButton.visibility = View.VISIBLE
    }

    /**
     * Setting a listener does not show the button. Only the text setters do that.
     */
    fun setLeftClickListener(listener: (View) -> Unit) {
        leftButton.setOnClickListener(listener)
    }

    fun setMiddleClickListener(listener: (View) -> Unit) {
        middleButton.setOnClickListener(listener)
    }
}
