/*
 * Holds the SDK's endpoint settings (base URLs, OAuth hosts and paths, web schemes, a
 * connectivity-check target) as public static fields that start with production values.
 * setEnvironment overwrites the non-final fields from one of the nested per-environment holder
 * classes, chosen by SDKEnvironment. A UK host environment swaps only the base and identity URLs,
 * and only for Production and Preprod. Callers read the fields directly, so they see whatever the
 * last setEnvironment call left; before any call they see the inline defaults. The final fields
 * (API paths, schemes, help URLs, session id) are the same in every environment.
 */
package com.dranotix.presencesdk;

import java.util.UUID;

public final class TmxGlobalConstants {

    /**
     * Changed only inside setEnvironment's switch, where each case stores its own constant, so it
     * always equals the last env argument that matched a case.
     */
    private static PresenceSDK.SDKEnvironment sSDKEnvironment = PresenceSDK.SDKEnvironment.Production;

    /**
     * Returns Production until setEnvironment has matched another case.
     */
    public static PresenceSDK.SDKEnvironment getEnvironment() {
        return sSDKEnvironment;
    }


    /**
     * Defaults match the production environment
     */
    public static String TMX_BASE_URL = "https://app.dranotix.com";
    /**
     * Set separately from the base URL, so pairings vary: Staging combines a non-production base
     * URL with the "/tmx-prod/v1" config, while QA and TEST use "/tmx-preprod/v1".
     */
    public static String TMX_URL_CONFIG = "/tmx-prod/v1";

    /**
     * These two hold bare host names with no scheme, unlike TMX_BASE_URL. The two path fields
     * below hold a single segment with no slashes.
     */
    public static String HOST_OAUTH_URL = "oauth.dranotix.com";
    public static String ARCHTICS_OAUTH_URL = "authenticate.oss.dranotix.com";
    public static String OAUTH_PATH = "oauth";
    public static String ACCMGR_OAUTH_PATH = "oauth";

    /**
     * Ends with "/", as do the identity URLs in every holder class. The one exception is QA's,
     * which carries a query string instead.
     */
    public static String IDENTITY_LOGIN_URL = "https://identity.dranotix.com/";
    /**
     * These templates carry one %s placeholder in Production, Staging and TEST. The Preprod and QA
     * versions have none, and String.format ignores surplus arguments, so the same format call
     * still returns the fixed URL.
     */
    public static String NEW_FORGET_PASSWORD_BASE_URL = "https://am.dranotix.com/%s/interstitial-oauth-signup";
    public static String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://am.dranotix.com/%s/fr-ca/interstitial-oauth-signup";
    public static String OLD_FORGOT_PASSWORD_URL = "https://oss.dranotix.com/aps/m/%s/EN/apimobile/#/forgot-password";
    /**
     * Combines a scheme with a leading-dot domain. TEST's value has no dot and no port.
     */
    public static String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.dranotix.com";
    public static String FAN_WALLET_BASE_URL = "https://fan-wallet.dranotix.com/";

    public static String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth.dranotix.com";
    /**
     * The TEST case never assigns this field, so after switching to TEST it keeps the previous
     * environment's scheme, or this default if none was set.
     */
    public static String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkprodscheme";

    public static String LOCALIZATIONS_ENDPOINT = "https://psdk.dranotix.com";

    /**
     * Only the Production case reassigns this field. Every other environment keeps its current
     * value, which is this default unless Production ran earlier with a different holder value.
     */
    public static String HOST_AM_TICKETMASTER = "https://am.dranotix.com/";

    /**
     * Staging and QA assign literals inline in the switch rather than reading a holder class,
     * since neither StagingEnv nor QAEnv declares this field.
     */
    public static String SPORTSXR_IDENTITY_URL = "https://web-identity.tmtickets.co.uk";

    // Host and port that TmxNetworkUtil.hasInternetConnection connects to (a public DNS server).
    // The web scheme of the OAuth and Modern Accounts pages: the TEST environment's stand-in serves plain http.
    public static String WEB_SCHEME = "https";
    /**
     * setEnvironment resets these two to the values here before its switch, and only the TEST case
     * replaces them.
     */
    public static String CONNECTIVITY_CHECK_HOST = "8.8.8.8";
    public static int CONNECTIVITY_CHECK_PORT = 53;


