package jp.co.obraria.android.res;

public final class Attrs {
}
