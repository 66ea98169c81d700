package jp.co.obraria.android.agreement;

public interface ReadyCheck {

    boolean isReady();

}
