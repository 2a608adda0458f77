/*
 * Builds the LocalizationMap for a formatted locale, using stored downloaded strings as the main
 * source and the bundled strings as the fallback. The result and its locale are kept in static
 * fields, which LocalizationFacade checks before it builds a new reader.
 */
package com.dranotix.presencesdk.localization;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.base.Reader;

import java.util.HashMap;
import java.util.Map;

/*
Reads the stored locale strings, which fall back to the bundled default strings
 */

class LocalizationReader implements Reader<LocalizationMap, LocalizationFormatter.FormattedLocale> {
    private LocalLocalizationRepository mLocalLocalizationRepository;
    private DefaultLocalizationReader mDefaultLocalizationReader;
    /**
     * Static, so the cache is shared across every reader instance created by LocalizationFacade.
     */
    private static String mLocale = "";
    private static LocalizationMap mStrings = new LocalizationMap(new HashMap<>(), new HashMap<>());

    public LocalizationReader(LocalLocalizationRepository localLocalizationRepository, DefaultLocalizationReader defaultLocalizationReader) {
        mLocalLocalizationRepository = localLocalizationRepository;
        mDefaultLocalizationReader = defaultLocalizationReader;
    }

    @Override
    public LocalizationMap read(@NonNull LocalizationFormatter.FormattedLocale data) {

        String locale = data.getFormattedLocale();

        // A matching locale returns the cached map even if the repository file has been rewritten
        // since, so new downloads only appear after the locale changes.
        if (mLocale.equalsIgnoreCase(locale)) {
            return mStrings;
        } else {
            // Both sources are resolved with the same key, so each one follows the same exact,
            // language and "en" fallback order in getStrings.
            Map<String, String> localizationData = mLocalLocalizationRepository.fetch().getStrings(locale);
            Map<String, String> defaultStrings = mDefaultLocalizationReader.read(locale).getStrings(locale);
            mStrings = new LocalizationMap(localizationData,defaultStrings);

            mLocale = locale;

            return mStrings;
        }
    }

    static String getLocale() {
        return mLocale;
    }

    static LocalizationMap getLocalizationMap() {
        return mStrings;
    }
}
