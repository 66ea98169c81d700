/*
 * Hands id reads, writes and generation to a store that is chosen from a process-wide mode when
 * each manager is built. The mode defaults to SIMPLE and can be set only once, so setMode must run
 * before any manager is created.
 */
package jp.co.obraria.appli.android.kb.lib;

import android.content.Context;

public final class UuidManager {

    private static StorageMode mode = StorageMode.SIMPLE;
    private static boolean modeLocked = false;

    // Only the first call takes effect; later calls are ignored.
    public static synchronized void setMode(StorageMode newMode) {
        if (!modeLocked) {
            mode = newMode;
            modeLocked = true;
        }
    }

    private UuidStore store;

    public UuidManager(Context context) {
        // The mode is read only here, so a manager built before setMode keeps the plain store.
        switch (mode) {
        case SIMPLE:
            store = new PlainUuidStore(context);
            break;
        case REPAIRABLE:
            store = new RepairingUuidStore(context);
            break;
        default:
            break;
        }
    }

    public final String getUuid() {
        return store.getUuid();
    }

    public final void setUuid(String uuid) {
        store.setUuid(uuid);
    }

    public final String newUuid() {
        return store.newUuid();
    }
}
