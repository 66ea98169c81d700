package jp.co.obraria.android.agreement;

public interface FlagMarker {
}
