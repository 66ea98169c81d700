package jp.co.obraria.android.agreement;

/**
 * 利用規約に対して同意した場合のリスナー.
 * 
 * 
 */
public interface AgreeListener {
    /**
     * 利用規約を同意します.
     */
    void onAgree();
}