    /**
     * Generated once when the class initializes, so it stays the same for the life of the loaded
     * class. setEnvironment never changes it.
     */
    public static final String SESSION_ID_HOST_VALUE = UUID.randomUUID().toString();
    public static final String FAN_WALLET_API_KEY = "presence.sdk";
    /**
     * Ends with "client_id=", so the client id is appended directly with no separator.
     */
    public static final String GAMEDAY_URL = "https://mobileentry.dranotix.com/?client_id=";

    /**
     * These API paths all begin with "/" and hold no host. Being final, they are identical in
     * every environment.
     */
    public static final String TMX_EVENTTICKET_URL_PATH = "/events/securetickets";
    public static final String TMX_EVENTLIST_URL_PATH = "/events.json";
    public static final String TMX_ALL_EVENTTICKET_URL_PATH = "/events/securetickets.json";
    public static final String TMX_GETPOSTINGS_URL_PATH = "/postings/postings";
    public static final String TMX_GETTRANSFERS_URL_PATH = "/transfers.json";
    public static final String TMX_GET_MFA_TRANSFERS_URL_PATH = "/mfa/transfers.json";
    public static final String TMX_RESALE_PAYMENT_PATH = "/member/wallet";

    /**
     * The two login paths differ only by the "/archtics" prefix. They match the two scheme names
     * declared below.
     */
    public static final String HOST_MODERN_ACCOUNTS_LOGIN_PATH = "/as/authorization.oauth2";
    public static final String ARCHTICS_MODERN_ACCOUNTS_LOGIN_PATH = "/archtics/as/authorization.oauth2";

    /**
     * Starts with "/", and every LOCALIZATIONS_ENDPOINT value ends without one, so plain
     * concatenation gives exactly one slash between endpoint and path.
     */
    public static final String LOCALIZATIONS = "/localisation.json";


    public static final String MODERN_ACCOUNTS_HOST_SCHEME = "login";
    public static final String MODERN_ACCOUNTS_ARCHTICS_SCHEME = "archticslogin";

    /**
     * Region-specific help pages. They are final, so the environment never changes them.
     */
    public static final String RESALE_F2F_FIXED_PRICE_INFO_URL_US = "https://help.dranotix.com/s/article/Fan-to-Fan-Ticket-Exchange";
    public static final String RESALE_F2F_FIXED_PRICE_INFO_URL_AU = "https://help.livenation.com/s/article/Fan-to-Fan-Ticket-Exchange";
    public static final String RESALE_F2F_FIXED_PRICE_INFO_URL_CA = "https://help.ticketmaster.ca/s/article/Fan-to-Fan-Ticket-Exchange";

