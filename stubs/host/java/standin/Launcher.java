/*
 * Stand-in for the device that launches the app: it installs the store stand-in, starts the
 * launcher activity under Robolectric, opens the in-game page as the engine does, and prints
 * what started and what reached the engine. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.smrtbeat.SmartBeat;

import jp.co.obraria.appli.android.kb.AppActivity;
import jp.co.obraria.appli.android.kb.WebViewController;
import jp.co.obraria.iab.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Store.install(RuntimeEnvironment.getApplication());
        final ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", crash-report session " + (SmartBeat.session != null ? "started" : "not started"));
        System.out.println("launcher: " + app.get().getClass().getName() + ", billing set up: "
                + PurchaseManager.getInstance().isSetupDone());

        final String url = System.getProperty("kb.start.url", "http://127.0.0.1/");
        WebViewController.openWebview(url, 1080, 1700, 0, 100, 1080, 1920, false, true, app.get(), true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("in-game page opened: " + url);
        for (String call : Engine.calls()) {
            System.out.println("engine <- " + call);
        }
        app.pause().stop().destroy();
    }
}
