/*
 * Stand-in for the game engine's side of the remaining native methods (see Engine): the voice
 * delegate's callbacks, AppActivity's video result, the image decoder behind
 * WebViewCustomCache.getImageData, and the voice URL provider and decryptor.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.obraria.appli.android.kb.AppActivity;
import jp.co.obraria.appli.android.kb.WebViewCustomCache;
import jp.co.obraria.appli.android.kb.voice.KbUrlProvider;
import jp.co.obraria.appli.android.kb.voice.KbVoiceDecryptor;
import jp.co.obraria.appli.android.kb.voice.KbVoicePlayerDelegate;
import jp.co.obraria.appli.android.lsnevoiceplayer.UrlProviderResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public final class ShadowEngineCallbacks {
    /** The setting that points the voice URL provider at a server: its base URL. */
    public static final String VOICE_BASE_URL = "kb.voice.baseUrl";

    private ShadowEngineCallbacks() {
    }

    @Implements(value = AppActivity.class, isInAndroidSdk = false)
    public static class ShadowAppActivity extends ShadowActivity {
        @Implementation
        protected static void videoFinished(String result) {
            Engine.record("videoFinished", result);
        }
    }

    @Implements(value = KbVoicePlayerDelegate.class, isInAndroidSdk = false)
    public static class ShadowKbVoicePlayerDelegate {
        @Implementation
        protected void didFailToPrepareNative(long playerHandle, long callbackHandle) {
            Engine.record("didFailToPrepare", playerHandle, callbackHandle);
        }

        @Implementation
        protected void onPlaybackFinishedNative(long playerHandle, long callbackHandle) {
            Engine.record("onPlaybackFinished", playerHandle, callbackHandle);
        }

        @Implementation
        protected void willStartPlayingNative(long playerHandle, long callbackHandle) {
            Engine.record("willStartPlaying", playerHandle, callbackHandle);
        }

        @Implementation
        protected void onReadyToPlayNative(long playerHandle, long callbackHandle, boolean didDownload) {
            Engine.record("onReadyToPlay", playerHandle, callbackHandle, didDownload);
        }

        @Implementation
        protected void onDownloadFinishedNative(long callbackHandle, boolean success) {
            Engine.record("onDownloadFinished", callbackHandle, success);
        }
    }

    @Implements(value = WebViewCustomCache.class, isInAndroidSdk = false)
    public static class ShadowWebViewCustomCache {
        /** The file's bytes as they are (the engine's decoding is not part of this stand-in). */
        @Implementation
        protected static byte[] getImageData(String filePath) {
            Engine.record("getImageData", filePath);
            try {
                return Files.readAllBytes(new File(filePath).toPath());
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** URLs under the base URL that the VOICE_BASE_URL setting gives; failure with none set. */
    @Implements(value = KbUrlProvider.class, isInAndroidSdk = false)
    public static class ShadowKbUrlProvider {
        @Implementation
        protected String getUrlByVoiceCode(String voiceCode, UrlProviderResult result) {
            Engine.record("getUrlByVoiceCode", voiceCode);
            final String base = System.getProperty(VOICE_BASE_URL);
            ReflectionHelpers.setField(result, "isSuccess", base != null);
            return base == null ? null : base + voiceCode;
        }

        @Implementation
        protected Map getUrlsByVoiceCodes(String[] voiceCodes, UrlProviderResult result) {
            Engine.record("getUrlsByVoiceCodes", String.join(" ", voiceCodes));
            final String base = System.getProperty(VOICE_BASE_URL);
            ReflectionHelpers.setField(result, "isSuccess", base != null);
            final Map<String, String> urls = new LinkedHashMap<String, String>();
            for (String voiceCode : voiceCodes) {
                if (base != null) {
                    urls.put(voiceCode, base + voiceCode);
                }
            }
            return urls;
        }
    }

    /** The stand-in serves plain MP3, so decrypting copies the bytes as they are. */
    @Implements(value = KbVoiceDecryptor.class, isInAndroidSdk = false)
    public static class ShadowKbVoiceDecryptor {
        @Implementation
        protected void decrypt(byte[] encrypted, byte[] decrypted, int length) {
            System.arraycopy(encrypted, 0, decrypted, 0, length);
        }
    }
}
