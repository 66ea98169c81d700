/*
 * Starts a SmartBeat session at application start-up, using the API key held in the
 * SMART_BEAT_APIKEY string resource.
 */
package jp.co.obraria.appli.android.kb;

import android.app.Application;

import com.bandainamcoent.kurokocross.R;
import com.smrtbeat.SmartBeat;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        /**
         * SmartBeatSDKのAPIを使用して、SmartBeatSDKを初期化、開始します。
         */
        SmartBeat.initAndStartSession(this, getString(R.string.SMART_BEAT_APIKEY));
    }
}
