package com.dranotix.presencesdk.util;

import android.content.Context;

import androidx.annotation.StringRes;

import com.dranotix.presencesdk.base.Reader;

/**
 * StringReader reads String from resource ids.
 * This class holds an Android Context to call getString(resId) from Android resource.
 */
public class StringReader implements Reader<String, Integer> {

    private Context mContext;

    /**
     * Instantiates a new String reader.
     *
     * @param context the context
     */
    public StringReader(Context context) {
        mContext = context;
    }

    /**
     * Read a string.
     *
     * @param stringResId id of the resource
     * @return string represented by the id
     */
    @Override
    public String read(@StringRes Integer stringResId) {
        // getString throws Resources.NotFoundException for an unknown id. A null id throws
        // NullPointerException when unboxed.
        return (mContext.getString(stringResId));
    }
}
