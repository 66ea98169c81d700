/*
 * Stand-in for the crash-report SDK (com.smrtbeat.SmartBeat), which no registry serves. It sends
 * nothing: it keeps the session that initAndStartSession starts and the key it was given.
 */
package com.smrtbeat;

import android.app.Application;

public final class SmartBeat {
    public static Application session = null;
    public static String apiKey = null;

    public static void initAndStartSession(final Application application, final String key) {
        session = application;
        apiKey = key;
    }
}