    /**
     * Rewrites the shared static fields in three steps: scheme and connectivity target first, then
     * UK-aware local picks, then a switch that copies one holder class into the fields. env must
     * be non-null: a null env makes the switch throw NullPointerException, after WEB_SCHEME and
     * the connectivity fields have already changed. A null hostEnvironment is treated as non-UK,
     * because the check uses ==.
     */
    public static void setEnvironment(PresenceSDK.SDKEnvironment env, PresenceSDK.HostEnvironment hostEnvironment){
        WEB_SCHEME = env == PresenceSDK.SDKEnvironment.TEST ? "http" : "https";
        // Resetting here means that moving from TEST to any other environment restores these
        // values. Without it, TEST's local host and port would remain in effect.
        CONNECTIVITY_CHECK_HOST = "8.8.8.8";
        CONNECTIVITY_CHECK_PORT = 53;

        // Only Production and Preprod have UK variants, so only their base and identity URLs go
        // through these locals.
        String tmxBaseUrlPROD = ProductionEnv.TMX_BASE_URL;
        String identityLoginUrlPROD = ProductionEnv.IDENTITY_LOGIN_URL;

        String tmxBaseUrlPREPROD = PreprodEnv.TMX_BASE_URL;
        String identityLoginUrlPREPROD = PreprodEnv.IDENTITY_LOGIN_URL;

        // Example: env Production with host UK sets TMX_BASE_URL to
        // ProductionEnv.HOSTNAME_UK_BASE_URL and IDENTITY_LOGIN_URL to
        // ProductionEnv.HOSTNAME_UK_IDENTITY_LOGIN_URL. With Staging, QA or TEST, the host
        // environment has no effect.
        if(hostEnvironment == PresenceSDK.HostEnvironment.UK){
            tmxBaseUrlPROD = ProductionEnv.HOSTNAME_UK_BASE_URL;
            identityLoginUrlPROD = ProductionEnv.HOSTNAME_UK_IDENTITY_LOGIN_URL;

            tmxBaseUrlPREPROD = PreprodEnv.HOSTNAME_UK_BASE_URL;
            identityLoginUrlPREPROD = PreprodEnv.HOSTNAME_UK_IDENTITY_LOGIN_URL;
        }

        // There is no default branch. An env value matching no case changes nothing beyond the
        // three fields already set above, and sSDKEnvironment keeps its old value.
        switch (env) {
            case Production:
                sSDKEnvironment = PresenceSDK.SDKEnvironment.Production;
                // Uses the local chosen above rather than ProductionEnv directly, so the UK
                // override takes effect.
                TMX_BASE_URL = tmxBaseUrlPROD;
                TMX_URL_CONFIG = ProductionEnv.TMX_URL_CONFIG;

                HOST_OAUTH_URL = ProductionEnv.HOST_OAUTH_URL;
                ARCHTICS_OAUTH_URL = ProductionEnv.ARCHTICS_OAUTH_URL;
                OAUTH_PATH = ProductionEnv.OAUTH_PATH;
                ACCMGR_OAUTH_PATH = ProductionEnv.ACCMGR_OAUTH_PATH;

                IDENTITY_LOGIN_URL = identityLoginUrlPROD;
                NEW_FORGET_PASSWORD_BASE_URL = ProductionEnv.NEW_FORGET_PASSWORD_BASE_URL;
                NEW_FORGET_PASSWORD_BASE_URL_CA = ProductionEnv.NEW_FORGET_PASSWORD_BASE_URL_CA;
                OLD_FORGOT_PASSWORD_URL = ProductionEnv.OLD_FORGOT_PASSWORD_URL;
                IDENTITY_LOGIN_COOKIE_DOMAIN = ProductionEnv.IDENTITY_LOGIN_COOKIE_DOMAIN;
                FAN_WALLET_BASE_URL = ProductionEnv.FAN_WALLET_BASE_URL;

                MODERN_ACCOUNTS_LOGIN_DOMAIN = ProductionEnv.MODERN_ACCOUNTS_LOGIN_DOMAIN;
                MODERN_ACCOUNTS_REDIRECT_SCHEME = ProductionEnv.MODERN_ACCOUNTS_REDIRECT_SCHEME;

                LOCALIZATIONS_ENDPOINT = ProductionEnv.LOCALIZATIONS_ENDPOINT;

                // The only case that assigns this field.
                HOST_AM_TICKETMASTER = ProductionEnv.HOST_AM_TICKETMASTER;

                SPORTSXR_IDENTITY_URL = ProductionEnv.SPORTSXR_IDENTITY_URL;

            // Each case ends with break, so exactly one holder class is applied per call.
            break;

            case Staging:
                // Staging environment
                sSDKEnvironment = PresenceSDK.SDKEnvironment.Staging;
                TMX_BASE_URL = StagingEnv.TMX_BASE_URL;
                TMX_URL_CONFIG = StagingEnv.TMX_URL_CONFIG;

                HOST_OAUTH_URL = StagingEnv.HOST_OAUTH_URL;
                ARCHTICS_OAUTH_URL = StagingEnv.ARCHTICS_OAUTH_URL;
                OAUTH_PATH = StagingEnv.OAUTH_PATH;
                ACCMGR_OAUTH_PATH = StagingEnv.ACCMGR_OAUTH_PATH;
                IDENTITY_LOGIN_URL = StagingEnv.IDENTITY_LOGIN_URL;
                NEW_FORGET_PASSWORD_BASE_URL = StagingEnv.NEW_FORGET_PASSWORD_BASE_URL;
                NEW_FORGET_PASSWORD_BASE_URL_CA = StagingEnv.NEW_FORGET_PASSWORD_BASE_URL_CA;
                OLD_FORGOT_PASSWORD_URL = StagingEnv.OLD_FORGOT_PASSWORD_URL;
                IDENTITY_LOGIN_COOKIE_DOMAIN = StagingEnv.IDENTITY_LOGIN_COOKIE_DOMAIN;
                FAN_WALLET_BASE_URL = StagingEnv.FAN_WALLET_BASE_URL;
                MODERN_ACCOUNTS_LOGIN_DOMAIN = StagingEnv.MODERN_ACCOUNTS_LOGIN_DOMAIN;
                MODERN_ACCOUNTS_REDIRECT_SCHEME = StagingEnv.MODERN_ACCOUNTS_REDIRECT_SCHEME;

                LOCALIZATIONS_ENDPOINT = StagingEnv.LOCALIZATIONS_ENDPOINT;

                // Same value as the production default, written as a literal because StagingEnv
                // has no such field.
                SPORTSXR_IDENTITY_URL = "https://web-identity.tmtickets.co.uk";
            break;

            case Preprod:
                // Preprod environment
                sSDKEnvironment = PresenceSDK.SDKEnvironment.Preprod;
                // Preprod reads its base and identity URLs from the UK-aware locals, like
                // Production.
                TMX_BASE_URL = tmxBaseUrlPREPROD;
                TMX_URL_CONFIG = PreprodEnv.TMX_URL_CONFIG;

                HOST_OAUTH_URL = PreprodEnv.HOST_OAUTH_URL;
                ARCHTICS_OAUTH_URL = PreprodEnv.ARCHTICS_OAUTH_URL;

                OAUTH_PATH = PreprodEnv.OAUTH_PATH;
                ACCMGR_OAUTH_PATH = PreprodEnv.ACCMGR_OAUTH_PATH;

                IDENTITY_LOGIN_URL = identityLoginUrlPREPROD;
                NEW_FORGET_PASSWORD_BASE_URL = PreprodEnv.NEW_FORGET_PASSWORD_BASE_URL;
                NEW_FORGET_PASSWORD_BASE_URL_CA = PreprodEnv.NEW_FORGET_PASSWORD_BASE_URL_CA;
                OLD_FORGOT_PASSWORD_URL = PreprodEnv.OLD_FORGOT_PASSWORD_URL;
                IDENTITY_LOGIN_COOKIE_DOMAIN = PreprodEnv.IDENTITY_LOGIN_COOKIE_DOMAIN;
                FAN_WALLET_BASE_URL = PreprodEnv.FAN_WALLET_BASE_URL;

                MODERN_ACCOUNTS_LOGIN_DOMAIN = PreprodEnv.MODERN_ACCOUNTS_LOGIN_DOMAIN;
                MODERN_ACCOUNTS_REDIRECT_SCHEME = PreprodEnv.MODERN_ACCOUNTS_REDIRECT_SCHEME;

                LOCALIZATIONS_ENDPOINT = PreprodEnv.LOCALIZATIONS_ENDPOINT;

                // This case does not assign the field that only Production sets, so that field
                // keeps its previous value.
                SPORTSXR_IDENTITY_URL = PreprodEnv.SPORTSXR_IDENTITY_URL;
            break;

            case QA:
                // QA environment
                sSDKEnvironment = PresenceSDK.SDKEnvironment.QA;
                TMX_BASE_URL = QAEnv.TMX_BASE_URL;
                TMX_URL_CONFIG = QAEnv.TMX_URL_CONFIG;

                HOST_OAUTH_URL = QAEnv.HOST_OAUTH_URL;
                ARCHTICS_OAUTH_URL = QAEnv.ARCHTICS_OAUTH_URL;
                OAUTH_PATH = QAEnv.OAUTH_PATH;
                ACCMGR_OAUTH_PATH = QAEnv.ACCMGR_OAUTH_PATH;

                IDENTITY_LOGIN_URL = QAEnv.IDENTITY_LOGIN_URL;
                NEW_FORGET_PASSWORD_BASE_URL = QAEnv.NEW_FORGET_PASSWORD_BASE_URL;
                NEW_FORGET_PASSWORD_BASE_URL_CA = QAEnv.NEW_FORGET_PASSWORD_BASE_URL_CA;
                OLD_FORGOT_PASSWORD_URL = QAEnv.OLD_FORGOT_PASSWORD_URL;
                IDENTITY_LOGIN_COOKIE_DOMAIN = QAEnv.IDENTITY_LOGIN_COOKIE_DOMAIN;
                FAN_WALLET_BASE_URL = QAEnv.FAN_WALLET_BASE_URL;

                MODERN_ACCOUNTS_LOGIN_DOMAIN = QAEnv.MODERN_ACCOUNTS_LOGIN_DOMAIN;
                MODERN_ACCOUNTS_REDIRECT_SCHEME = QAEnv.MODERN_ACCOUNTS_REDIRECT_SCHEME;

                LOCALIZATIONS_ENDPOINT = QAEnv.LOCALIZATIONS_ENDPOINT;

                // Inline literal, because QAEnv has no such field.
                SPORTSXR_IDENTITY_URL = "https://web-identity.uat.tmtickets.co.uk";
            break;

            // This case leaves MODERN_ACCOUNTS_REDIRECT_SCHEME and the Production-only field
            // untouched. It is also the only case that overrides the connectivity target.
            case TEST:
                // Test environment
                sSDKEnvironment = PresenceSDK.SDKEnvironment.TEST;
                TMX_BASE_URL = TestEnv.TMX_BASE_URL;
                TMX_URL_CONFIG = TestEnv.TMX_URL_CONFIG;

                HOST_OAUTH_URL = TestEnv.HOST_OAUTH_URL;
                ARCHTICS_OAUTH_URL = TestEnv.ARCHTICS_OAUTH_URL;
                OAUTH_PATH = TestEnv.OAUTH_PATH;
                ACCMGR_OAUTH_PATH = TestEnv.ACCMGR_OAUTH_PATH;

                IDENTITY_LOGIN_URL = TestEnv.IDENTITY_LOGIN_URL;
                NEW_FORGET_PASSWORD_BASE_URL = TestEnv.NEW_FORGET_PASSWORD_BASE_URL;
                NEW_FORGET_PASSWORD_BASE_URL_CA = TestEnv.NEW_FORGET_PASSWORD_BASE_URL_CA;
                OLD_FORGOT_PASSWORD_URL = TestEnv.OLD_FORGOT_PASSWORD_URL;
                IDENTITY_LOGIN_COOKIE_DOMAIN = TestEnv.IDENTITY_LOGIN_COOKIE_DOMAIN;
                FAN_WALLET_BASE_URL = TestEnv.FAN_WALLET_BASE_URL;

                MODERN_ACCOUNTS_LOGIN_DOMAIN = TestEnv.MODERN_ACCOUNTS_LOGIN_DOMAIN;

                LOCALIZATIONS_ENDPOINT = TestEnv.LOCALIZATIONS_ENDPOINT;

                SPORTSXR_IDENTITY_URL = TestEnv.SPORTSXR_IDENTITY_URL;
                // Replaces the reset values with a loopback address and port 8080, the same host
                // and port the other TEST entries use.
                CONNECTIVITY_CHECK_HOST = TestEnv.CONNECTIVITY_CHECK_HOST;
                CONNECTIVITY_CHECK_PORT = TestEnv.CONNECTIVITY_CHECK_PORT;
            break;
        }
    }

