package jp.co.obraria.android.agreement;

public interface StateMarker {

}
