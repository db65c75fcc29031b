/*
 * Shared constants: bundle keys and intent action strings passed between components, event names,
 * integer event codes, database and storage path segments, the logging token and payload field
 * names. The helper slashed wraps a path segment in slashes.
 */
package com.pelvabex.herd.constants;

public class C {
    public static final String BUNDLE_USER = "USER";
    public static final String BUNDLE_IMAGE = "IMAGE_URI";
    public static final String BUNDLE_ACTION = "ACTION";
    /**
     * Intent action strings are fully qualified with the package prefix so they stay distinct from
     * other apps' actions.
     */
    public static final String ACTION_YES = "com.pelvabex.herd.ACTION_YES";
    public static final String ACTION_NO = "com.pelvabex.herd.ACTION_NO";
    public static final String ACTION_FLASHIN = "com.pelvabex.herd.ACTION_FLASHIN";
    public static final String ACTION_KILL = "com.pelvabex.herd.ACTION_KILL";
    public static final String BUNDLE_BUTTONS = "buttons";
    public static final String BUNDLE_UID = "uid";
    public static final String BUNDLE_FLASH = "flash";
    public static final String BUNDLE_POPUP = "popup";
    public static final String BUNDLE_TUTFLAG = "showTutorial";
    public static final String BUNDLE_DEMO = "demo";
    public static final String EVENT_PHOTO = "photo";
    public static final String EVENT_LOCATION = "location";
    public static final String EVENT_OPTIONS = "options";
    public static final String EVENT_INVITE = "invite";
    public static final String EVENT_PROFILE = "profile";
    /**
     * Integer event codes; E_NONE (0) means no event, and the rest match the EVENT_ strings above
     * by name.
     */
    public static final int E_NONE = 0;
    public static final int E_INVITE = 1;
    public static final int E_PROFILE = 2;
    public static final int E_OPTIONS = 3;
    public static final int E_LOCATION = 4;
    public static final int E_PHOTO = 5;
    /**
     * Special database path whose value is the estimated offset of the server clock from the
     * device clock, in milliseconds.
     */
    public static final String FB_SERVEROFFSET = ".info/serverTimeOffset";
    public static final String FB_USERS = "users";
    public static final String FB_USER = "user";
    public static final String FB_AUTHINDEX = "authIndex";
    public static final String FB_TELLINDEX = "tellIndex";
    public static final String FB_TELLS = "tells";
    public static final String FB_PREF = "preferences";
    public static final String FS_PROFILEPICTURES = "profilePictures";
    public static final String FB_MINVER = "minversion";
    public static final String FB_HISTORY = "pushHistory";
    public static final String FS_IMAGES = "images";
    public static final String FB_PENDING = "pending";
    public static final String FB_VERMSG = "versionMessage";
    public static final String FB_UNSEEN = "unseen";
    public static final String FB_ROSTER = "roster";
    public static final String LOGGLY_TOKEN = "YOUR_LOGGLY_TOKEN";
    public static final String STR_PAYLOAD = "payload";
    public static final String STR_SIGNATURE = "signature";
    /**
     * Declared as CharSequence rather than String, unlike the other names, so it suits methods
     * such as String.contains or replace that take that type.
     */
    public static final CharSequence STR_TOKEN = "token";

    /**
     * Plain concatenation: slashed("users") gives "/users/", and a null argument gives "/null/".
     */
    public static String slashed(String x) {
        return "/" + x + "/";
    }
}