    /**
     * Constants for each environment
     */

    static final class ProductionEnv {
        /**
         * These values repeat the inline defaults of the outer class, which are literals and not
         * read from here. To change a production value before setEnvironment runs, edit both
         * places. The UK fields are read only when the host environment is UK.
         */
        static final String TMX_BASE_URL = "https://app.dranotix.com";
        static final String HOSTNAME_UK_BASE_URL = "https://app.ticketmaster.co.uk";
        static final String TMX_URL_CONFIG = "/tmx-prod/v1";

        static final String HOST_OAUTH_URL = "oauth.dranotix.com";
        static final String ARCHTICS_OAUTH_URL = "authenticate.oss.dranotix.com";
        static final String OAUTH_PATH = "oauth";
        static final String ACCMGR_OAUTH_PATH = "oauth";

        static final String IDENTITY_LOGIN_URL = "https://identity.dranotix.com/";
        static final String HOSTNAME_UK_IDENTITY_LOGIN_URL = "https://identity.ticketmaster.co.uk/";
        static final String NEW_FORGET_PASSWORD_BASE_URL = "https://am.dranotix.com/%s/interstitial-oauth-signup";
        static final String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://am.dranotix.com/%s/fr-ca/interstitial-oauth-signup";
        static final String OLD_FORGOT_PASSWORD_URL = "https://oss.dranotix.com/aps/m/%s/EN/apimobile/#/forgot-password";
        static final String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.dranotix.com";
        static final String FAN_WALLET_BASE_URL = "https://fan-wallet.dranotix.com/";

