package com.dranotix.presencesdk;

import java.util.UUID;

/**
 * A class contain the Global Constants for used by all packages in tmx SDK.
 */
public final class TmxGlobalConstants {

  /**
   * There is no trailing slash, so appended paths must start with '/'. In TmxConstants, only
   * ALL_TICKETS_URL and VERIFICARION_CODE_URL build on it.
   */
  public static final String TMX_BASE_URL = "https://uapi.dranotix.com";
  /**
   * This is generated once per class load, so it holds one value per process and changes only
   * after the process restarts.
   */
  public static final String SESSION_ID_HOST_VALUE = UUID.randomUUID().toString();

  /**
   * These are host names only, with no scheme or path.
   */
  public final static String HOST_OAUTH_URL = "oauth.dranotix.com";
  public final static String ARCHTICS_OAUTH_URL = "authenticate.oss.dranotix.com";
  public final static String OAUTH_PATH = "oauth";
  public final static String ACCMGR_OAUTH_PATH = "oauth";
  public final static String GET_MEMBER_URL_PATH = "https://oss.dranotix.com/api/v1/member";
  public final static String IDENTITY_LOGIN_URL = "https://identity.dranotix.com/";
  public final static String GAMEDAY_URL = "https://mobileentry.dranotix.com/?client_id=";

  /**
   * %s is filled through String.format. A call without an argument throws
   * MissingFormatArgumentException.
   */
  public final static String NEW_FORGET_PASSWORD_BASE_URL = "https://am.dranotix.com/%s/interstitial-oauth-signup";
  public final static String OLD_FORGOT_PASSWORD_URL = "https://oss.dranotix.com/aps/m/%s/EN/apimobile/#/forgot-password";

  /**
   * Global variable that is used as a flag to emulate if the user has no network or not
   */
  public static boolean EMULATE_NO_NETWORK = false;

}
