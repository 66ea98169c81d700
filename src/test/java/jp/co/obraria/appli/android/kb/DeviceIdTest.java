/*
 * Checks how UuidManager keeps the device id in each StorageMode, and how UtilityAndroid builds
 * the app's id and reads URL parameters. UuidManager holds its mode in static fields and accepts
 * only the first setMode, so the tests reset those fields by reflection before and after use.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import jp.co.obraria.appli.android.kb.lib.StorageMode;
import jp.co.obraria.appli.android.kb.lib.UuidManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DeviceIdTest extends AppTestBase {
    /**
     * Clearing modeLocked first lets each test choose its own mode even when an earlier test
     * already set one.
     */
    private static void mode(final StorageMode mode) {
        ReflectionHelpers.setStaticField(UuidManager.class, "modeLocked", false);
        UuidManager.setMode(mode);
    }

    @After
    public void defaultMode() {
        ReflectionHelpers.setStaticField(UuidManager.class, "mode", StorageMode.SIMPLE);
        ReflectionHelpers.setStaticField(UuidManager.class, "modeLocked", false);
    }

    @Test
    public void simpleModeKeepsOnlyWhatIsSet() {
        mode(StorageMode.SIMPLE);
        final UuidManager manager = new UuidManager(activity);
        // In SIMPLE mode the id is empty until setUuid stores one; newUuid returns an id in
        // upper-case 8-4-4-4-12 hex form.
        assertEquals("", manager.getUuid());
        final String uuid = manager.newUuid();
        assertTrue(uuid, uuid.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
        manager.setUuid(uuid);
        assertEquals(uuid, new UuidManager(activity).getUuid());
    }

    @Test
    public void repairableModeCreatesAndKeepsOneId() {
        mode(StorageMode.REPAIRABLE);
        final String uuid = new UuidManager(activity).getUuid();
        // In REPAIRABLE mode, getUuid itself creates a 36-character id, and a second manager reads
        // back the same one.
        assertEquals(36, uuid.length());
        assertEquals(uuid, new UuidManager(activity).getUuid());
    }

    @Test
    public void onlyTheFirstModeTakesEffect() {
        mode(StorageMode.REPAIRABLE);
        // This call is ignored because the mode is already locked to REPAIRABLE; a SIMPLE manager
        // would have returned an empty id.
        UuidManager.setMode(StorageMode.SIMPLE);
        assertNotEquals("", new UuidManager(activity).getUuid());
    }

    @Test
    public void appDeviceIdIsStoredOnceAndKept() {
        final String uuid = UtilityAndroid.getUUID();
        assertEquals(36, uuid.length());
        // A second call returns the stored id instead of a new one, and UuidManager reads the same
        // value.
        assertEquals(uuid, UtilityAndroid.getUUID());
        assertEquals(uuid, new UuidManager(activity).getUuid());
    }

    @Test
    public void urlParametersAreDecodedAndMayHaveNoValue() {
        // The query is split on & and =; "show%20page" is decoded to "show page", and "flag",
        // which has no =, maps to an empty string.
        final Map<String, String> params = UtilityAndroid.getParams("application://scene?func=show%20page&id=12&flag");
        assertEquals(3, params.size());
        assertEquals("show page", params.get("func"));
        assertEquals("12", params.get("id"));
        assertEquals("", params.get("flag"));
        assertTrue(UtilityAndroid.getParams("application://scene").isEmpty());
    }
}
