/*
 * Callback told whether a queued multi-voice download run fully succeeded.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

public interface IMultiVoiceDownloadDelegate {
    public void onDownloadFinished(boolean success);
}
