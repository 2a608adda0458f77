/*
 * Gathers fixed values for login networking: Volley retry settings, plus nested groups holding the
 * account-details path, serialized file names, and header keys and values. The class is final with
 * package-level fields, so only code in this package reads them.
 */
package com.dranotix.presencesdk.login;

import java.util.UUID;

final class TmxLoginConstants {
    /**
     * Used together in DefaultRetryPolicy: a 30 s timeout, one retry, and a zero multiplier, so
     * the timeout never grows between attempts.
     */
    static final int DEFAULT_TMX_TIMEOUT_MS = 30000;
    static final int DEFAULT_TMX_MAX_RETRIES = 1;
    static final float DEFAULT_TMX_BACKOFF_MULTIPLIER = 0f;

    /**
     * The session id value below is a random UUID made once when this nested class is initialized.
     * Every request in one process shares it, and a new process gets a new one.
     */
    static final class AccountDetails {
        static final String GET_ACCOUNT_DETAILS_URL_PATH = "/tmx/v1/member/account/details.json";
        /**
         * The two names differ, so the two stored objects never overwrite each other in the files
         * directory.
         */
        static final String HOST_MEMBER_INFO_SERIALIZED_FILE_NAME = "host_member_info.ser";
        static final String ARCHTICS_MEMBER_INFO_SERIALIZED_FILE_NAME = "archtics_member_info.ser";

        static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
        static final String HEADER_KEY_ACCEPT = "Accept";
        static final String HEADER_KEY_ACCEPT_LANGUAGE = "Accept-Language";
        static final String HEADER_KEY_ACCESS_TOKEN_ARCHTICS = "Access-Token-Archtics";
        static final String HEADER_KEY_CLIENT_ID = "Client-Id";
        static final String HEADER_KEY_MEMBER_ID = "Member-Id";
        static final String HEADER_KEY_API_KEY_ARCHTICS = "Api-Key-Archtics";
        static final String HEADER_KEY_ACCESS_TOKEN_HOST = "Access-Token-Host";
        static final String HEADER_KEY_API_KEY_UWD = "Api-Key-Uwd";
        static final String HEADER_KEY_SESSION_ID_HOST = "Session-Id-Host";
        static final String HEADER_KEY_INTEGRATION_CLIENT = "Integration-Client";
        static final String HEADER_KEY_EMAIL_HOST = "x-tmx-email-host";
        static final String HEADER_KEY_EMAIL_ARCHTICS = "x-tmx-email-archtics";

        static final String HEADER_VALUE_CONTENT_TYPE = "application/json";
        /**
         * Vendor media type sent as Accept; it selects which versioned response format the server
         * is asked for.
         */
        static final String HEADER_VALUE_ACCEPT = "application/vnd.amgr.v1.2+json";
        static final String HEADER_VALUE_ACCEPT_LANGUAGE = "en-us";

        // This should be a uuid; we can generate this here;
        public static final String HEADER_VALUE_SESSION_ID_VALUE = UUID.randomUUID().toString();
    }

    /**
     * The umember_token value matches the JSON key that TmxGetMemberResponseBody reads the member
     * token from.
     */
    static final class Member {
        static final String HEADER_KEY_GET_MEMBER_AUTH_TOKEN = "X-Auth-Token"; // The access token for archtics
        static final String UMEMBER_TOKEN = "umember_token";
        static final String ARCHTICS_HEADER_KEY_CLIENT_ID = "X-Client"; //Archtics client id
        static final String ARCHTICS_HEADER_API_KEY = "X-Api-Key";
        static final String ARCHTICS_HEADER_OS_NAME_KEY = "X-OS-Name";
        static final String ARCHTICS_HEADER_OS_NAME_VALUE = "Android";
        static final String ARCHTICS_HEADER_OS_VERSION_KEY = "X-OS-Version";
    }
}
