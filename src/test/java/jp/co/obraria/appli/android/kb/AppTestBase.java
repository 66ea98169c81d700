package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ShadowWebViewController;
import standin.Store;

/**
 * Starts the app as the launcher does (store installed, AppActivity set up) before each test, and
 * ends it after, clearing what the app keeps in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Store store;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() {
        // This reset runs before the app is built, so state from the previous test cannot leak
        // into the new one.
        ShadowWebViewController.reset();
        store = Store.install(RuntimeEnvironment.getApplication());
        // setup() runs create, start and resume, so the activity is in the foreground as it would
        // be on a device.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Drains the work the activity posted to the main looper while it started.
        idle();
    }

    @After
    public void stopApp() {
        WebViewController.removeWebview();
        controller.pause().stop().destroy();
        // These static fields outlive the activity and the test, so they are reset by hand.
        AppActivity.IS_PLAYING_VIDEO = false;
        AudioFocusManager.activity = null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    protected static void waitFor(final BooleanSupplier condition) {
        // The wait is limited to ten seconds and polls every 10 ms. The last idle and assert turn
        // a timeout into a failure instead of a hang.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the in-game page as the engine does: 1080x1700 at 0,100 on a 1080x1920 screen. */
    protected WebViewController openPage(final String url, final boolean withCloseBar) {
        // This leaves 1920 - 100 - 1700 = 120 px of the screen below the page.
        WebViewController.openWebview(url, 1080, 1700, 0, 100, 1080, 1920, false, withCloseBar, activity, true);
        idle();
        return WebViewController.getInstance();
    }

    /** The URL that the page loaded last. */
    protected static String lastUrl(final WebViewController page) {
        return shadowOf(page.webView).getLastLoadedUrl();
    }
}
