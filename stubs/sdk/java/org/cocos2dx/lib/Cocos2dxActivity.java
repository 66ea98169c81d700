/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity). The engine is
 * not part of this repository: this keeps only what the game's Java side calls. There is no GL
 * thread here, so runOnGLThread runs the task at once on the caller's thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        // Unlike Cocos2d-x, no native library or GL view is set up.
        Cocos2dxHelper.init(this);
    }

    public void runOnGLThread(final Runnable task) {
        task.run();
    }
}
