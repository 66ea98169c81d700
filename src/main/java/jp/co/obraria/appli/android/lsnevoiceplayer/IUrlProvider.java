/*
 * Resolves voice codes to download URLs, singly or as a code-to-URL map, with status reported
 * through UrlProviderResult.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

import java.util.Map;

public interface IUrlProvider { 
   
    public Map getUrlsByVoiceCodes(String[] voiceCodes, UrlProviderResult result);

    public String getUrlByVoiceCode(String voiceCode, UrlProviderResult result);
}
