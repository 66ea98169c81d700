/*
 * Static helpers for engine code: parsing a URL's query string, checking whether the app is
 * debuggable, and returning a device id that UuidManager creates once and keeps.
 */
package jp.co.obraria.appli.android.kb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

import jp.co.obraria.appli.android.kb.lib.UuidManager;

public class UtilityAndroid {

    /**
     * The query parameters of url, decoded; a parameter with no "=" maps to "".
     */
    public static Map<String, String> getParams(final String url) {
        final Map<String, String> params = new HashMap<String, String>();
        // Only the first '?' splits off the query, and a '#' fragment is not stripped, so
        // "a?x=1#top" gives x -> "1#top".
        final int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        // A repeated key keeps its last value, so "a=1&a=2" gives a -> "2". Empty pairs, such as
        // those from "&&", are skipped.
        for (String pair : url.substring(start + 1).split("&")) {
            final int eq = pair.indexOf('=');
            if (pair.length() == 0) {
                continue;
            } else if (eq < 0) {
                params.put(Uri.decode(pair), "");
            } else {
                // The pair splits at the first '=' only, so "b=x=y" gives b -> "x=y".
                params.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    public static boolean isDebug() {
        final Context context = Cocos2dxActivity.getContext();
        // FLAG_DEBUGGABLE is set when the installed app was built as debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The device id; a new one is stored the first time.
     */
    public static String getUUID() {
        final UuidManager manager = new UuidManager(Cocos2dxActivity.getContext());
        String uuid = manager.getUuid();
        // A stored id that is empty counts as missing and is replaced.
        if (uuid == null || uuid.length() == 0) {
            uuid = manager.newUuid();
            manager.setUuid(uuid);
        }
        return uuid;
    }
}
