package jp.co.obraria.android.agreement;

/**
 * ダイアログが閉じられた場合のリスナー.
 * 
 * 
 */
public interface DismissListener {
    /**
     * DialogをDismissします.
     */
    void onDissmiss();
}
