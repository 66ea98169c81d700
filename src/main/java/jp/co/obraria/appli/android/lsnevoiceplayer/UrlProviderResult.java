/*
 * Out-parameter given to IUrlProvider lookups; fetchMultipleFiles reads isSuccess after the call
 * returns.
 */
package jp.co.obraria.appli.android.lsnevoiceplayer;

public class UrlProviderResult {
    boolean isSuccess;
    String errorMessage;
}
