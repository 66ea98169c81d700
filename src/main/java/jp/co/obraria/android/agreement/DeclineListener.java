package jp.co.obraria.android.agreement;

/**
 * 利用規約に対して同意しない場合のリスナー.
 * 
 * 
 */
public interface DeclineListener {
    /**
     * 利用規約に同意しません.
     */
    void onDecline();
}
