/*
 * Static logging helpers under one tag, one per level; every shown body is empty, so calls discard
 * their messages.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

public class LsneVoicePlayerLog {
    private static final String TAG = "LsneVoicePlayer";

    public static void d(final String message) {
    }

    public static void e(final String message) {
    }

    public static void i(final String message) {
    }

    public static void w(final String message) {
    }

    public static void v(final String message) {
    }

}
