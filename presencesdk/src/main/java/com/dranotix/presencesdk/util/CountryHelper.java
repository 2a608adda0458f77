/*
 * Reads country and region lists from JSON raw resources and checks a country string against the
 * country stored for the signed-in user. For HOST, a numeric country id from stored member info is
 * matched against the "presence_sdk_countries" list by either its CC or id field to get an
 * abbreviation. For ARCHTICS, the stored country id string is used as-is. isCountryMatches reports
 * the outcome as one of the COUNTRY_ constants, and the raw files are parsed again on every call.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.resale.TmxCreatePaymentRequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;

public class CountryHelper {

    private static final String TAG = CountryHelper.class.getSimpleName();

    /**
     * COUNTRY_ERROR means no usable user country; the other two constants report the comparison.
     */
    public static final int COUNTRY_ERROR = -1;
    public static final int COUNTRY_MATCH = 1;
    public static final int COUNTRY_NOMATCH = 0;

    public static List<TmxCreatePaymentRequestBody.Address.Country> getCountriesFromRawFile(Context context, String file) {
        // The resource is looked up by name; an unknown name gives id 0, and openRawResource then
        // throws Resources.NotFoundException.
        int stringId = context.getResources().getIdentifier(file, "raw", context.getPackageName());
        InputStream inputStream = context.getResources().openRawResource(stringId);
        Reader reader = new InputStreamReader(inputStream);
        Gson gson = new Gson();
        JsonObject countryList = parseAndClose(gson, reader);
        // The file must be a JSON object whose "regions" member is an array of entries.
        JsonArray jsonArray = countryList.getAsJsonArray("regions");
        // The anonymous TypeToken subclass captures the generic List type, which Gson needs to
        // build typed elements.
        Type listType = new TypeToken<List<TmxCreatePaymentRequestBody.Address.Country>>() {
        }.getType();
        return gson.fromJson(jsonArray, listType);
    }

    public static List<TmxCreatePaymentRequestBody.Address.Region> getRegionsFromRawFile(Context context, String file) throws Resources.NotFoundException {
        int stringId = context.getResources().getIdentifier(file, "raw", context.getPackageName());
        InputStream inputStream = context.getResources().openRawResource(stringId);
        Reader reader = new InputStreamReader(inputStream);
        Gson gson = new Gson();
        JsonObject regionList = parseAndClose(gson, reader);
        JsonArray jsonArray = regionList.getAsJsonArray("regions");
        Type listType = new TypeToken<List<TmxCreatePaymentRequestBody.Address.Region>>() {
        }.getType();
        return gson.fromJson(jsonArray, listType);
    }

    /**
     * The reader is closed in finally even when parsing throws; a failed close is only logged and
     * does not hide the parse result or exception.
     */
    private static JsonObject parseAndClose(Gson gson, Reader reader) {
        try {
            return gson.fromJson(reader, JsonObject.class);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close raw resource reader", e);
            }
        }
    }

    private static String decodeUserInfoCountry(Context context, boolean forHost) {
        if (forHost) {
            UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(context).getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
            int myCountry = getHostCountryCode(memberInfo);
            // 0 is the sentinel getHostCountryCode returns for missing member info or country.
            if (myCountry == 0) {
                Log.e(TAG, "Country code is not specified in UserInfo (HOST)");
                return "";
            }

            List<TmxCreatePaymentRequestBody.Address.Country> list = getCountriesFromRawFile(context, "presence_sdk_countries");
            TmxCreatePaymentRequestBody.Address.Country country = null;
            for (TmxCreatePaymentRequestBody.Address.Country item : list) {
                // The first entry whose CC or id equals the stored code wins.
                if (item.mCC == myCountry || item.mId == myCountry) {
                    country = item;
                    break;
                }
            }

            String abbrev = country == null ? null : country.mCountryAbbrev;
            // Both a code missing from the list and an entry without an abbreviation end up here.
            if (abbrev == null) {
                Log.e(TAG, "Country (" + myCountry + ") is not found in the dictionary list");
                return "";
            }

            return abbrev;
        }
        // Otherwise for ARCHTICS
        UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(context).getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
        // Returns the stored id string, or "" when it is missing.
        return getArchticsCountryCode(memberInfo);
    }

    private static int getHostCountryCode(UserInfoManager.MemberInfo memberInfo) {

        TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country country = null;
        if (memberInfo != null)
            country = memberInfo.getHostCountry();

        // A missing member info or country collapses to 0, which decodeUserInfoCountry reads as
        // unspecified.
        int countryCode = country == null ? 0 : country.mId;
        Log.d(TAG, "Country code from UserInfo(HOST)=" + countryCode);

        return countryCode;
    }

    private static String getArchticsCountryCode(UserInfoManager.MemberInfo memberInfo) {

        TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.Country country = null;
        if (memberInfo != null)
            country = memberInfo.getArchticsCountry();

        if (country == null || country.mCountryId == null) {
            Log.e(TAG, "Country code from Archtics UserInfo is null.   Country=" + (country != null ? "OK" : "NULL"));
            return "";
        }


        Log.d(TAG, "Country code from UserInfo(ARCHTICS)=" + country.mCountryId);
        return country.mCountryId;
    }


    /**
     * Uses a substring test: stored "US" matches "US" and also "U". An empty argument matches any
     * non-empty stored country.
     */
    public static int isCountryMatches(Context context, String country, boolean forHost) {
        String userInfoCountry = decodeUserInfoCountry(context, forHost);
        if (TextUtils.isEmpty(userInfoCountry))
            return COUNTRY_ERROR;
        return userInfoCountry.contains(country) ? COUNTRY_MATCH : COUNTRY_NOMATCH;
    }
}
