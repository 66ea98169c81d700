/*
 * Builds an LsneMp3VoicePlayer from the activity context, plus a native URL provider, a native
 * decryptor and a delegate that carries the native handles. The instance methods forward to that
 * player. The static methods reach the shared voice cache directly, without a player.
 */
package jp.co.obraria.appli.android.kb.voice;

import android.content.Context;

import jp.co.obraria.appli.android.kb.AppActivity;
import jp.co.obraria.appli.android.lsnemp3voiceplayer.LsneMp3VoicePlayer;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayer;

/**
 * {@link LsneVoicePlayer} のラッパークラス。
 */
public class LsneMp3VoiceWrapper {
    private LsneVoicePlayer player;
    
    public LsneMp3VoiceWrapper(String voiceCode, String voiceUrl, int volume, long playerHandle, long callbackHandle) {
        // TODO: context はどこかで保持しておくのがいいのでは
        Context context = AppActivity.getContext();
        KbUrlProvider urlProvider = new KbUrlProvider();
        KbVoiceDecryptor decryptor = new KbVoiceDecryptor();
        KbVoicePlayerDelegate delegate = new KbVoicePlayerDelegate(playerHandle, callbackHandle);
        // The wrapper owns this player. Calls to prepare, play, stop and release pass straight
        // through, so the player's own ordering rules apply.
        player = new LsneMp3VoicePlayer(context, voiceCode, voiceUrl, volume, urlProvider, decryptor, delegate);
    }
    
    public void prepare() {
        player.prepare();
    }
    
    public void play() {
        player.play();
    }
    
    public void stop() {
        player.stop();
    }
    
    public void release() {
        player.release();
    }
    
    /**
     * Returns the enum ordinal so native code receives a plain int. The numbers follow the
     * declaration order of VoicePlayerStatus, so reordering that enum changes what native code
     * sees.
     */
    public int getStatusInt() {
        return player.getStatus().ordinal();
    }
    
    public void unsetDelegate() {
        player.unsetDelegate();
    }
    
    public static void fetchMultipleFiles(String[] voiceCodes, long callbackHandle) {
        Context context = AppActivity.getContext();
        KbUrlProvider urlProvider = new KbUrlProvider();
        // A player handle of 0 is used because no player exists for a batch download; only
        // callbackHandle matters here.
        KbVoicePlayerDelegate delegate = new KbVoicePlayerDelegate(0, callbackHandle);
        LsneVoicePlayer.fetchMultipleFiles(context, voiceCodes, urlProvider, delegate);
    }
    
    public static void clearCache() {
        Context context = AppActivity.getContext();
        LsneVoicePlayer.clearCache(context);
    }
}
