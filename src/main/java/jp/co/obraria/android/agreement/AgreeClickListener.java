package jp.co.obraria.android.agreement;

import android.view.View;

/**
 * 利用規約に同意する場合のリスナークラス.
 * 
 * 
 */
final class AgreeClickListener implements View.OnClickListener {

    final AgreementDialog dialog;

    /**
     * コンストラクタ
     * 
     * @param dialog
     *            AgreementDialogのインスタンス
     */
    AgreeClickListener(final AgreementDialog dialog) {
        super();
        this.dialog = dialog;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View view) {
        // Set prefs
        dialog.owner.putPrefs();

        // on click agreement
        if (dialog.owner.agreeListener != null) {
            dialog.owner.agreeListener.onAgree();
        }

        dialog.dismiss();
    }
}
