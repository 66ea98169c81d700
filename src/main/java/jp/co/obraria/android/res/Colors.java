package jp.co.obraria.android.res;

public final class Colors {

    public static final int minors_dialog_base_background = 0x7f070001;
    public static final int agreement_dialog_base_background;

    static {
        agreement_dialog_base_background = 0x7f070000;
    }
}
