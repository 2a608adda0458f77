package com.dranotix.presencesdk.util;

import com.dranotix.presencesdk.BuildConfig;

/**
 * Tells which build flavor the SDK was built as, from BuildConfig.FLAVOR. The mock flavor talks to
 * a mock server that identifies members by e-mail headers; QA and pre-prod use test account pages.
 */
public final class PsdkFlavorHelper {

    private static final String FLAVOR_MOCK = "mock";
    private static final String FLAVOR_QA = "qa";
    private static final String FLAVOR_PREPROD = "preprod";

    private PsdkFlavorHelper() {
    }

    public static boolean isMockFlavor() {
        return FLAVOR_MOCK.equalsIgnoreCase(BuildConfig.FLAVOR);
    }

    public static boolean isQaFlavor() {
        return FLAVOR_QA.equalsIgnoreCase(BuildConfig.FLAVOR);
    }

    public static boolean isPreProdFlavor() {
        return FLAVOR_PREPROD.equalsIgnoreCase(BuildConfig.FLAVOR);
    }
}
