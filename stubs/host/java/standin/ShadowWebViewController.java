/*
 * Stand-in for the game engine's side of WebViewController's native methods (see Engine). Each
 * setter keeps its value for the matching getter; the rest are recorded only.
 */
package standin;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

import jp.co.obraria.appli.android.kb.UtilityAndroid;
import jp.co.obraria.appli.android.kb.WebViewController;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow standing in for WebViewController's native methods: every call is logged
 * through Engine.record; each setter stores its value in a static field that the matching getter
 * returns; the other methods return a fixed or computed value. The fields are static, so their
 * values carry over from one test to the next until reset clears them.
 */
@Implements(value = WebViewController.class, isInAndroidSdk = false)
public class ShadowWebViewController {
    private static final String KEY_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private static String soundSetting = null;
    private static String voiceSetting = null;
    private static String vibrationSetting = null;
    private static String animationSetting = null;
    private static String birthday = null;
    private static int voiceVolume = 0;
    private static boolean encryptedUuid = false;
    private static long lastVoiceId = 0;

    /** The engine's setting behind isEncryptedUuid; false unless a test sets it. */
    public static void setEncryptedUuid(final boolean encrypted) {
        encryptedUuid = encrypted;
    }

    /** Forgets the settings and the recorded calls. */
    public static void reset() {
        soundSetting = voiceSetting = vibrationSetting = animationSetting = birthday = null;
        voiceVolume = 0;
        encryptedUuid = false;
        Engine.reset();
    }

    @Implementation
    protected static void growthpushSetTag(String key, String value) {
        Engine.record("growthpushSetTag", key, value);
    }

    @Implementation
    protected static void growthpushTrackEvent(String key, String value) {
        Engine.record("growthpushTrackEvent", key, value);
    }

    @Implementation
    protected static void openInBrowser(String url) {
        Engine.record("openInBrowser", url);
    }

    @Implementation
    protected static void shouldStartLoadURL(String url) {
        Engine.record("shouldStartLoadURL", url);
    }

    @Implementation
    protected static void didFinishLoad() {
        Engine.record("didFinishLoad");
    }

    @Implementation
    protected static void didFailLoadWithError(long code, String error, String failingUrl) {
        Engine.record("didFailLoadWithError", code, error, failingUrl);
    }

    @Implementation
    protected static String getUuidToWeb() {
        Engine.record("getUuidToWeb");
        return UtilityAndroid.getUUID();
    }

    @Implementation
    protected static void saveBirthday(String value) {
        Engine.record("saveBirthday", value);
        birthday = value;
    }

    @Implementation
    protected static String getBirthdayToWeb() {
        Engine.record("getBirthdayToWeb");
        return birthday;
    }

    @Implementation
    protected static String getAppVersionToWeb() {
        Engine.record("getAppVersionToWeb");
        final Context context = Cocos2dxActivity.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static void setActionLog(String category, String action, String label, String value) {
        Engine.record("setActionLog", category, action, label, value);
    }

    @Implementation
    protected static void setAdvertisementEvent(int event) {
        Engine.record("setAdvertisementEvent", event);
    }

    @Implementation
    protected static void setSoundSetting(String setting) {
        Engine.record("setSoundSetting", setting);
        soundSetting = setting;
    }

    @Implementation
    protected static String getSoundSetting() {
        Engine.record("getSoundSetting");
        return soundSetting;
    }

    @Implementation
    protected static void setVoiceSetting(String setting) {
        Engine.record("setVoiceSetting", setting);
        voiceSetting = setting;
    }

    @Implementation
    protected static String getVoiceSetting() {
        Engine.record("getVoiceSetting");
        return voiceSetting;
    }

    @Implementation
    protected static void initVoiceDelegate() {
        Engine.record("initVoiceDelegate");
    }

    @Implementation
    protected static void clearVoiceCache() {
        Engine.record("clearVoiceCache");
    }

    @Implementation
    protected static void completeRecoverParameter() {
        Engine.record("completeRecoverParameter");
    }

    @Implementation
    protected static void cancelRecoverParameter() {
        Engine.record("cancelRecoverParameter");
    }

    /** n random letters and digits. */
    @Implementation
    protected static String createKey(int length) {
        Engine.record("createKey", length);
        final StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            key.append(KEY_CHARACTERS.charAt(random.nextInt(KEY_CHARACTERS.length())));
        }
        return key.toString();
    }

    /** The text in Base64: the engine's cipher is not part of this stand-in. */
    @Implementation
    protected static String encodeId(String text, String key) {
        Engine.record("encodeId", text, key);
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Implementation
    protected static String getWebAmebaUrl() {
        Engine.record("getWebAmebaUrl");
        return null;
    }

    @Implementation
    protected static boolean isEncryptedUuid() {
        Engine.record("isEncryptedUuid");
        return encryptedUuid;
    }

    @Implementation
    protected static void buyPointWithUrl(int productId, String url, int point, String productName, String key) {
        Engine.record("buyPointWithUrl", productId, url, point, productName, key);
    }

    @Implementation
    protected static void showMypage() {
        Engine.record("showMypage");
    }

    @Implementation
    protected static void showSceneMenuPage() {
        Engine.record("showSceneMenuPage");
    }

    @Implementation
    protected static void playBgm(int musicId) {
        Engine.record("playBgm", musicId);
    }

    @Implementation
    protected static void playEffect(int musicId) {
        Engine.record("playEffect", musicId);
    }

    @Implementation
    protected static void setAnimationSetting(String setting) {
        Engine.record("setAnimationSetting", setting);
        animationSetting = setting;
    }

    @Implementation
    protected static String getAnimationSetting() {
        Engine.record("getAnimationSetting");
        return animationSetting;
    }

    @Implementation
    protected static void showSceneCardAnim(String cardImgFile, String animImgFile, String effectSound) {
        Engine.record("showSceneCardAnim", cardImgFile, animImgFile, effectSound);
    }

    @Implementation
    protected static void setVibrationSetting(String setting) {
        Engine.record("setVibrationSetting", setting);
        vibrationSetting = setting;
    }

    @Implementation
    protected static String getVibrationSetting() {
        Engine.record("getVibrationSetting");
        return vibrationSetting;
    }

    @Implementation
    protected static void setVoiceVolume(int volume) {
        Engine.record("setVoiceVolume", volume);
        voiceVolume = volume;
    }

    @Implementation
    protected static int getVoiceVolume() {
        Engine.record("getVoiceVolume");
        return voiceVolume;
    }

    @Implementation
    protected static void playVoice(long voiceId) {
        Engine.record("playVoice", voiceId);
    }

    @Implementation
    protected static void stopVoice(long voiceId) {
        Engine.record("stopVoice", voiceId);
    }

    @Implementation
    protected static void stopAllVoice() {
        Engine.record("stopAllVoice");
    }

    /** A new voice id on each call. */
    @Implementation
    protected static synchronized long prepareVoiceByVoiceCodeAndURL(String voiceCode, String voicePath) {
        Engine.record("prepareVoiceByVoiceCodeAndURL", voiceCode, voicePath);
        return ++lastVoiceId;
    }

    @Implementation
    protected static void releaseVoice(long voiceId) {
        Engine.record("releaseVoice", voiceId);
    }

    @Implementation
    protected static void playOpeningMovie() {
        Engine.record("playOpeningMovie");
    }

    @Implementation
    protected static void showTrainingPage() {
        Engine.record("showTrainingPage");
    }

    @Implementation
    protected static void showTrainingMapPage(int mapId) {
        Engine.record("showTrainingMapPage", mapId);
    }
}
