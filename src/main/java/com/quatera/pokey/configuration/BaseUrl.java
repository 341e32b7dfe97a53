package com.quatera.pokey.configuration;

import java.util.Locale;

/**
 * The addresses of the API server for the region that was set last.
 */
public class BaseUrl {

    /**
     * When this Java system property is set, its value replaces the region's address.
     */
    public static final String API_URL_PROPERTY = "pokey.api.url";

    private static Region region = Region.EU;

    public static void setRegion(Region newRegion) {
        region = newRegion;
    }

    /**
     * @return the API address, without a trailing slash
     */
    public static String getApiUrl() {
        // No real server address is known, so a region's default is a placeholder.
        String defaultUrl = "https://api-" + region.name().toLowerCase(Locale.ENGLISH) + ".invalid";
        return System.getProperty(API_URL_PROPERTY, defaultUrl);
    }

    public static String getUserAgreementUrl() {
        return getApiUrl() + "/user_agreement";
    }
}
