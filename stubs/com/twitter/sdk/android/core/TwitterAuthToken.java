// Stand-in for Twitter core's TwitterAuthToken (com.twitter.sdk.android.core, not served): an OAuth
// 1.0a user token and its secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;
    public final long createdAt;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
        this.createdAt = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "token=" + token;
    }
}
