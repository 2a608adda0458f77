package com.dranotix.presencesdk.datastore;

import com.dranotix.presencesdk.datastore.room.PresenceDataStoreCallback;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxArchticsMemberInfo;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxHostMemberInfo;

import java.util.concurrent.Future;

/**
 * The stored member details of the signed-in host and Archtics accounts. Every operation runs in
 * the background; the Future tells when it is done.
 */
public interface MemberDataStore {

    Future<?> readHostMemberInfo(PresenceDataStoreCallback<TmxHostMemberInfo> memberInfoCallback);

    Future<?> writeHostMemberInfo(TmxHostMemberInfo memberInfo);

    Future<?> deleteAllHostMemberInfo();

    Future<?> readArchticsMemberInfo(PresenceDataStoreCallback<TmxArchticsMemberInfo> memberInfoCallback);

    Future<?> writeArchticsMemberInfo(TmxArchticsMemberInfo memberInfo);

    Future<?> deleteAllArchticsMemberInfo();
}
