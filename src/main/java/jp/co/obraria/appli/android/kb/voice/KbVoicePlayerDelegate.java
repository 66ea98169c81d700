/*
 * Routes voice-player and multi-download callbacks to native functions. Two opaque long handles
 * are fixed at construction, and Java never reads them; it only passes them back.
 */
package jp.co.obraria.appli.android.kb.voice;

import jp.co.obraria.appli.android.lsnevoiceplayer.IMultiVoiceDownloadDelegate;
import jp.co.obraria.appli.android.lsnevoiceplayer.IVoicePlayerDelegate;

public class KbVoicePlayerDelegate implements IVoicePlayerDelegate, IMultiVoiceDownloadDelegate {
    private long playerHandle;
    private long callbackHandle;
        
    /**
     * Both handles are passed back unchanged on every callback. For a multi-file download the
     * wrapper passes 0 as playerHandle.
     */
    public KbVoicePlayerDelegate(long playerHandle, long callbackHandle) {
        this.playerHandle = playerHandle;
        this.callbackHandle = callbackHandle;
    }
        
    public void didFailToPrepare() {
        didFailToPrepareNative(playerHandle, callbackHandle);
    }

    public void onPlaybackFinished() {
        onPlaybackFinishedNative(playerHandle, callbackHandle);
    }

    public void willStartPlaying() {
        willStartPlayingNative(playerHandle, callbackHandle);
    }

    public void onReadyToPlay(boolean didDownload) {
        onReadyToPlayNative(playerHandle, callbackHandle, didDownload);
    }

    /**
     * Passes only callbackHandle, because this callback also serves multi-file downloads, where no
     * player exists.
     */
    public void onDownloadFinished(boolean success) {
        onDownloadFinishedNative(callbackHandle, success);
    }
    
    private native void didFailToPrepareNative(long playerHandle, long callbackHandle);
    private native void onPlaybackFinishedNative(long playerHandle, long callbackHandle);
    private native void willStartPlayingNative(long playerHandle, long callbackHandle);
    private native void onReadyToPlayNative(long playerHandle, long callbackHandle, boolean didDownload);
    private native void onDownloadFinishedNative(long callbackHandle, boolean success);
}
