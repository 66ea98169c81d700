/*
 * Tests the in-game web page controller under Robolectric. Opening the page puts layered views
 * under the activity's content view and loads the URL with a device-id header, and later opens
 * reuse the same single page. Each native-to-page call is checked by the javascript: URL it loaded
 * last into the web view. Calls that reach the engine are checked by the names the Engine recorder
 * keeps. Each test opens the page with the base class helper and idles the main looper before it
 * asserts, so work posted to that looper has run.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import standin.Engine;

public class WebViewControllerTest extends AppTestBase {
    private static final String URL = "http://127.0.0.1:8080/mypage";

    @Test
    public void firstOpenBuildsLayersAndLoadsWithDeviceId() {
        final WebViewController page = openPage(URL, true);

        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.rootLayer.getLayoutParams();
        // By the same rule as the move in the next test, these margins fit a 1080x1700 page placed
        // 100 up from the bottom of a 1920-high screen: top is 1920 - 100 - 1700 = 120.
        assertEquals("0 120 0 100", lp.leftMargin + " " + lp.topMargin + " " + lp.rightMargin + " " + lp.bottomMargin);
        assertSame(activity.findViewById(android.R.id.content), page.rootLayer.getParent());
        assertEquals(URL, lastUrl(page));
        // The device id from UtilityAndroid is sent as a request header on the load, not in the
        // URL.
        assertEquals(UtilityAndroid.getUUID(), shadowOf(page.webView).getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));
        assertEquals(View.VISIBLE, page.contentLayout.getVisibility());
        // On the first open the close button sits inside the content row beside the web view.
        assertSame(page.contentLayout, page.closeButton.getParent());
        assertEquals(9f, ((LinearLayout.LayoutParams) page.webView.getLayoutParams()).weight, 0f);
        // The voice delegate is set up when the page is first built.
        assertEquals("initVoiceDelegate()", Engine.calls("initVoiceDelegate").get(0));
    }

    @Test
    public void laterOpenKeepsPageMovesItAndLoadsWithDeviceId() {
        final WebViewController page = openPage(URL, true);
        // The second open reuses the existing page, so it moves and reloads that page and does not
        // create a new one.
        WebViewController.openWebview(URL + "2", 540, 960, 10, 20, 1080, 1920, false, false, activity, true);
        idle();

        assertSame(page, WebViewController.getInstance());
        assertEquals(URL + "2", lastUrl(page));
        assertEquals(UtilityAndroid.getUUID(), shadowOf(page.webView).getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.rootLayer.getLayoutParams();
        // The page is 540x960 at x 10, y 20 on a 1080x1920 screen, and y is counted up from the
        // bottom. So left is 10, right is 1080 - 10 - 540 = 530, bottom is 20 and top is 1920 - 20
        // - 960 = 940.
        assertEquals("10 940 530 20", lp.leftMargin + " " + lp.topMargin + " " + lp.rightMargin + " " + lp.bottomMargin);
        // With both flags false on this open, the close button is taken out of the row and the web
        // view's weight goes from 9 to 10.
        assertNull(page.closeButton.getParent());
        assertEquals(10f, ((LinearLayout.LayoutParams) page.webView.getLayoutParams()).weight, 0f);
        // Still one call after two opens, so reusing the page does not set up the voice delegate
        // again.
        assertEquals(1, Engine.calls("initVoiceDelegate").size());
    }

    @Test
    public void fadesShowAndHideTheContentWhenTheyEnd() {
        // Opens with both flags true, which starts a fade-in animation on the root layer.
        WebViewController.openWebview(URL, 1080, 1700, 0, 100, 1080, 1920, true, true, activity, true);
        final WebViewController page = WebViewController.getInstance();
        // The content stays hidden until the fade-in ends.
        assertEquals(View.GONE, page.contentLayout.getVisibility());
        assertNotNull(page.rootLayer.getAnimation());
        // Two seconds of looper time lets the fade animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, page.contentLayout.getVisibility());

        page.close(true);
        // A fading close leaves the content visible until its animation ends.
        assertEquals(View.VISIBLE, page.contentLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, page.contentLayout.getVisibility());
    }

    @Test
    public void closeHidesAtOnceAndRemoveDestroysThePage() throws InterruptedException {
        final WebViewController page = openPage(URL, true);
        // Without a fade the content and the dim view are both hidden as soon as the posted work
        // runs.
        page.close(false);
        idle();
        assertEquals(View.GONE, page.contentLayout.getVisibility());
        assertEquals(View.GONE, page.fadeView.getVisibility());

        // Pausing and resuming the activity must leave the closed page in place for the later
        // removal.
        controller.pause().resume();
        // The view is kept in a local so its destroy can still be checked after the page instance
        // is cleared.
        final KBWebView webView = page.webView;
        // These calls come from a worker thread, as engine callbacks can. The thread is joined
        // before removal, so they land before the page goes away.
        final Thread engine = new Thread(() -> {
            WebViewController.voicePlayerDidFinishPlaying(3);
            page.recoveryEndEvent(1);
        });
        engine.start();
        engine.join();
        WebViewController.removeWebview();
        idle();
        assertNull(WebViewController.getInstance());
        // Removing the page both clears the singleton and destroys its web view.
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void fadeViewShowsAtThreeQuartersAndHides() {
        final WebViewController page = openPage(URL, true);
        page.showFadeView();
        idle();
        assertEquals(View.VISIBLE, page.fadeView.getVisibility());
        // The dim view shows at 75% opacity.
        assertEquals(0.75f, page.fadeView.getAlpha(), 0f);
        page.hideFadeView();
        idle();
        assertEquals(View.GONE, page.fadeView.getVisibility());
        // Hiding the dim view puts its alpha back to 1 as well as hiding it.
        assertEquals(1f, page.fadeView.getAlpha(), 0f);
    }

    @Test
    public void backKeyGoesToThePageScript() {
        final WebViewController page = openPage(URL, true);
        // The key is consumed (onKeyUp returns true) and handed to the page script, not to the
        // activity.
        assertTrue(page.webView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals("javascript:window.nativeToJsService.onTouchEndAndroidBackBtn();", lastUrl(page));
    }

    @Test
    public void nativeCallsLoadTheirScriptsInThePage() {
        final WebViewController page = openPage(URL, true);
        // A LinkedHashMap keeps the insertion order, so each call runs in turn and is checked
        // against the URL it just loaded. Each lambda is its own key, so none replaces another.
        final Map<Runnable, String> calls = new LinkedHashMap<Runnable, String>();
        // Keys written to local storage get a "kb." prefix.
        calls.put(() -> page.setLocalStorageItem("a", "b"), "javascript:window.localStorage.setItem(\"kb.a\", \"b\");");
        calls.put(() -> page.clearWebStorageData(), "javascript:window.nativeToJsService.clearWebStorageData();");
        calls.put(() -> page.recoveryEndEvent(-1), "javascript:window.nativeToJsService.recoveryEndEvent(-1);");
        calls.put(() -> page.showPurchaseResultWithStatus(1), "javascript:window.nativeToJsService.buyEndEvent(1);");
        calls.put(() -> WebViewController.voicePlayerGetReadyToPlay(3), "javascript:window.voiceManager.onVoicePrepared(3);");
        calls.put(() -> WebViewController.voicePlayerWillStartPlaying(3), "javascript:window.voiceManager.willStartPlaying(3);");
        calls.put(() -> WebViewController.voicePlayerDidFinishPlaying(3), "javascript:window.voiceManager.didFinishPlaying(3);");
        calls.put(() -> WebViewController.voicePlayerDidFailToPrepare(3), "javascript:window.voiceManager.didFailToPrepare(3);");
        calls.put(() -> WebViewController.onAllVoicesDiscarded(), "javascript:window.voiceManager.onAllVoicesDiscarded();");
        for (Map.Entry<Runnable, String> call : calls.entrySet()) {
            call.getKey().run();
            idle();
            assertEquals(call.getValue(), lastUrl(page));
        }

        // Native storage lives on the web view and is read back through the controller.
        page.webView.saveDataString("key", "value");
        assertEquals("value", page.getNativeStorage("key"));
        page.clearWebviewCache();
        idle();
        // Clearing the cache includes disk files and also empties the native storage written
        // above.
        assertTrue(shadowOf(page.webView).didClearCacheIncludeDiskFiles());
        assertNull(page.getNativeStorage("key"));
    }

    @Test
    public void debuggableAppAddsUpdateAndCloseLayers() {
        // Sets the debuggable flag on the activity's application info before the page opens, so
        // the debug layers are built.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(UtilityAndroid.isDebug());
        final WebViewController page = openPage(URL, true);
        assertSame(activity.findViewById(android.R.id.content), page.updateButtonLayer.getParent());
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.closeButtonLayer.getLayoutParams();
        // The close layer is a 64x64 square, and its top margin of 120 matches the page's top
        // margin in the first test.
        assertEquals("64 64 952 120 0 152", lp.width + " " + lp.height + " " + lp.leftMargin + " " + lp.topMargin
                + " " + lp.rightMargin + " " + lp.bottomMargin);
        // Clicking the layer's first child hides the whole layer.
        page.closeButtonLayer.getChildAt(0).performClick();
        idle();
        assertEquals(View.GONE, page.closeButtonLayer.getVisibility());
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }
}
