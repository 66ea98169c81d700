package jp.co.obraria.android.agreement;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import jp.co.obraria.android.res.Colors;
import jp.co.obraria.android.res.Ids;
import jp.co.obraria.android.res.Layouts;

/**
 * 規約を表示するダイアログ
 * 
 * @see Agreement Agreement
 *
 */
final class AgreementDialog extends Dialog {

    final Agreement owner;

    /**
     * Constructs a new dialog in the specified context.
     * 
     * @param owner
     *            the dialog owner.
     * 
     * @param context
     *            the context the dialog should be opened in.
     */

    AgreementDialog(final Agreement owner, final Context context) {
        super(context);
        this.owner = owner;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(owner.title);

        final LinearLayout layout = new LinearLayout(owner.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        // create webview collection placeholder
        final FrameLayout container = new FrameLayout(owner.context);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, owner.height / 2, 1.0f);
        container.setLayoutParams(params);
        layout.addView(container);

        // set retry button
        owner.retryButton = new Button(owner.context);
        owner.retryButton.setText("Retry");
        owner.retryButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fparams.gravity = Gravity.CENTER;
        container.addView(owner.retryButton, fparams);
        owner.retryButton.setOnClickListener(owner);

        // create progress bar
        final ProgressBar progressBar = new ProgressBar(owner.context);

        // create webview
        owner.webView = new WebView(owner.context);
        owner.webView.getSettings().setCacheMode(
                WebSettings.LOAD_NO_CACHE);
        if (owner.backgroundRes != 0) {
            owner.webView.setBackgroundColor(Color.TRANSPARENT);
            container.setBackgroundResource(owner.backgroundRes);
        } else {
            final int color = owner.context.getResources().getColor(
                    Colors.agreement_dialog_base_background);
            owner.webView.setBackgroundColor(color);
        }
        owner.webView.setWebViewClient(new AgreementWebViewClient(owner,
                progressBar));
        container.addView(owner.webView);

        // attach progress bar to top of webview
        fparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        fparams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(fparams);
        container.addView(progressBar);

        // inflate footer
        final View footer = getLayoutInflater().inflate(
                Layouts.layout_agreement_footer, null);

        // set cancel button
        owner.declineButton = (Button) footer
                .findViewById(Ids.btn_decline);
        if (owner.declineText != null) {
            owner.declineButton.setText(owner.declineText);
        }
        owner.declineButton
                .setOnClickListener(new DeclineClickListener(AgreementDialog.this));
        owner.declineButton.setEnabled(false);

        // set agree button
        owner.agreeButton = (Button) footer.findViewById(Ids.btn_agree);
        if (owner.agreeText != null) {
            owner.agreeButton.setText(owner.agreeText);
        }
        owner.agreeButton
                .setOnClickListener(new AgreeClickListener(AgreementDialog.this));
        owner.agreeButton.setEnabled(false);

        // add footer layout
        layout.addView(footer);

        // Loading URL
        owner.webView.loadUrl(owner.url);
    }
}