        static final String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth.dranotix.com";
        static final String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkprodscheme";

        static final String LOCALIZATIONS_ENDPOINT = "https://psdk.dranotix.com";

        static final String HOST_AM_TICKETMASTER = "https://am.dranotix.com/";

        static final String SPORTSXR_IDENTITY_URL = "https://web-identity.tmtickets.co.uk";
    }

    static final class StagingEnv {
        /**
         * Staging mixes a non-production base URL and localization endpoint with production OAuth,
         * identity, wallet and login hosts. It declares no identity field of the kind set inline
         * for Staging in the switch.
         */
        static final String TMX_BASE_URL = "https://livenation-test.apigee.net";
        static final String TMX_URL_CONFIG = "/tmx-prod/v1";

        static final String HOST_OAUTH_URL = "oauth.dranotix.com";
        static final String ARCHTICS_OAUTH_URL = "authenticate.oss.dranotix.com";
        static final String OAUTH_PATH = "oauth";
        static final String ACCMGR_OAUTH_PATH = "oauth";
        static final String IDENTITY_LOGIN_URL = "https://identity.dranotix.com/";
        static final String NEW_FORGET_PASSWORD_BASE_URL = "https://am.dranotix.com/%s/interstitial-oauth-signup";
        static final String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://am.dranotix.com/%s/fr-ca/interstitial-oauth-signup";
        static final String OLD_FORGOT_PASSWORD_URL = "https://oss.dranotix.com/aps/m/%s/EN/apimobile/#/forgot-password";
        static final String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.dranotix.com";
        static final String FAN_WALLET_BASE_URL = "https://fan-wallet.dranotix.com/";

