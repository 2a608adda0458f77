/*
 * Turns the device locale and an optional forced locale into a lowercase, hyphenated key for
 * looking up strings. The language comes from the device, and the region comes from the forced
 * locale when one is set.
 */
package com.dranotix.presencesdk.localization;

import androidx.annotation.Nullable;

/*
Logic for formatting the locale
 */
class LocalizationFormatter {

    FormattedLocale format(@Nullable String localeDevice,
                           @Nullable String forcedLocale) {

        // With neither locale available the key is "en"; an empty device locale without a forced
        // locale also gives "en".
        if (localeDevice == null && forcedLocale == null){
            return new FormattedLocale("en");
        }

        if (forcedLocale == null) {
            if (localeDevice.isEmpty()) {
                return new FormattedLocale("en");
            } else {
                localeDevice = replaceAndLowerCase(localeDevice);
                return new FormattedLocale(localeDevice);
            }
        } else {
            // For example, device "de_DE" with forced "en_GB" gives "de-gb". A forced "fr" has no
            // region and gives "de-", which getStrings splits back to just "de".
            if (localeDevice == null) {
                localeDevice = "en";
            }

            localeDevice = replaceAndLowerCase(localeDevice);
            forcedLocale = replaceAndLowerCase(forcedLocale);

            String[] strings = forcedLocale.split("-");
            String region = "";

            if (strings.length == 2) {
                region = strings[1];
            }

            return new FormattedLocale(localeDevice.split("-")[0].concat("-").concat(region));
        }
    }

    private String replaceAndLowerCase(String string) {
        return string.replace("_", "-").toLowerCase();
    }

    static class FormattedLocale {
        private final String mFormattedLocale;

        private FormattedLocale(String mFormattedLocale) {
            this.mFormattedLocale = mFormattedLocale;
        }

        public String getFormattedLocale() {
            return mFormattedLocale;
        }
    }
}
