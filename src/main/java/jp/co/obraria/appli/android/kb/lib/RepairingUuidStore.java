/*
 * Uses the same preference file and key as PlainUuidStore, but a read fills in a missing id. An
 * absent or empty value is replaced by a fresh uppercase random UUID, which is saved before it is
 * returned.
 */
package jp.co.obraria.appli.android.kb.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class RepairingUuidStore implements UuidStore {

    private Context context;

    public RepairingUuidStore(Context context) {
        this.context = context;
    }

    @Override
    public final String getUuid() {
        SharedPreferences sp = context.getSharedPreferences("jp_co_obraria_kb_shared_preferences", Context.MODE_PRIVATE);
        String uuid = sp.getString("jp_co_obraria_kb_uuid_key", "");

        // No stored id yet: generate one and persist it.
        if (uuid.equals("")) {
            uuid = newUuid();
            // Saving makes later reads return this same id. apply updates the in-memory
            // preferences at once, so an immediate second getUuid sees it.
            setUuid(uuid);
        }

        return uuid;
    }

    @Override
    public final void setUuid(String uuid) {
        SharedPreferences sp = context.getSharedPreferences("jp_co_obraria_kb_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("jp_co_obraria_kb_uuid_key", uuid);
        editor.apply();
    }

    @Override
    public final String newUuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }
}
