/*
 * Implements IUrlProvider entirely in native code. One method maps a single voice code to a
 * string, and the other maps an array of codes to a Map. Both take a UrlProviderResult.
 */
package jp.co.obraria.appli.android.kb.voice;

import java.util.Map;

import jp.co.obraria.appli.android.lsnevoiceplayer.IUrlProvider;
import jp.co.obraria.appli.android.lsnevoiceplayer.UrlProviderResult;

public class KbUrlProvider implements IUrlProvider {
    public native String getUrlByVoiceCode(String voiceCode, UrlProviderResult result);
    
    public native Map getUrlsByVoiceCodes(String[] voiceCodes, UrlProviderResult result);
}
