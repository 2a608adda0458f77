package com.dranotix.presencesdk.util

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Picasso

/**
 * Loads the image at url into this view, showing the placeholder while it loads, when it fails,
 * or when there is no url at all (Picasso refuses an empty path).
 */
fun ImageView.loadWithPicasso(picasso: Picasso, url: String?, @DrawableRes placeholder: Int) {
    if (url.isNullOrBlank()) {
        picasso.cancelRequest(this)
        setImageResource(placeholder)
    } else {
        picasso.load(url).placeholder(placeholder).error(placeholder).into(this)
    }
}
