/*
 * Converts density-independent pixels to pixels for this context's screen, e.g. 16 dp at density
 * 2.0 gives 32.0 px.
 */
@file:JvmName("ContextKt")

package com.dranotix.presencesdk.util

import android.content.Context
import android.util.TypedValue

internal fun Context.dpToPx(dp: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    dp,
    resources.displayMetrics
)
