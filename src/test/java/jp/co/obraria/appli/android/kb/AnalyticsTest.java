/*
 * Checks that CYFlurry and PartytrackAndroid pass their calls on, by reading the static fields of
 * a and a_2 after each call. Those fields outlive a single test, so clearRecords empties them
 * first and every test starts with no session and no recorded events.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.b.a.a;

import it.partytrack.sdk.a_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AnalyticsTest extends AppTestBase {
    /**
     * Runs before each test; without it, events from an earlier test would still sit in the lists
     * compared below.
     */
    @Before
    public void clearRecords() {
        a.session = null;
        a.eventIds.clear();
        a.eventParams.clear();
        a.timedEvents.clear();
        a_2.eventIds.clear();
        a_2.eventNames.clear();
    }

    @Test
    public void sessionEventsAndTimedEventsReachTheAnalyticsSdk() {
        CYFlurry.onStart(activity, "FLURRY_KEY");
        assertSame(activity, a.session);
        assertEquals("FLURRY_KEY", a.apiKey);

        // The flat array alternates keys and values, so it becomes the map kind=premium, count=10
        // that is compared below.
        CYFlurry.sendEvent("gacha", new String[] {"kind", "premium", "count", "10"});
        final Map<String, String> expected = new HashMap<String, String>();
        expected.put("kind", "premium");
        expected.put("count", "10");
        assertEquals(Arrays.asList("gacha"), a.eventIds);
        assertEquals(expected, a.eventParams.get(0));

        // A timed event stays recorded from its start until sendEventEnd with the same name
        // removes it.
        CYFlurry.sendEventWithDuration("story");
        assertTrue(a.timedEvents.contains("story"));
        CYFlurry.sendEventEnd("story");
        assertTrue(a.timedEvents.isEmpty());

        CYFlurry.onStop(activity);
        assertNull(a.session);
    }

    @Test
    public void startWithoutContextStartsNoSession() {
        CYFlurry.onStart(null, "FLURRY_KEY");
        assertNull(a.session);
    }

    @Test
    public void partytrackEventsGoByIdAndName() {
        PartytrackAndroid.sendEventWithIDPartytrack(42);
        PartytrackAndroid.sendEventWithNamePartytrack("tutorial_end");
        assertEquals(Arrays.asList(42), a_2.eventIds);
        assertEquals(Arrays.asList("tutorial_end"), a_2.eventNames);
    }
}
