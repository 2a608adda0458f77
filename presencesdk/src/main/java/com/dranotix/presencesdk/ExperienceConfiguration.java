package com.dranotix.presencesdk;

import android.text.TextUtils;

/**
 * Describes the configuration for the user to login into an experience
 */
@Deprecated
public class ExperienceConfiguration {
    private static final String TAG = ExperienceConfiguration.class.getName();
    private String ssoSigningKey;

    /**
     * Class instantiates an object of ExperienceConfiguration with provided information
     */
    @Deprecated
    public static class Builder {
        private String apiKey;
        private String apiSubdomain;
        private String apiVersion;
        private String ssoSigningKey;

        /**
         * All four constructor arguments are ignored; the builder is filled only through its
         * setters.
         */
        @Deprecated
        public Builder(String subdomain, String appId, String appName, String appSource) {
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Never fails: null or empty values are accepted, and only the signing key ends up in the
         * built object.
         */
        public ExperienceConfiguration build() {
            return new ExperienceConfiguration(this);
        }

        public Builder setApiVersion(String apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        public Builder setSsoSigningKey(String ssoSigningKey) {
            this.ssoSigningKey = ssoSigningKey;
            return this;
        }

        public Builder setApiSubdomain(String apiSubdomain) {
            this.apiSubdomain = apiSubdomain;
            return this;
        }
    }

    @Deprecated
    private ExperienceConfiguration(Builder builder) {
        // The API settings are checked but have no effect; only the signing key is kept.
        if (!(!TextUtils.isEmpty(builder.apiKey) && !TextUtils.isEmpty(builder.apiSubdomain) && !TextUtils.isEmpty(builder.apiVersion)) &&
                !(!TextUtils.isEmpty(builder.apiKey) && !TextUtils.isEmpty(builder.apiSubdomain)) &&
                !TextUtils.isEmpty(builder.apiKey)) {
        }
        // The API key, subdomain and version are dropped here, so setting them changes nothing in
        // the result.
        ssoSigningKey = builder.ssoSigningKey;
    }
}
