/*
 * Holds several fixed sets of endpoint strings, one nested holder per environment, plus public
 * mutable static fields that the rest of the SDK reads. The mutable fields start out holding the
 * Production values. setEnvironment overwrites each of them from the chosen holder and records the
 * choice for getEnvironment. Because they are plain statics, a value copied elsewhere before
 * setEnvironment runs keeps the earlier environment's value, so the environment has to be chosen
 * before endpoints are read. The remaining constants never change after the class loads.
 */
package com.dranotix.presencesdk;

import java.util.UUID;

/**
 * Final, with only static members and no instance state. The nested holders are package-private,
 * so only code in this package can read the per-environment sets directly.
 */
public final class TmxGlobalConstants {

    static final class ProductionEnv {
        final static String TMX_BASE_URL = "https://app.sdkvendor.example";
        final static String TMX_URL_CONFIG = "/tmx-prod/v1";
        /**
         * The OAuth entries are bare host names with no scheme, unlike TMX_BASE_URL. OAUTH_PATH
         * carries no slashes, so any joining code must supply the scheme and separators itself.
         */
        final static String HOST_OAUTH_URL = "oauth.sdkvendor.example";
        final static String ARCHTICS_OAUTH_URL = "authenticate.oss.sdkvendor.example";
        final static String OAUTH_PATH = "oauth";
        final static String ACCMGR_OAUTH_PATH = "oauth";
        final static String IDENTITY_LOGIN_URL = "https://identity.sdkvendor.example/";
        final static String NEW_FORGET_PASSWORD_BASE_URL = "https://am.sdkvendor.example/%s/interstitial-oauth-signup";
        final static String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://am.sdkvendor.example/%s/fr-ca/interstitial-oauth-signup";
        final static String OLD_FORGOT_PASSWORD_URL = "https://oss.sdkvendor.example/aps/m/%s/EN/apimobile/#/forgot-password";
        final static String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.sdkvendor.example";
        final static String FAN_WALLET_BASE_URL = "https://fan-wallet.sdkvendor.example/";
        final static String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth.sdkvendor.example";
        final static String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkprodscheme";
        final static String LOCALIZATIONS_ENDPOINT = "https://psdk.sdkvendor.example";
    }

    /**
     * Staging set. It differs from Production only in TMX_BASE_URL and LOCALIZATIONS_ENDPOINT, and
     * keeps the prod config path and prod redirect scheme, so switching between these two
     * environments changes just those two public fields.
     */
    static final class StagingEnv {
        final static String TMX_BASE_URL = "https://partner-test.apigateway.example";
        final static String TMX_URL_CONFIG = "/tmx-prod/v1";
        final static String HOST_OAUTH_URL = "oauth.sdkvendor.example";
        final static String ARCHTICS_OAUTH_URL = "authenticate.oss.sdkvendor.example";
        final static String OAUTH_PATH = "oauth";
        final static String ACCMGR_OAUTH_PATH = "oauth";
        final static String IDENTITY_LOGIN_URL = "https://identity.sdkvendor.example/";
        final static String NEW_FORGET_PASSWORD_BASE_URL = "https://am.sdkvendor.example/%s/interstitial-oauth-signup";
        final static String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://am.sdkvendor.example/%s/fr-ca/interstitial-oauth-signup";
        final static String OLD_FORGOT_PASSWORD_URL = "https://oss.sdkvendor.example/aps/m/%s/EN/apimobile/#/forgot-password";
        final static String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.sdkvendor.example";
        final static String FAN_WALLET_BASE_URL = "https://fan-wallet.sdkvendor.example/";
        final static String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth.sdkvendor.example";
        final static String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkprodscheme";
        final static String LOCALIZATIONS_ENDPOINT = "https://psdk-dev.sdkvendor.example";
    }

