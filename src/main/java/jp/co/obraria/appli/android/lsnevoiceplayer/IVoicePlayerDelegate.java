/*
 * Observer for a voice player's lifecycle events: preparation done or failed, playback about to
 * start, and playback ended or stopped; LsneVoicePlayer keeps one in _observer.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

public interface IVoicePlayerDelegate {
    /**
     * 再生準備が完了したイベント
     *
     * @param shouldAutomaticallyStartPlayback 自動的に再生開始するかどうか
     */
    public void onReadyToPlay(boolean shouldAutomaticallyStartPlayback);


    /**
     * 再生準備に失敗したイベント
     */
    public void didFailToPrepare();


    /**
     * 再生開始直前に呼び出される
     */
    public void willStartPlaying();

    /**
     * 再生が完了&利用者が中断を要求したイベント
     */
    public void onPlaybackFinished();
}
