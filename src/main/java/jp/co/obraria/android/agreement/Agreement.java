/*
 * Shows a dialog with the terms page loaded from url, asks the user to agree, and records
 * agreement as a boolean stored under that url in a private SharedPreferences file. The caller
 * builds an Agreement, sets any listeners, calls show(), and later uses isReady() to check for
 * stored consent. The view fields and hasError are package-private and are not assigned in this
 * class. onClick relies on retryButton and webView having been filled once show() has built the
 * dialog. Cancel and dismiss events are forwarded to whichever listener each field holds at the
 * moment the event fires.
 */
package jp.co.obraria.android.agreement;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import jp.co.obraria.android.res.Strings;

/**
 * 利用規約の同意を求めるダイアログの持ち主. 同意されたことを SharedPreferences に保持します.
 *
 * @see AgreementDialog AgreementDialog
 */
public class Agreement implements View.OnClickListener, ReadyCheck {

    /**
     * One preferences file holds the flags for every terms URL, with each URL as its own boolean
     * key.
     */
    private static final String PREFS_NAME = "jp_co_obraria_android_agreement";

    final Context context;
    /**
     * Serves as both the page to load and the preference key, so a different URL needs fresh
     * consent.
     */
    final String url;
    String title;
    /** 画面の高さ. WebView の領域はその半分になります. */
    int height;
    /** 0 の場合は agreement_dialog_base_background の色を使います. */
    int backgroundRes = 0;
    /** null の場合はレイアウトの文言のままです. */
    String agreeText = null;
    String declineText = null;

    /**
     * These start out null and are filled while the dialog is built; onClick uses retryButton and
     * webView without a null check.
     */
    WebView webView;
    ProgressBar progressBar;
    Button retryButton;
    Button agreeButton;
    Button declineButton;
    /**
     * Cleared by onClick before reloading, so the next load starts with no error recorded.
     */
    boolean hasError = false;

    AgreeListener agreeListener = null;
    DeclineListener declineListener = null;
    UrlLinkListener urlLinkListener = null;
    CancelListener cancelListener = null;
    DismissListener dismissListener = null;

    /**
     * コンストラクタ.
     *
     * @param context
     *            ダイアログを開くコンテキスト
     * @param url
     *            利用規約の URL
     */
    public Agreement(final Context context, final String url) {
        this.context = context;
        this.url = url;
        this.title = context.getString(Strings.agreement_title);
        // Read once here, so later changes to the display size do not change it.
        this.height = context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 同意した場合のリスナーを設定します.
     */
    public void setAgreeListener(final AgreeListener listener) {
        this.agreeListener = listener;
    }

    /**
     * 同意しない場合のリスナーを設定します.
     */
    public void setDeclineListener(final DeclineListener listener) {
        this.declineListener = listener;
    }

    /**
     * 利用規約内の URL がタップされた場合のリスナーを設定します. null の場合はブラウザで開きます.
     */
    public void setUrlLinkListener(final UrlLinkListener listener) {
        this.urlLinkListener = listener;
    }

    /**
     * キャンセルした場合のリスナーを設定します.
     */
    public void setCancelListener(final CancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * ダイアログが閉じられた場合のリスナーを設定します.
     */
    public void setDismissListener(final DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * 利用規約のダイアログを表示します.
     */
    public void show() {
        // Each call builds a new dialog, so calling show() twice opens two dialogs.
        final AgreementDialog dialog = new AgreementDialog(this, context);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface d) {
                // The field is read when the event fires, so a listener set after show() still
                // takes effect.
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface d) {
                if (dismissListener != null) {
                    dismissListener.onDissmiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * この利用規約に同意したことを保存します.
     */
    void putPrefs() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isReady() returns true straight after.
        prefs().edit().putBoolean(url, true).apply();
    }

    /**
     * この利用規約に同意済みかを返します.
     */
    @Override
    public boolean isReady() {
        return prefs().getBoolean(url, false);
    }

    /**
     * リトライボタン: 利用規約を読み込み直します.
     */
    @Override
    public void onClick(final View view) {
        // The button is hidden before loading, so it does not stay on screen while the page
        // reloads.
        retryButton.setVisibility(View.GONE);
        hasError = false;
        webView.loadUrl(url);
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
