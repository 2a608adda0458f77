/*
 * Pairs the strings for a locale with the bundled default strings. getString returns the first
 * map's value and falls back to the defaults when that value is missing or null, so it returns
 * null only when neither map has the key.
 */
package com.dranotix.presencesdk.localization;

import java.util.Map;

public class LocalizationMap {
    private final Map<String, String> mStrings;
    private final Map<String, String> mDefaultStrings;

    public LocalizationMap(Map<String, String> strings, Map<String, String> defaultStrings) {
        mStrings = strings;
        mDefaultStrings = defaultStrings;
    }

    public String getString(String key) {
        if (this.mStrings.get(key) == null) {
            return this.mDefaultStrings.get(key);
        } else {
            return this.mStrings.get(key);
        }
    }
}
