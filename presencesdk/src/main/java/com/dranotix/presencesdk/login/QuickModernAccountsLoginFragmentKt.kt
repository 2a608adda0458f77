/*
 * Holds the argument key shared by the login fragment, plus a TextView extension that sends link
 * taps to a callback instead of default URL handling.
 */
@file:JvmName("QuickModernAccountsLoginFragmentKt")

package com.dranotix.presencesdk.login

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

/**
 * The bundle key under which newInstance stores the backend and getBackend reads it back.
 */
internal const val BACKEND_TYPE = "BACKEND_TYPE"

// Swaps every URL span for a clickable span that hands the URL to onClicked
fun TextView.handleUrlClicks(onClicked: ((String) -> Unit)? = null) {
    val spannableStringBuilder = SpannableStringBuilder.valueOf(text)
    val urlSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length, URLSpan::class.java)
    urlSpans.forEach { urlSpan ->
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClicked?.invoke(urlSpan.url)
            }
        }, spannableStringBuilder.getSpanStart(urlSpan), spannableStringBuilder.getSpanEnd(urlSpan), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // The replacement span is set over the URLSpan's range before the URLSpan is removed,
        // while its start and end are still known.
        spannableStringBuilder.removeSpan(urlSpan)
    }
    text = spannableStringBuilder
    // Without this movement method, taps never reach the ClickableSpans' onClick.
    movementMethod = LinkMovementMethod.getInstance()
}
