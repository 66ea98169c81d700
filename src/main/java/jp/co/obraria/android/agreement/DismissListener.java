package jp.co.obraria.android.agreement;

/**
 * ダイアログが閉じられた場合のリスナー.
 * 
 * 
 */
interface DismissListener {
    /**
     * DialogをDismissします.
     */
    void onDissmiss();
}
