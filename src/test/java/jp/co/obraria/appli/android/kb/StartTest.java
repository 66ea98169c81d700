/*
 * Checks that starting AppActivity the way AppTestBase does also starts SmartBeat on the
 * application with the key from the string resources, registers the activity with the Cocos2dx
 * classes, and completes the PurchaseManager setup.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bandainamcoent.kurokocross.R;
import com.smrtbeat.SmartBeat;

import jp.co.obraria.iab.PurchaseManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void appStartsCrashReportAndLauncherJoinsEngineAndBilling() {
        assertSame(RuntimeEnvironment.getApplication(), SmartBeat.session);
        assertEquals(activity.getString(R.string.SMART_BEAT_APIKEY), SmartBeat.apiKey);
        assertSame(activity, Cocos2dxActivity.getContext());
        assertSame(activity, Cocos2dxHelper.getActivity());
        assertTrue(PurchaseManager.getInstance().isSetupDone());
    }
}
