/*
 * Builds the LocalizationMap for the current locale by merging the forced locale and the device
 * locale through LocalizationFormatter. If LocalizationReader's static cache already holds that
 * locale, the cached map is reused. Otherwise a new repository and reader chain is built to read
 * it.
 */
package com.dranotix.presencesdk.localization;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.util.LocaleHelper;

public class LocalizationFacade {
    private Context mContext;

    public LocalizationFacade(Context context) {
        mContext = context;
    }

    public LocalizationMap buildLocalization() {
        String forcedLocale = LocaleHelper.getForcedLocale(mContext);
        // The system configuration gives a locale string such as "en_US", which the formatter then
        // normalizes.
        String localeDevice = Resources.getSystem().getConfiguration().locale.toString();
        LocalizationFormatter formatter = new LocalizationFormatter();
        LocalizationFormatter.FormattedLocale locale = formatter.format(localeDevice, forcedLocale);

        // An empty cached locale means no map has been built yet in this process.
        if (!isEmpty(LocalizationReader.getLocale()) && LocalizationReader.getLocale().equalsIgnoreCase(locale.getFormattedLocale())) {
            return LocalizationReader.getLocalizationMap();
        } else {
            return buildNewLocalizationMap(locale);
        }
    }

    private LocalizationMap buildNewLocalizationMap(LocalizationFormatter.FormattedLocale locale) {
        // New repository and reader objects are made on each call, but the caches that matter are
        // static fields in the readers.
        LocalLocalizationRepository localizationRepository =
                new LocalLocalizationRepository(new TmxObjectDataStorage<>(mContext));

        LocalizationReader localizationReader =
                new LocalizationReader(localizationRepository, new DefaultLocalizationReader(mContext));

        return localizationReader.read(locale);
    }

    private boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }
}
