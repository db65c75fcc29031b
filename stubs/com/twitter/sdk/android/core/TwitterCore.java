// Stand-in for Twitter core's TwitterCore (com.twitter.sdk.android.core, not served): the Fabric kit
// that holds the app's TwitterAuthConfig. getInstance() is the one given to Fabric.with.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    private static volatile TwitterCore lastCreated;

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
        lastCreated = this;
    }

    /**
     * The TwitterCore kit of the last Fabric.with call; without one, the last one created.
     *
     * @throws IllegalStateException when no TwitterCore exists at all
     */
    public static TwitterCore getInstance() {
        TwitterCore core = Fabric.getKit(TwitterCore.class);
        if (core == null) {
            core = lastCreated;
        }
        if (core == null) {
            throw new IllegalStateException("Must start Fabric with a TwitterCore kit first");
        }
        return core;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }
}
