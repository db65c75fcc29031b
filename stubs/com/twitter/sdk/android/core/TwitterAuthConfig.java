// Stand-in for Twitter core's TwitterAuthConfig (com.twitter.sdk.android.core, not served): the
// app's consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    /** Either part may be null (a key missing from app.properties); it then counts as empty. */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey == null ? "" : consumerKey.trim();
        this.consumerSecret = consumerSecret == null ? "" : consumerSecret.trim();
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }
}
