/*
 * A ConstraintLayout that draws its own rounded-rectangle background and tints it while pressed.
 * At construction, the cornerRadius and boxBackgroundColor attributes are read and passed to
 * setCustomBackground. That method builds a ShapeDrawable with the same radius on all four
 * corners. The touch listener adds a color filter on down and clears it on up or cancel. It
 * returns false, so the touch is not consumed and other handling continues.
 */
package com.dranotix.presencesdk.customui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.dranotix.presencesdk.R

@SuppressLint("ClickableViewAccessibility")
class ConstraintWithBackground @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    init {
        val atr = context.obtainStyledAttributes(attrs, R.styleable.ConstraintWithBackground)
        setAttributes(atr)
        // Recycled right after reading; the TypedArray must not be touched afterwards.
        atr.recycle()

        // Darken the background while pressed
        setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    (v as ConstraintWithBackground).background.colorFilter =
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0x77000000.toInt(),
                            BlendModeCompat.SRC_ATOP
                        )
                    // Redraw so the new filter shows at once.
                    v.invalidate()
                }
                // Only ACTION_UP and ACTION_CANCEL clear the tint; other actions leave the filter as it is.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    (v as ConstraintWithBackground).background.clearColorFilter()
                    v.invalidate()
                }
            }
            false
        }
    }

    private fun setAttributes(atr: TypedArray) {
        // The fallback of 8 is in pixels, not dp.
        val rad = atr.getDimensionPixelSize(R.styleable.ConstraintWithBackground_cornerRadius, 8)
        val color = atr.getColor(
            R.styleable.ConstraintWithBackground_boxBackgroundColor,
            0xFF000000.toInt()
        )
        setCustomBackground(color, rad)
    }

    @JvmOverloads
    fun setCustomBackground(color: Int = 0xff000000.toInt(), rad: Int = 8) {
        val r = rad.toFloat()
        // RoundRectShape takes eight values, an x and y radius for each corner, so a radius of 8
        // fills all eight with 8f.
        val radii = floatArrayOf(r, r, r, r, r, r, r, r)
        // Null inset and inner radii give a solid shape with no cut-out.
        val rr = RoundRectShape(radii, null, null)
        val shapeDrawable = ShapeDrawable(rr)
        shapeDrawable.paint.color = color
        // Replaces any earlier background, including one tinted by a press in progress.
        background = shapeDrawable
    }
}
