/*
 * Holds the localization JSON parsed by Gson: a list of languages, each with base strings and
 * optional per-region string overrides. getStrings turns a locale key such as "en-gb" into a
 * single string map, falling back to the language, then to "en", then to an empty map.
 */
package com.dranotix.presencesdk.localization;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.util.Log;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocalizationModel implements Serializable {
    /**
     * The field initializers give keys missing from the JSON empty defaults, because Gson builds
     * the object with its no-argument constructor.
     */
    static class Localizations implements Serializable {
        @SerializedName("lang")
        private String lang = "";

        @SerializedName("strings")
        private Map<String, String> strings = new HashMap<>();

        @SerializedName("regions")
        private List<Region> regions = new ArrayList<>();
    }

    static class Region implements Serializable {

        @SerializedName("region")
        private String region = "";
        @SerializedName("strings")
        private Map<String, String> strings = new HashMap<>();

    }

    /**
     * The JSON key is spelled "localisations" even though the field is named localizations.
     */
    @SerializedName("localisations")
    private List<Localizations> localizations = new ArrayList<>();

    /**
     * Malformed JSON is logged and gives an empty model, so getStrings on it returns an empty map.
     */
    static LocalizationModel fromJson(String json) {
        String TAG = "LocalizationModel";
        Type type = new TypeToken<LocalizationModel>() {
        }.getType();
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "fromJson: "+e.getMessage());
            return new LocalizationModel();
        }
    }

    /**
     * For example, "fr-ca" with no exact "fr-ca" entry splits into language "fr" and region "ca".
     * The "ca" region strings are laid over the "fr" strings, and an unknown region gives the
     * plain "fr" strings.
     */
    Map<String, String> getStrings(String locale) {

        Map<String, Localizations> map = mapLocalizations();

        Localizations localization = map.get(locale);

        if (localization != null) {
            return localization.strings;
        } else {

            String[] split = getArrayOfLocale(locale);

            String language = "";
            String region = "";

            if (split.length > 0) {
                language = split[0];
            }

            // Only a two-part key gets a region; "zh-hant-tw" splits into three parts, so its
            // region stays empty.
            if (split.length == 2) {
                region = split[1];
            }

            localization = map.get(language);

            if (localization != null && localization.regions != null) {

                Map<String, Region> regionsMap = mapRegions(localization.regions);
                Region region1 = regionsMap.get(region);

                if (region1 == null) {
                    region1 = new Region();
                }

                // Region strings overwrite language strings with the same key, in a copy, so the
                // model's own map keeps only the language strings for the next region asked.
                Map<String, String> strings = new HashMap<>(localization.strings);
                strings.putAll(region1.strings);

                return strings;
            } else if (localization != null) {
                return localization.strings;
            } else {
                // With neither an exact nor a language match, the "en" strings are used, or an
                // empty map if the model has no "en" entry.
                Localizations defaultLocalization = map.get("en");

                if (defaultLocalization == null) {
                    defaultLocalization = new Localizations();
                }

                return defaultLocalization.strings;
            }
        }
    }

    /**
     * If two entries share a lang value, the later one in the list wins.
     */
    private Map<String, Localizations> mapLocalizations() {
        Map<String, Localizations> localizationsMap = new HashMap<>();
        for (Localizations localization : localizations) {
            localizationsMap.put(localization.lang, localization);
        }
        return localizationsMap;
    }

    private Map<String, Region> mapRegions(List<Region> regions) {
        Map<String, Region> regionsMap = new HashMap<>();
        for (Region region : regions) {
            regionsMap.put(region.region, region);
        }

        return regionsMap;
    }


    private String[] getArrayOfLocale(String locale) {
        // Splits only on a hyphen, so "en_US" stays a single part; callers normalize underscores
        // before calling.
        return locale.split("-");
    }
}
