/*
 * Holds localized string tables parsed from JSON and picks one string map for a locale tag such as
 * "fr-CA". getStrings tries, in order, an exact match on the whole tag, then a language match with
 * region strings laid over it, then the "en" entry, and finally an empty map. Each lookup rebuilds
 * its maps from the parsed lists, so no state is kept between calls.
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

    @SerializedName("localisations")
    private List<Localizations> localizations = new ArrayList<>();

    /**
     * A JSON syntax error is logged and replaced by an empty model, which getStrings turns into an
     * empty map.
     */
    static LocalizationModel fromJson(String json) {
        Type type = new TypeToken<LocalizationModel>() {
        }.getType();
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            Log.e("LocalizationModel", "fromJson: " + e.getMessage());
        }
        return new LocalizationModel();
    }

    /**
     * Example: for "fr-CA" with no "fr-CA" entry, the tag splits into lang "fr" and region "CA".
     * The "fr" strings are copied and "CA" region strings are put over them, so region values win
     * on shared keys. An unknown region leaves the copy as the base strings.
     */
    Map<String, String> getStrings(String localeLanguage) {
        Map<String, Localizations> mapListExtraction = mapLocalizations();
        Localizations localizationsByCountry = mapListExtraction.get(localeLanguage);
        if (localizationsByCountry != null) {
            return localizationsByCountry.strings;
        }
        String[] localeArray = getArrayOfLocale(localeLanguage);
        String lang = localeArray.length > 0 ? localeArray[0] : "";
        // Only a two-part tag yields a region; "en-GB-x" splits into three parts, so its region is
        // empty and only the language is used.
        String region = localeArray.length == 2 ? localeArray[1] : "";
        localizationsByCountry = getLocalizationByLanguageCode(mapListExtraction, lang);
        if (localizationsByCountry != null) {
            if (localizationsByCountry.regions != null) {
                Map<String, Region> regionsMap = mapRegions(localizationsByCountry.regions);
                Region mRegion = regionsMap.get(region);
                mRegion = mRegion == null ? new Region() : mRegion;
                Map<String, String> strings = new HashMap<>(localizationsByCountry.strings);
                strings.putAll(mRegion.strings);
                return strings;
            }
            return localizationsByCountry.strings;
        }
        localizationsByCountry = mapListExtraction.get("en");
        localizationsByCountry = localizationsByCountry == null ? new Localizations() : localizationsByCountry;
        return localizationsByCountry.strings;
    }

    private Localizations getLocalizationByLanguageCode(Map<String, Localizations> mapListExtraction, String lang) {
        // An exact key wins. Otherwise the first key starting with lang is taken; HashMap
        // iteration order is unspecified, so with several such keys the choice is not fixed. An
        // empty lang matches any key.
        if (mapListExtraction.get(lang) != null) {
            return mapListExtraction.get(lang);
        }
        for (Map.Entry<String, Localizations> langEntry : mapListExtraction.entrySet()) {
            if (langEntry.getKey().startsWith(lang)) {
                return mapListExtraction.get(langEntry.getKey());
            }
        }
        return null;
    }

    /**
     * Keyed by lang; if two entries share a lang, the later one in the list replaces the earlier.
     */
    private Map<String, Localizations> mapLocalizations() {
        Map<String, Localizations> map = new HashMap<>();
        for (Localizations localizations : localizations) {
            map.put(localizations.lang, localizations);
        }
        return map;
    }

    /**
     * Same rule as mapLocalizations: a repeated region name keeps the last entry.
     */
    private Map<String, Region> mapRegions(List<Region> regions) {
        Map<String, Region> map = new HashMap<>();
        for (Region region : regions) {
            map.put(region.region, region);
        }
        return map;
    }

    private String[] getArrayOfLocale(String localeLanguage) {
        return localeLanguage.split("-");
    }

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
}
