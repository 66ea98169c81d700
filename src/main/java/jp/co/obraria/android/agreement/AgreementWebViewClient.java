package jp.co.obraria.android.agreement;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 規約を表示するWebViewのクライアントクラス.
 * 
 * 
 */
final class AgreementWebViewClient extends WebViewClient {

    final Agreement owner;

    /**
     * コンストラクタ.
     * 
     * @param owner
     *            利用規約の親インスタンス
     * @param progress
     *            利用規約の表示をする際にくるくる回るProgressBar
     */
    public AgreementWebViewClient(final Agreement owner,
            final ProgressBar progress) {
        super();
        this.owner = owner;
        this.owner.progressBar = progress;
        this.owner.hasError = false;
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
     * java.lang.String)
     */
    @Override
    public final void onPageFinished(final WebView view, final String url) {
        if (!owner.hasError) {
            owner.progressBar.setVisibility(View.INVISIBLE);
            view.setVisibility(View.VISIBLE);
            owner.agreeButton.setEnabled(true);
            owner.declineButton.setEnabled(true);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
     * java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public final void onPageStarted(final WebView view, final String url,
            final Bitmap favicon) {
        owner.progressBar.setVisibility(View.VISIBLE);
        view.setVisibility(View.INVISIBLE);
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int,
     * java.lang.String, java.lang.String)
     */
    @Override
    public final void onReceivedError(final WebView view, final int errorCode,
            final String description, final String failingUrl) {
        owner.retryButton.setVisibility(View.VISIBLE);
        owner.progressBar.setVisibility(View.INVISIBLE);
        owner.hasError = true;
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.
     * WebView, java.lang.String)
     */
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view,
            final String url) {
        if (owner.urlLinkListener != null) {
            return owner.urlLinkListener.onUrlLinkTapped(view, url);
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            owner.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
