package jp.co.obraria.android.agreement;

import android.webkit.WebView;

/**
 * 利用規約にURLが含まれる場合に、クリックされた際のリスナー.
 * 
 * 
 */
public interface UrlLinkListener {
    /**
     * URLがクリックされた場合のイベント.
     * 
     * @param view
     *            対象となるWebView
     * @param url
     *            リンク先のURL
     * @return URLを遷移するかどうかを返す
     */
    boolean onUrlLinkTapped(WebView view, String url);

}
