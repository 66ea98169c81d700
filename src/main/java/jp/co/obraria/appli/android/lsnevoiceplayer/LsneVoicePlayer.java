/*
 * Abstract base for a player of one voice clip, identified by a voice code and an optional direct
 * URL. Each instance starts in Preparing, owns a VoiceResource built from the context and URL
 * provider for cache lookups, and reports to an IVoicePlayerDelegate. Subclasses supply prepare,
 * play, stop and release. The static helpers act on the shared on-disk cache rather than on any
 * one instance.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LsneVoicePlayer {
    public enum VoicePlayerStatus {
        Preparing,
        Prepared,
        FailedPrepare,
        Playing,
        Played,
        Aborted
    }

    protected String _voiceUrl;
    protected String _voiceCode;
    public IVoicePlayerDelegate _observer;
    protected int _volume;
    public VoicePlayerStatus _status;
    protected VoiceResource _voiceResource;
    /**
     * Single worker thread shared by every player: bulk fetches queue up and run one after another
     * in submission order, off the caller's thread.
     */
    private static ExecutorService _downloader = Executors.newSingleThreadExecutor();
    protected IUrlProvider _urlProvider;

    public LsneVoicePlayer(Context context, String voiceCode, String voiceUrl, int volume, IUrlProvider urlProvider, IVoicePlayerDelegate observer) {
        _voiceCode = voiceCode;
        _voiceUrl = voiceUrl;
        _status = VoicePlayerStatus.Preparing;
        _voiceResource = new VoiceResource(context, urlProvider);
        _observer = observer;
        _volume = volume;
    }

    public static void clearCache(Context context) {
        VoiceResource.clearCache(context);
    }

    public static void fetchMultipleFiles(final Context context, final String[] voiceCodes, final IUrlProvider urlProvider, final IMultiVoiceDownloadDelegate delegate) {
        _downloader.submit(new Runnable() {
            @Override
            public void run() {
                boolean success = VoiceResource.fetchMultipleFiles(context, voiceCodes, urlProvider);
                // Runs on the worker thread, so a delegate that touches the UI has to hand that
                // work back to the main thread itself.
                delegate.onDownloadFinished(success);
            }
        });
    }

    public VoicePlayerStatus getStatus() {
        return _status;
    }

    public boolean hasCache() {
        return _voiceResource.hasCache(_voiceCode);
    }

    /**
     * ボイスのダウンロード開始
     */
    public abstract void prepare();

    /**
     * Observerで再生完了を受け取る
     */
    public abstract void play();

    /**
     * 再生を中断する
     */
    public abstract void stop();


    /**
     * LsneVoicePlayerのリソースを解放する
     */
    public abstract void release();

    /**
     * observerをnullにする
     */
    public void unsetDelegate(){
        LsneVoicePlayerLog.d("デリゲートを解除しました。");
        _observer = null;
    }
}
