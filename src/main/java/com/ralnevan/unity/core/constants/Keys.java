/*
 * String names shared by caller and command: two browser command names, and the status answer's
 * key.
 */
package com.ralnevan.unity.core.constants;

public final class Keys
{
    public static final String BROWSER_ACTION = "browserAction";
    public static final String BROWSER_STATUS_QUERY = "browserStatusQuery";
    public static final String BROWSER_STATUS_KEY = "browserStatus";

    private Keys()
    {
    }
}