    /**
     * Preprod set. Its NEW_FORGET_PASSWORD templates contain no %s, so formatting them with an
     * argument returns the URL unchanged, because String.format ignores surplus arguments.
     * OLD_FORGOT_PASSWORD_URL still has one slot.
     */
    static final class PreprodEnv {
        final static String TMX_BASE_URL = "https://app.sdkvendor.example";
        final static String TMX_URL_CONFIG = "/tmx-preprod/v1";
        final static String HOST_OAUTH_URL = "oauth-preprod.sdkvendor.example";
        final static String ARCHTICS_OAUTH_URL = "app.sdkvendor.example";
        final static String OAUTH_PATH = "acctmgr-oauth-preprod";
        final static String ACCMGR_OAUTH_PATH = "acctmgr-oauth-preprod";
        final static String IDENTITY_LOGIN_URL = "https://identity-preprod.sdkvendor.example/";
        final static String NEW_FORGET_PASSWORD_BASE_URL = "https://stg1-am.sdkvendor.example/genesis/interstitial-oauth-signup";
        final static String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://stg1-am.sdkvendor.example/genesis/interstitial-oauth-signup";
        final static String OLD_FORGOT_PASSWORD_URL = "https://stg1.acctmgr.us-east-1.ppub-cloud.example/aps/%s";
        final static String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.pub-cloud.example";
        final static String FAN_WALLET_BASE_URL = "https://fan-wallet.us.preprod.sdkvendor-net.example/";
        final static String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth.us.preprod.sdkvendor-net.example";
        final static String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkpreprodscheme";
        final static String LOCALIZATIONS_ENDPOINT = "https://psdk-dev.sdkvendor.example";
    }

    /**
     * QA set. Its IDENTITY_LOGIN_URL already ends in a query parameter, while the other sets end
     * theirs with a slash, so anything appended to it produces a differently shaped URL here. Its
     * forgot-password templates, like Preprod's, have no %s slot.
     */
    static final class QAEnv {
        final static String TMX_BASE_URL = "https://partner-test.apigateway.example";
        final static String TMX_URL_CONFIG = "/tmx-preprod/v1";
        final static String HOST_OAUTH_URL = "oauth-qa.sdkvendor.example";
        final static String ARCHTICS_OAUTH_URL = "qa1-oauth.acctmgr.us-east-1.nonprod-cloud.example";
        final static String OAUTH_PATH = "oauth";
        final static String ACCMGR_OAUTH_PATH = "oauth";
        final static String IDENTITY_LOGIN_URL = "https://dev1.identity.nonprod-cloud.example/?f_integrationClient=presenceIos";
        final static String NEW_FORGET_PASSWORD_BASE_URL = "https://qa.nam.prd214.nonprod3.us-east-1.vendorcloud.example/unitas/interstitial-oauth-signup";
        final static String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://qa.nam.prd214.nonprod3.us-east-1.vendorcloud.example/unitas/interstitial-oauth-signup";
        final static String OLD_FORGOT_PASSWORD_URL = "https://qa1.acctmgr.us-east-1.nonprod-cloud.example/aps/%s";
        final static String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.nonprod-cloud.example";
        final static String FAN_WALLET_BASE_URL = "https://fan-wallet-dev.sdkvendor-net.example/";
        final static String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth-qa.nonprod.sdkvendor-net.example";
        final static String MODERN_ACCOUNTS_REDIRECT_SCHEME = "psdkqascheme";
        final static String LOCALIZATIONS_ENDPOINT = "https://psdk-dev.sdkvendor.example";
    }

