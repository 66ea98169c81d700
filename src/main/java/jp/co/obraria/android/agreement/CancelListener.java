package jp.co.obraria.android.agreement;

/**
 * 利用規約に対してキャンセルした場合のリスナー.
 * 
 * 
 */
public interface CancelListener {
    /**
     * 利用規約をキャンセルします.
     */
    void onCancel();
}
