/*
 * Classifies an HTTP status code into its standard class using half-open ranges. Each check
 * includes its lower bound and excludes the next hundred, so 200 is a success, 299 is still a
 * success, and 300 is a redirect.
 */
package com.dranotix.presencesdk.network;

public class NetworkCodes {

    /**
     * Information responses (100 – 199),
     */
    public static boolean isInformation(int code) {
        return (code >= 100 && code < 200);
    }

    /**
     * Success responses (200 – 299),
     */
    public static boolean isSuccess(int code) {
        return (code >= 200 && code < 300);
    }

    /**
     * Redirects (300 – 399),
     */
    public static boolean isRedirect(int code) {
        return (code >= 300 && code < 400);
    }

    /**
     * Client errors (400 – 499)
     */
    public static boolean isClientError(int code) {
        return (code >= 400 && code < 500);
    }

    /**
     * Server errors
     * (500 – 599)
     */
    public static boolean isServerError(int code) {
        return (code >= 500 && code < 600);
    }
}