    /**
     * TEST set. It points TMX_BASE_URL and LOCALIZATIONS_ENDPOINT at localhost over plain http on
     * port 8080. Of the other values it defines, all match Preprod except FAN_WALLET_BASE_URL.
     */
    static final class TestEnv {
        final static String TMX_BASE_URL = "http://localhost:8080";
        final static String TMX_URL_CONFIG = "/tmx-preprod/v1";
        final static String HOST_OAUTH_URL = "oauth-preprod.sdkvendor.example";
        final static String ARCHTICS_OAUTH_URL = "app.sdkvendor.example";
        final static String OAUTH_PATH = "acctmgr-oauth-preprod";
        final static String ACCMGR_OAUTH_PATH = "acctmgr-oauth-preprod";
        final static String IDENTITY_LOGIN_URL = "https://identity-preprod.sdkvendor.example/";
        final static String NEW_FORGET_PASSWORD_BASE_URL = "https://stg1-am.sdkvendor.example/genesis/interstitial-oauth-signup";
        final static String NEW_FORGET_PASSWORD_BASE_URL_CA = "https://stg1-am.sdkvendor.example/genesis/interstitial-oauth-signup";
        final static String OLD_FORGOT_PASSWORD_URL = "https://stg1.acctmgr.us-east-1.ppub-cloud.example/aps/%s";
        final static String IDENTITY_LOGIN_COOKIE_DOMAIN = "https://.pub-cloud.example";
        final static String FAN_WALLET_BASE_URL = "https://fan-wallet-preprod.sdkvendor-net.example/";
        final static String MODERN_ACCOUNTS_LOGIN_DOMAIN = "auth.us.preprod.sdkvendor-net.example";
        final static String LOCALIZATIONS_ENDPOINT = "http://localhost:8080";
    }

    // NON-ENV SPECIFIC, COMMON AMONG ALL ENVS
    public final static String SESSION_ID_HOST_VALUE = UUID.randomUUID().toString();
    /**
     * Shared by every environment and never touched by setEnvironment. The same holds for the
     * session id above. That id comes from UUID.randomUUID when the class loads, so it differs for
     * each process but stays fixed across environment switches.
     */
    public final static String FAN_WALLET_API_KEY = "presence.sdk";

    //These are the env specific constants
    public static String TMX_BASE_URL = ProductionEnv.TMX_BASE_URL;
    /**
     * None of these env-specific fields is final. Their initializers select Production, and
     * setEnvironment reassigns them, so reading them at the time of use picks up the current
     * environment, while a copy taken earlier does not.
     */
    public static String TMX_URL_CONFIG = ProductionEnv.TMX_URL_CONFIG;
    public static String HOST_OAUTH_URL = ProductionEnv.HOST_OAUTH_URL;
    public static String ARCHTICS_OAUTH_URL = ProductionEnv.ARCHTICS_OAUTH_URL;
    public static String OAUTH_PATH = ProductionEnv.OAUTH_PATH;
    public static String ACCMGR_OAUTH_PATH = ProductionEnv.ACCMGR_OAUTH_PATH;
    public static String IDENTITY_LOGIN_URL = ProductionEnv.IDENTITY_LOGIN_URL;
    /**
     * Template with a %s slot in Production and Staging. In Preprod, QA and TEST the new
     * forgot-password URLs are complete and have no slot.
     */
    public static String NEW_FORGET_PASSWORD_BASE_URL =
            ProductionEnv.NEW_FORGET_PASSWORD_BASE_URL;
    public static String NEW_FORGET_PASSWORD_BASE_URL_CA =
            ProductionEnv.NEW_FORGET_PASSWORD_BASE_URL_CA;
    public static String OLD_FORGOT_PASSWORD_URL = ProductionEnv.OLD_FORGOT_PASSWORD_URL;
    public static String IDENTITY_LOGIN_COOKIE_DOMAIN = ProductionEnv.IDENTITY_LOGIN_COOKIE_DOMAIN;
    public static String FAN_WALLET_BASE_URL = ProductionEnv.FAN_WALLET_BASE_URL;
    public static String MODERN_ACCOUNTS_LOGIN_DOMAIN = ProductionEnv.MODERN_ACCOUNTS_LOGIN_DOMAIN;
    /**
     * Differs per environment: Production and Staging share one value, and Preprod and QA each
     * have their own.
     */
    public static String MODERN_ACCOUNTS_REDIRECT_SCHEME =
            ProductionEnv.MODERN_ACCOUNTS_REDIRECT_SCHEME;
    public static String LOCALIZATIONS_ENDPOINT = ProductionEnv.LOCALIZATIONS_ENDPOINT;

