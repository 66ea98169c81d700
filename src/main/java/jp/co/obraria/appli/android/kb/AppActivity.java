/*
 * Runs as the engine's main activity and also sets up in-app billing, passing billing outcomes and
 * a video player's result to the game. Billing setup starts in onCreate, after this activity is
 * registered as a listener, and is released in onDestroy. onActivityResult gives PurchaseManager
 * the first look at every result and checks for the video request code only after that. Purchase
 * and recovery outcomes reach the WebViewController instance as numeric statuses and are dropped
 * when no instance exists.
 */
package jp.co.obraria.appli.android.kb;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import jp.co.obraria.iab.BillingListener;
import jp.co.obraria.iab.Purchase;
import jp.co.obraria.iab.PurchaseManager;

/**
 * The launcher: the engine's activity, which every Java part of the game is given. It joins
 * billing and answers the open page with the outcomes.
 */
public class AppActivity extends Cocos2dxActivity implements BillingListener {
    /**
     * Cleared by setVideoFinished; nothing in this class sets it to true.
     */
    public static boolean IS_PLAYING_VIDEO = false;
    public static VideoPlayerActivity videoPlayerActivity = null;

    /**
     * Identifies the video player's result in onActivityResult.
     */
    static final int VIDEO_REQUEST_CODE = 1;

    /**
     * Implemented in native engine code and called with the player's result string.
     */
    private static native void videoFinished(String result);

    /**
     * Called by VideoPlayerActivity (and with its result when it finishes early); the engine hears
     * the result.
     */
    public static void setVideoFinished(final String result) {
        // The flag is cleared before the engine is told, so it is already false when the native
        // callback runs.
        IS_PLAYING_VIDEO = false;
        videoFinished(result);
    }

    /**
     * Starts the opening movie on a video in the app's assets.
     */
    public static void playVideo(final String assetPath) {
        // getContext() returns the engine's current activity, and the cast fails if that activity
        // is not an AppActivity.
        final AppActivity activity = (AppActivity) getContext();
        final Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.KEY_VIDEO_FILEPATH, assetPath);
        // Started for a result, so onActivityResult receives the player's KEY_RESULT when it
        // finishes.
        activity.startActivityForResult(intent, VIDEO_REQUEST_CODE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is added before setup() is called, so any callback that setup raises
        // already reaches this activity.
        PurchaseManager.getInstance().addListener(this);
        PurchaseManager.getInstance().setup(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result that PurchaseManager handles returns here, without reaching the video check or
        // super.
        if (PurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Both data and its KEY_RESULT extra must be present. A player that finishes without a
        // result never calls setVideoFinished, so IS_PLAYING_VIDEO stays true.
        if (requestCode == VIDEO_REQUEST_CODE && data != null && data.hasExtra(VideoPlayerActivity.KEY_RESULT)) {
            setVideoFinished(data.getStringExtra(VideoPlayerActivity.KEY_RESULT));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebViewController.onPause();
    }

    @Override
    protected void onDestroy() {
        // Billing is released before the engine's own teardown runs.
        PurchaseManager.getInstance().dispose();
        super.onDestroy();
    }

    @Override
    public void OnPurchaseSucceed(final Purchase purchase, final String callback) {
        if (WebViewController.getInstance() != null) {
            // 1 tells the page the purchase succeeded, and OnPurchaseFailed sends 0.
            WebViewController.getInstance().showPurchaseResultWithStatus(1);
        }
    }

    @Override
    public void OnPurchaseFailed(final String sku) {
        if (WebViewController.getInstance() != null) {
            WebViewController.getInstance().showPurchaseResultWithStatus(0);
        }
    }

    /**
     * Consume outcomes are not forwarded to the page.
     */
    @Override
    public void OnConsumeSucceed(final Purchase purchase) {
    }

    @Override
    public void OnConsumeFailed(final Purchase purchase) {
    }

    @Override
    public void OnRecoverySucceedWithItems(final Purchase purchase, final String callback) {
        if (WebViewController.getInstance() != null) {
            // Recovery statuses are 1 when items were restored, 0 when there was nothing to
            // restore, and -1 on failure.
            WebViewController.getInstance().recoveryEndEvent(1);
        }
    }

    @Override
    public void OnRecoverySucceedWithNothing() {
        if (WebViewController.getInstance() != null) {
            WebViewController.getInstance().recoveryEndEvent(0);
        }
    }

    @Override
    public void OnRecoveryFailed() {
        if (WebViewController.getInstance() != null) {
            WebViewController.getInstance().recoveryEndEvent(-1);
        }
    }
}
