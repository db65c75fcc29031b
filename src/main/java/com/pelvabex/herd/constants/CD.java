/*
 * Deployment settings: the logging switch, the link and server endpoints, and the account and MIME
 * type names.
 */
package com.pelvabex.herd.constants;

public class CD {

    public static final boolean isLogEnabled = false;

    public static final String DYN_APP_LINK = "https://herd-links.example/invite";
    /**
     * The only mutable flag here, so its value can change at runtime.
     */
    public static boolean isRest = false;

    public static final String API_HOSTNAME = "herd-api.example";

    public static final String URL_POSTFIX = "herd/";

    /**
     * Each can be overridden by a JVM system property, read once when the class initializes;
     * otherwise the default is built from API_HOSTNAME.
     */
    public static final String GAESERVER = System.getProperty("herd.gaeserver", "https://herd-backend.example/_ah/api/");
    public static final String PUSHSERVER = System.getProperty("herd.pushserver", "https://" + API_HOSTNAME + "/");

    public static final String AB_MIMETYPE = "vnd.android.cursor.item/vnd.com.electric.flash.profile";
    public static final String AB_LOGIN = "flash.electric.com.login";
    public static final String AB_PACKAGE = "com.electric.flash";
}