    /**
     * Starts as Production to match the field initializers above, so getEnvironment and the
     * endpoint fields agree before any setEnvironment call.
     */
    private static PresenceSDK.SDKEnvironment sSDKEnvironment = PresenceSDK.SDKEnvironment.Production;

    /**
     * Returns the last environment applied by setEnvironment, or Production if it has not run.
     */
    public static PresenceSDK.SDKEnvironment getEnvironment() {
        return sSDKEnvironment;
    }

    /**
     * Package-private, so only code in this package can switch environments. Each case records the
     * environment and then reassigns the env-specific fields from one holder before breaking. A
     * null argument throws NullPointerException at the switch, before any field changes, and a
     * value matching no case changes nothing.
     */
    static void setEnvironment(final PresenceSDK.SDKEnvironment environment) {
        switch (environment) {
            case Production:
                // Within a case the order of assignments does not matter, since nothing here reads
                // the fields back. Each field is simply replaced by the holder's value.
                sSDKEnvironment = PresenceSDK.SDKEnvironment.Production;
                TMX_BASE_URL = ProductionEnv.TMX_BASE_URL;
                TMX_URL_CONFIG = ProductionEnv.TMX_URL_CONFIG;
                HOST_OAUTH_URL = ProductionEnv.HOST_OAUTH_URL;
                ARCHTICS_OAUTH_URL = ProductionEnv.ARCHTICS_OAUTH_URL;
                OAUTH_PATH = ProductionEnv.OAUTH_PATH;
                ACCMGR_OAUTH_PATH = ProductionEnv.ACCMGR_OAUTH_PATH;
                IDENTITY_LOGIN_URL = ProductionEnv.IDENTITY_LOGIN_URL;
                NEW_FORGET_PASSWORD_BASE_URL = ProductionEnv.NEW_FORGET_PASSWORD_BASE_URL;
                NEW_FORGET_PASSWORD_BASE_URL_CA = ProductionEnv.NEW_FORGET_PASSWORD_BASE_URL_CA;
                OLD_FORGOT_PASSWORD_URL = ProductionEnv.OLD_FORGOT_PASSWORD_URL;
                IDENTITY_LOGIN_COOKIE_DOMAIN = ProductionEnv.IDENTITY_LOGIN_COOKIE_DOMAIN;
                FAN_WALLET_BASE_URL = ProductionEnv.FAN_WALLET_BASE_URL;
                MODERN_ACCOUNTS_LOGIN_DOMAIN = ProductionEnv.MODERN_ACCOUNTS_LOGIN_DOMAIN;
                MODERN_ACCOUNTS_REDIRECT_SCHEME = ProductionEnv.MODERN_ACCOUNTS_REDIRECT_SCHEME;
                LOCALIZATIONS_ENDPOINT = ProductionEnv.LOCALIZATIONS_ENDPOINT;
                break;
            // After this case, only TMX_BASE_URL and LOCALIZATIONS_ENDPOINT hold values different
            // from the Production case, because every other Staging value equals its Production
            // counterpart.
            case Staging:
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
                break;
            // Preprod moves the OAuth host and both OAuth paths together, so HOST_OAUTH_URL
            // becomes oauth-preprod.sdkvendor.example and OAUTH_PATH becomes acctmgr-oauth-preprod
            // in the same call.
            case Preprod:
                sSDKEnvironment = PresenceSDK.SDKEnvironment.Preprod;
                TMX_BASE_URL = PreprodEnv.TMX_BASE_URL;
                TMX_URL_CONFIG = PreprodEnv.TMX_URL_CONFIG;
                HOST_OAUTH_URL = PreprodEnv.HOST_OAUTH_URL;
                ARCHTICS_OAUTH_URL = PreprodEnv.ARCHTICS_OAUTH_URL;
                OAUTH_PATH = PreprodEnv.OAUTH_PATH;
                ACCMGR_OAUTH_PATH = PreprodEnv.ACCMGR_OAUTH_PATH;
                IDENTITY_LOGIN_URL = PreprodEnv.IDENTITY_LOGIN_URL;
                NEW_FORGET_PASSWORD_BASE_URL = PreprodEnv.NEW_FORGET_PASSWORD_BASE_URL;
                NEW_FORGET_PASSWORD_BASE_URL_CA = PreprodEnv.NEW_FORGET_PASSWORD_BASE_URL_CA;
                OLD_FORGOT_PASSWORD_URL = PreprodEnv.OLD_FORGOT_PASSWORD_URL;
                IDENTITY_LOGIN_COOKIE_DOMAIN = PreprodEnv.IDENTITY_LOGIN_COOKIE_DOMAIN;
                FAN_WALLET_BASE_URL = PreprodEnv.FAN_WALLET_BASE_URL;
                MODERN_ACCOUNTS_LOGIN_DOMAIN = PreprodEnv.MODERN_ACCOUNTS_LOGIN_DOMAIN;
                MODERN_ACCOUNTS_REDIRECT_SCHEME = PreprodEnv.MODERN_ACCOUNTS_REDIRECT_SCHEME;
                LOCALIZATIONS_ENDPOINT = PreprodEnv.LOCALIZATIONS_ENDPOINT;
                break;
            // QA changes nearly every field, including the cookie domain and the fan wallet base
            // URL, so no value from an earlier environment survives except the shared constants.
            case QA:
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
                break;
            case TEST:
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
                break;
        }
    }

