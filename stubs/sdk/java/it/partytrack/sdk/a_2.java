/*
 * Stand-in for the ad-tracking SDK class that PartytrackAndroid calls (it.partytrack.sdk.a_2),
 * which no registry serves. It sends nothing: it records the events by id and by name.
 */
package it.partytrack.sdk;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    public static final List<Integer> eventIds = new ArrayList<Integer>();
    public static final List<String> eventNames = new ArrayList<String>();

    public static void a(final int eventId) {
        eventIds.add(eventId);
    }

    public static void a(final String eventName) {
        eventNames.add(eventName);
    }
}