        static final String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth.dranotix.com";
        static final String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkprodscheme";

        static final String LOCALIZATIONS_ENDPOINT = "https://psdk-dev.dranotix.com";
    }

    static final class PreprodEnv {
        /**
         * The only holder besides ProductionEnv with UK variants. Its base URL and UK URLs equal
         * the production ones; the OAuth hosts, paths and identity URL differ.
         */
        static final String TMX_BASE_URL = "https://app.dranotix.com";
        static final String HOSTNAME_UK_BASE_URL = "https://app.ticketmaster.co.uk";
        static final String TMX_URL_CONFIG = "/tmx-preprod/v1";

        static final String HOST_OAUTH_URL = "oauth-preprod.dranotix.com";
        static final String ARCHTICS_OAUTH_URL = "app.dranotix.com";
        static final String OAUTH_PATH = "acctmgr-oauth-preprod";
        static final String ACCMGR_OAUTH_PATH = "acctmgr-oauth-preprod";

        static final String IDENTITY_LOGIN_URL = "https://identity-preprod.dranotix.com/";
        static final String HOSTNAME_UK_IDENTITY_LOGIN_URL = "https://identity.ticketmaster.co.uk/";
        /**
         * Both forgot-password bases are identical and contain no %s, so the CA variant resolves
         * to the same page.
         */
        static final String NEW_FORGET_PASSWORD_BASE_URL = "https://stg1-am.dranotix.com/genesis/interstitial-oauth-signup";
        static final String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://stg1-am.dranotix.com/genesis/interstitial-oauth-signup";
        static final String OLD_FORGOT_PASSWORD_URL = "https://stg1.acctmgr.us-east-1.ppub-tmaws.io/aps/%s";
        static final String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.pub-tmaws.io";
        static final String FAN_WALLET_BASE_URL = "https://fan-wallet.tmus.preprod.ticketmaster.net/";

