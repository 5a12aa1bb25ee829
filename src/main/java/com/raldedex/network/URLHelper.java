/*
 * Holds the backend base addresses as static strings and chooses the one used at runtime, which is
 * production unless a system property gives another.
 */
package com.raldedex.network;

public final class URLHelper {

    static String URL_PRODUCTION = "http://203.0.113.1/lock_screen/lock_screen/services/";

    static String URL_TESTING = "http://203.0.113.2/test_notification/lock_screen/services/";
    static String URL_DEVELOPMENT = "http://203.0.113.3/lock_screen/lock_screen/services/";

    /** The system property "adora.baseurl" points the app at another backend. */
    public static String baseurl = System.getProperty("adora.baseurl", URL_PRODUCTION);

}