    // Non-env specific constants
    public static final String GAMEDAY_URL = "https://mobileentry.sdkvendor.example/?client_id=";
    public final static String TMX_EVENTTICKET_URL_PATH = "/events/securetickets";
    public final static String TMX_EVENTLIST_URL_PATH = "/events.json";
    public final static String TMX_ALL_EVENTTICKET_URL_PATH = "/events/securetickets.json";
    public final static String TMX_GETPOSTINGS_URL_PATH = "/postings/postings";
    public final static String TMX_GETTRANSFERS_URL_PATH = "/transfers.json";
    public final static String TMX_GET_MFA_TRANSFERS_URL_PATH = "/mfa/transfers.json";
    public final static String TMX_RESALE_PAYMENT_PATH = "/member/wallet";
    public final static String HOST_MODERN_ACCOUNTS_LOGIN_PATH = "/as/authorization.oauth2";
    public final static String ARCHTICS_MODERN_ACCOUNTS_LOGIN_PATH =
            "/archtics/as/authorization.oauth2";
    public final static String LOCALIZATIONS = "/localisation.json";
    /**
     * Fixed scheme names, unlike MODERN_ACCOUNTS_REDIRECT_SCHEME, which changes with the
     * environment. These two stay the same whatever setEnvironment was given.
     */
    public final static String MODERN_ACCOUNTS_HOST_SCHEME = "login";
    public final static String MODERN_ACCOUNTS_ARCHTICS_SCHEME = "archticslogin";
    /**
     * One help link per region, US, AU and CA. None depends on the environment, so which link
     * applies has to be chosen from something other than setEnvironment.
     */
    public final static String RESALE_F2F_FIXED_PRICE_INFO_URL_US =
            "https://help.sdkvendor.example/s/article/Fan-to-Fan-Ticket-Exchange";
    public final static String RESALE_F2F_FIXED_PRICE_INFO_URL_AU =
            "https://help.partnerbrand.example/s/article/Fan-to-Fan-Ticket-Exchange";
    public final static String RESALE_F2F_FIXED_PRICE_INFO_URL_CA =
            "https://help.sdkvendor-ca.example/s/article/Fan-to-Fan-Ticket-Exchange";
}