        static final String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth.tmus.preprod.ticketmaster.net";
        static final String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkpreprodscheme";

        static final String LOCALIZATIONS_ENDPOINT = "https://psdk-dev.dranotix.com";

        static final String SPORTSXR_IDENTITY_URL = "https://web-identity.uat.tmtickets.co.uk";
    }

    static final class QAEnv {
        /**
         * Shares the Staging base URL but uses the preprod config path. It has no UK variants and
         * no field for the identity URL that the switch sets inline.
         */
        static final String TMX_BASE_URL = "https://livenation-test.apigee.net";
        static final String TMX_URL_CONFIG = "/tmx-preprod/v1";

        static final String HOST_OAUTH_URL = "oauth-qa.dranotix.com";
        static final String ARCHTICS_OAUTH_URL = "qa1-oauth.acctmgr.us-east-1.nonprod-tmaws.io";
        static final String OAUTH_PATH = "oauth";
        static final String ACCMGR_OAUTH_PATH = "oauth";

        /**
         * Unlike the other identity URLs, this one carries a query parameter, so anything appended
         * after it joins the query string, not the path.
         */
        static final String IDENTITY_LOGIN_URL = "https://dev1.identity.nonprod-tmaws.io/?f_integrationClient=presenceIos";
        static final String NEW_FORGET_PASSWORD_BASE_URL = "https://qa.nam.prd214.nonprod3.us-east-1.tktm.io/unitas/interstitial-oauth-signup";
        static final String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://qa.nam.prd214.nonprod3.us-east-1.tktm.io/unitas/interstitial-oauth-signup";
        static final String OLD_FORGOT_PASSWORD_URL = "https://qa1.acctmgr.us-east-1.nonprod-tmaws.io/aps/%s";
        static final String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.nonprod-tmaws.io";
        static final String FAN_WALLET_BASE_URL = "https://fan-wallet-dev.ticketmaster.net/";

        static final String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth-qa.nonprod.ticketmaster.net";
        static final String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkqascheme";

        static final String LOCALIZATIONS_ENDPOINT = "https://psdk-dev.dranotix.com";
    }

    static final class TestEnv {
        /**
         * Every entry points at a local server on port 8080 over plain http, which is why
         * WEB_SCHEME becomes "http" only for TEST. There is no redirect-scheme field here.
         */
        static final String TMX_BASE_URL = "http://localhost:8080";
        static final String TMX_URL_CONFIG = "/tmx-preprod/v1";

        /**
         * Host fields include the port, so a scheme and path can be joined around them as with the
         * other hosts.
         */
        static final String HOST_OAUTH_URL = "localhost:8080";
        static final String ARCHTICS_OAUTH_URL = "localhost:8080";
        static final String OAUTH_PATH = "acctmgr-oauth-preprod";
        static final String ACCMGR_OAUTH_PATH = "acctmgr-oauth-preprod";

        // The web pages of the TEST environment are served by the local stand-in server too.
        static final String IDENTITY_LOGIN_URL = "http://localhost:8080/";
        static final String NEW_FORGET_PASSWORD_BASE_URL = "http://localhost:8080/%s/interstitial-oauth-signup";
        static final String NEW_FORGET_PASSWORD_BASE_URL_CA = "http://localhost:8080/%s/fr-ca/interstitial-oauth-signup";
        static final String OLD_FORGOT_PASSWORD_URL = "http://localhost:8080/aps/%s";
        /**
         * Local cookie domain, with no port and no leading dot.
         */
        static final String IDENTITY_LOGIN_COOKIE_DOMAIN = "http://localhost";
        static final String FAN_WALLET_BASE_URL = "http://localhost:8080/fan-wallet/";

        static final String MODERN_ACCOUNTS_LOGIN_DOMAIN = "localhost:8080";

        static final String LOCALIZATIONS_ENDPOINT = "http://localhost:8080";
        static final String SPORTSXR_IDENTITY_URL = "http://localhost:8080";
        /**
         * Only the TEST case reads these two fields. They point the connectivity check at the same
         * local server as the other entries.
         */
        static final String CONNECTIVITY_CHECK_HOST = "127.0.0.1";
        static final int CONNECTIVITY_CHECK_PORT = 8080;
    }




}
