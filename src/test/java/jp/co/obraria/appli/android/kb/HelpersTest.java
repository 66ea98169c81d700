/*
 * Checks small helpers on their own: the time-stamped id format, the version name, the mapping of
 * purchase state codes, and how ResizeTextView shrinks text to fit its box.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.util.TypedValue;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.obraria.app.android.lib.iab.v3.util.PurchaseState;
import jp.co.obraria.app.android.lib.iab.v3.util.Utils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class HelpersTest extends AppTestBase {
    @Test
    public void cyIdentifyAppendsFourteenDigitsOfLocalTime() {
        // Only the first ten characters, year through hour, are compared with the stamp, so a
        // change of minute between here and the call does not fail the test.
        final String minute = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        for (String identify : new String[] {Utils.formatCyIdentify("secret"), WebViewController.formatCyIdentify("secret")}) {
            assertTrue(identify, identify.matches("secret__\\d{14}"));
            assertTrue(identify, identify.startsWith("secret__" + minute.substring(0, 10)));
        }
    }

    @Test
    public void versionNameAndPurchaseStates() {
        assertEquals("1.0", Utils.getVersionName(activity));
        assertEquals(PurchaseState.REFUNDED, PurchaseState.valueOf(2));
        assertEquals(PurchaseState.CANCELLED, PurchaseState.valueOf(4));
        // A code with no matching state, such as -1, also maps to CANCELLED.
        assertEquals(PurchaseState.CANCELLED, PurchaseState.valueOf(-1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resizeTextViewShrinksTextUntilItFitsAndStopsAtTenPixels() {
        // The NATIVE graphics mode on this test gives real text measurement, which the width check
        // against 200 pixels relies on.
        final VideoPlayerActivity.ResizeTextView text = new VideoPlayerActivity.ResizeTextView(null, activity);
        text.setText("Downloading the opening movie");
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80);
        text.layout(0, 0, 200, 60);
        final Paint paint = new Paint();
        paint.setTextSize(text.getTextSize());
        assertTrue(text.getTextSize() < 80);
        assertTrue(paint.measureText(text.getText().toString()) <= 200);

        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80);
        // A 4x4 box can never fit the text, so the size stops at the 10-pixel floor instead of
        // shrinking further.
        text.layout(0, 0, 4, 4);
        assertEquals(10f, text.getTextSize(), 0f);
    }
}
