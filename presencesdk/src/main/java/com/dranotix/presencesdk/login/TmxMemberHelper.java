/*
 * Reads previously stored host and Archtics member info from two local files and exposes it. It
 * can return the pair serialized as one JSON body, or a single first or last name. Each method
 * builds a fresh TmxLoginSdkDataStore and reads the file again, so it always sees what is on disk
 * at the time of the call.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;

public class TmxMemberHelper {

    /**
     * Private constructor; only the static helpers are used.
     */
    private TmxMemberHelper(){
    }

    /**
     * Either stored record may be absent. The body is then built with that member info set to
     * whatever the store returned, and serialized by `TmxAccountDetailsResponseBody.toJson`.
     */
    public static String getMembersPostBody(Context context){
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> hostDataStore = new TmxLoginSdkDataStore<>(context);
        TmxAccountDetailsResponseBody.TmxHostMemberInfo hostRedeemPreviousLogin = hostDataStore.getLatestKnownDataFromLocalFile("host_member_info.ser");

        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> archticsDataStore = new TmxLoginSdkDataStore<>(context);
        TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsRedeemPreviousLogin = archticsDataStore.getLatestKnownDataFromLocalFile("archtics_member_info.ser");

        TmxAccountDetailsResponseBody tmxAccountDetailsResponseBody = new TmxAccountDetailsResponseBody();
        tmxAccountDetailsResponseBody.setHostGetMemberInfo(hostRedeemPreviousLogin);
        tmxAccountDetailsResponseBody.setArchticsGetMemberInfo(archticsRedeemPreviousLogin);

        return TmxAccountDetailsResponseBody.toJson(tmxAccountDetailsResponseBody);
    }

    /**
     * Returns null when no host member info has been stored.
     */
    public static String getHostFirstName(Context context){
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> hostDataStore = new TmxLoginSdkDataStore<>(context);
        TmxAccountDetailsResponseBody.TmxHostMemberInfo hostRedeemPreviousLogin = hostDataStore.getLatestKnownDataFromLocalFile("host_member_info.ser");
        return hostRedeemPreviousLogin != null ? hostRedeemPreviousLogin.mFirstName : null;
    }

    public static String getHostLastName(Context context){
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> hostDataStore = new TmxLoginSdkDataStore<>(context);
        TmxAccountDetailsResponseBody.TmxHostMemberInfo hostRedeemPreviousLogin = hostDataStore.getLatestKnownDataFromLocalFile("host_member_info.ser");
        return hostRedeemPreviousLogin != null ? hostRedeemPreviousLogin.mLastName : null;
    }


    /**
     * Returns null when no Archtics member info has been stored, matching the host getters.
     */
    public static String getArchticsFirstName(Context context){
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> archticsDataStore = new TmxLoginSdkDataStore<>(context);
        TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsRedeemPreviousLogin = archticsDataStore.getLatestKnownDataFromLocalFile("archtics_member_info.ser");
        return archticsRedeemPreviousLogin != null ? archticsRedeemPreviousLogin.mFirstName : null;
    }

    public static String getArchticsLastName(Context context){
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> archticsDataStore = new TmxLoginSdkDataStore<>(context);
        TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsRedeemPreviousLogin = archticsDataStore.getLatestKnownDataFromLocalFile("archtics_member_info.ser");
        return archticsRedeemPreviousLogin != null ? archticsRedeemPreviousLogin.mLastName : null;
    }
}
