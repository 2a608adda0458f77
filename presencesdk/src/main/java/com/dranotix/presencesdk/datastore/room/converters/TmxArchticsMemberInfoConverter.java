/*
 * Lets Room keep a list of MemberRelatedAccount in one TEXT column by turning it into JSON with
 * Gson and back. PresenceRoomDatabase registers this class through @TypeConverters.
 */
package com.dranotix.presencesdk.datastore.room.converters;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Stores an Archtics member's related accounts in one column, as JSON.
 */
public class TmxArchticsMemberInfoConverter {

    /**
     * A TypeToken keeps the generic element type, so Gson builds MemberRelatedAccount objects
     * instead of generic maps.
     */
    private static final Type RELATED_ACCOUNTS_TYPE = new TypeToken<List<MemberRelatedAccount>>() {
    }.getType();

    private final Gson mGson = new Gson();

    @TypeConverter
    public String fromRelatedMemberList(List<MemberRelatedAccount> relatedAccounts) {
        // null stays null and is stored as SQL NULL, not as the text "null". An empty list is
        // stored as "[]".
        return relatedAccounts == null ? null : mGson.toJson(relatedAccounts, RELATED_ACCOUNTS_TYPE);
    }

    @TypeConverter
    public List<MemberRelatedAccount> toRelatedMemberList(String json) {
        return json == null ? null : mGson.<List<MemberRelatedAccount>>fromJson(json, RELATED_ACCOUNTS_TYPE);
    }
}
