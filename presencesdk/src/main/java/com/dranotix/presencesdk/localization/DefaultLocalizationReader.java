/*
 * Reads the bundled raw localizations resource and parses it into a LocalizationModel. The result
 * is cached in static fields keyed by the normalized locale, so a repeated read for the same
 * locale skips reading the resource. The parsed model holds every language regardless of the
 * locale, which only keys the cache.
 */
package com.dranotix.presencesdk.localization;

import android.content.Context;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.Reader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class DefaultLocalizationReader implements Reader<LocalizationModel, String> {
    private Context mContext;
    private static String mLocale = "";
    private static LocalizationModel mStrings = new LocalizationModel();

    public DefaultLocalizationReader(Context context) {
        mContext = context;
    }

    @Override
    public LocalizationModel read(String data) {
        // Normalizes, for example, "en_US" to "en-us" so it matches keys already in that form.
        data = data.replace("_", "-").toLowerCase();
        if (!mLocale.equalsIgnoreCase(data)) {
            try {
                InputStream is = mContext.getResources().openRawResource(R.raw.localizations);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                mStrings = LocalizationModel.fromJson(new String(buffer, StandardCharsets.UTF_8));
                mLocale = data;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mStrings;
    }

}
