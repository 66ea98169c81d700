/*
 * Stand-in for the analytics SDK class that CYFlurry calls (com.b.a.a), which no registry serves.
 * It sends nothing: it keeps the key, the running session, the recorded events with their
 * parameters and the timed events that are open, so that they can be read back.
 */
package com.b.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class a {
    public static final String RECORDED = "kEventRecorded";
    public static final String NO_SESSION = "kEventFailedNoSession";

    public static int initCount = 0;
    public static String apiKey = null;
    public static Context session = null;
    public static final List<String> eventIds = new ArrayList<String>();
    public static final List<Map<String, String>> eventParams = new ArrayList<Map<String, String>>();
    public static final Set<String> timedEvents = new LinkedHashSet<String>();

    /** Prepares the SDK; called before the key is given. */
    public static void a() {
        initCount++;
    }

    /** Gives the SDK its key. */
    public static void a(final Context context, final String key) {
        apiKey = key;
    }

    /** Starts a session for the context. */
    public static void a(final Context context) {
        session = context;
    }

    /** Ends the session of the context. */
    public static void b(final Context context) {
        if (session == context) {
            session = null;
        }
    }

    /** Records an event with its parameters and answers whether it was recorded. */
    public static Object a(final String eventId, final Map<String, String> parameters) {
        if (session == null) {
            return NO_SESSION;
        }
        eventIds.add(eventId);
        eventParams.add(new HashMap<String, String>(parameters));
        return RECORDED;
    }

    /** Opens a timed event. */
    public static void a(final String eventId) {
        timedEvents.add(eventId);
    }

    /** Closes a timed event. */
    public static void b(final String eventId) {
        timedEvents.remove(eventId);
    }
}
