package jp.co.obraria.android.res;

/**
 * ライブラリ向けのレイアウトIDをまとめたクラス.
 * 
 * 
 */
public final class Layouts {

    public static final int layout_agreement_footer;
    public static final int layout_dialog = 0x7f040004;
    public static final int layout_minor_conf_dialog = 0x7f040005;
    public static final int layout_age_conf_dialog = 0x7f040001;
    public static final int layout_age_regist_dialog = 0x7f040002;

    static {
        layout_agreement_footer = 0x7f040003;
    }
}
