package jp.co.obraria.appli.android.kb.lib.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardService {
    /**
     * Replaces the current primary clip with text as plain text labelled "Copied Text".
     */
    public static void copy(String text, Context context) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", text));
    }
}
