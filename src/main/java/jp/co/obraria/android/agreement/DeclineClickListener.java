package jp.co.obraria.android.agreement;

import android.view.View;

/**
 * 利用規約に同意しない場合のリスナークラス.
 * 
 * 
 */
final class DeclineClickListener implements View.OnClickListener {

    final AgreementDialog dialog;

    /**
     * コンストラクタ
     * 
     * @param dialog
     *            AgreementDialogのインスタンス
     */
    DeclineClickListener(final AgreementDialog dialog) {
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
        // on click close
        if (dialog.owner.declineListener != null) {
            dialog.owner.declineListener.onDecline();
        }

        dialog.dismiss();
    }
}
