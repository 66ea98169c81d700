/*
 * Drives the object the page sees as the JavaScript interface "android" and checks where each call
 * lands: files under the app's files folder, the clipboard, the page's fade view and cache, and
 * engine calls as listed by Engine.calls. The bridge is fetched from the WebView that openPage
 * creates.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.view.View;

import java.io.File;

import org.junit.Test;

import standin.Engine;
import standin.ShadowWebViewController;

public class BridgeTest extends AppTestBase {
    private WebViewController page;
    private KBWebView.JSBridge bridge;

    /**
     * The bridge can only be reached through the WebView, so every test calls this before it
     * touches bridge or page.
     */
    private void open() {
        page = openPage("http://127.0.0.1:8080/", true);
        bridge = (KBWebView.JSBridge) shadowOf(page.webView).getJavascriptInterface("android");
    }

    @Test
    public void nativeStorageRoundTripsThroughTheAppFiles() {
        open();
        // The non-ASCII value checks that text survives the round trip; reading the key through
        // the page gives the same value, and the data is kept as webcache/save.dat.
        bridge.setNativeStorage("save", "データ 1");
        assertEquals("データ 1", bridge.getNativeStorage("save"));
        assertEquals("データ 1", page.getNativeStorage("save"));
        assertTrue(new File(activity.getFilesDir(), "webcache/save.dat").isFile());
    }

    @Test
    public void pageCallsReachClipboardCacheAndFadeView() {
        open();
        bridge.copyClipboard("invite-123");
        // The fade view is shown first so that hideFadeView has something to hide; idle lets work
        // posted to the main looper run before the checks.
        page.showFadeView();
        bridge.hideFadeView();
        bridge.clearWebviewCache();
        idle();
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, page.fadeView.getVisibility());
        assertTrue(shadowOf(page.webView).wasClearCacheCalled());
    }

    @Test
    public void itemsFromNativeAnswerIvUuidAndPlatform() {
        open();
        final String iv = bridge.getItemFromNative("iv");
        assertTrue(iv, iv.matches("[A-Za-z0-9]{16}"));
        assertEquals(UtilityAndroid.getUUID(), bridge.getItemFromNative("uuid"));
        assertEquals("0", bridge.getItemFromNative("isUuidEncrypted"));
        assertEquals("gl", bridge.getItemFromNative("platform"));
        assertEquals("", bridge.getItemFromNative("other"));

        // From here on, the uuid answer is Base64 of the id followed by "__" and fourteen digits,
        // the shape that formatCyIdentify produces.
        ShadowWebViewController.setEncryptedUuid(true);
        assertEquals("1", bridge.getItemFromNative("isUuidEncrypted"));
        final String uuid = new String(Base64.decode(bridge.getItemFromNative("uuid"), Base64.DEFAULT));
        assertTrue(uuid, uuid.matches(UtilityAndroid.getUUID() + "__\\d{14}"));
        assertEquals(1, Engine.calls("encodeId").size());
        // The last argument to encodeId is the iv the page was given above, so the iv is kept
        // between queries.
        assertTrue(Engine.calls("encodeId").get(0).endsWith(", " + iv + ")"));
    }

    @Test
    public void recoveryIapAnswersThePageWhenNothingIsOwned() {
        open();
        bridge.recoveryIap();
        // The answer may come from another thread, so waitFor keeps running the main looper until
        // the javascript: URL appears.
        waitFor(() -> lastUrl(page).contains("recoveryEndEvent"));
        assertEquals("javascript:window.nativeToJsService.recoveryEndEvent(0);", lastUrl(page));
    }

    @Test
    public void engineCallsArriveWithTheirArguments() {
        open();
        // The third and fourth arguments reach the engine in swapped order: "3" and 7 arrive as
        // buyPointWithUrl(120, item.gem, 7, 3, pg=1).
        bridge.buyPoint("120", "item.gem", "3", 7, "pg=1");
        bridge.setBirthday("2000-01-02");
        // Percent-encoded text arrives decoded, so Hello%20there reaches the engine as "Hello
        // there".
        bridge.showSceneCardAnim("card9", "Hello%20there", "%E3%81%82");
        bridge.showTrainingMapPage();
        // The overload without an argument reaches the engine as showTrainingMapPage(0).
        bridge.showTrainingMapPage(2);
        bridge.setSoundSetting("on");
        bridge.setVoiceVolume(40);
        bridge.playSEById(5);
        bridge.playBGMById(6);
        // The id that prepareVoiceByVoiceCodeAndURL returns, 1 here, is the value that playVoice
        // forwards.
        bridge.playVoice(bridge.prepareVoiceByVoiceCodeAndURL("v001", "http://127.0.0.1/v001"));
        bridge.startLoadURL("application://top?func=menu");
        bridge.setActionLog("c", "a", "l", "v");
        bridge.growthpushSetTag("tag", "1");
        bridge.playOpeningMovie();
        bridge.clearVoiceCache();

        final String calls = String.join("\n", Engine.calls());
        for (String expected : new String[] {"buyPointWithUrl(120, item.gem, 7, 3, pg=1)", "saveBirthday(2000-01-02)",
                "showSceneCardAnim(card9, Hello there, \u3042)", "showTrainingMapPage(0)", "showTrainingMapPage(2)",
                "setSoundSetting(on)", "setVoiceVolume(40)", "playEffect(5)", "playBgm(6)", "playVoice(1)",
                "shouldStartLoadURL(application://top?func=menu)", "setActionLog(c, a, l, v)",
                "growthpushSetTag(tag, 1)", "playOpeningMovie()", "clearVoiceCache()"}) {
            assertTrue(expected + " in\n" + calls, calls.contains(expected));
        }
        // Values set through the bridge read back unchanged, and the app version matches the
        // version name "1.0".
        assertEquals("2000-01-02", bridge.getBirthday());
        assertEquals("on", bridge.getSoundSetting());
        assertEquals(40, bridge.getVoiceVolume());
        assertEquals("1.0", bridge.getAppVersion());
    }
}
