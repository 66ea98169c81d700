/*
 * Keeps one id string in the app's private shared preferences under a fixed key, reading and
 * writing it on each call with no caching; newUuid only makes a fresh uppercase random UUID and
 * stores nothing.
 */
package jp.co.obraria.appli.android.kb.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PlainUuidStore implements UuidStore {

    private Context context;

    public PlainUuidStore(Context context) {
        this.context = context;
    }

    @Override
    public final String getUuid() {
        SharedPreferences sp = context.getSharedPreferences("jp_co_obraria_kb_shared_preferences", Context.MODE_PRIVATE);
        // Returns the empty string when no id has been stored; nothing is generated here.
        String uuid = sp.getString("jp_co_obraria_kb_uuid_key", "");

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
