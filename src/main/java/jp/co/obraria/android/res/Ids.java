package jp.co.obraria.android.res;

/**
 * ライブラリ向けのアセットIDをまとめたクラス.
 * 
 * 
 */
public final class Ids {

    public static final int btn_decline;
    public static final int btn_agree;
    public static final int age_regist_text_error = 0x7f0d002f;
    public static final int age_regist_text4 = 0x7f0d002e;
    public static final int age_regist_text3 = 0x7f0d0028;
    public static final int age_conf_text_error = 0x7f0d0026;
    public static final int age_conf_text1 = 0x7f0d001f;
    public static final int main_content = 0x7f0d0020;
    public static final int age_conf_year_spinner = 0x7f0d0022;
    public static final int age_conf_year = 0x7f0d0023;
    public static final int age_conf_month_spinner = 0x7f0d0024;
    public static final int age_regist_text2 = 0x7f0d0027;
    public static final int textView_agepolicy = 0x7f0d0030;
    public static final int age_regist_age = 0x7f0d002d;
    public static final int age_regist_age_text = 0x7f0d002c;
    public static final int layout_base = 0x7f0d001a;
    public static final int action_area = 0x7f0d001b;
    public static final int dialog_negative_button = 0x7f0d001c;
    public static final int dialog_positive_button = 0x7f0d001d;
    public static final int linearlayout_base = 0x7f0d001e;
    public static final int age_conf_a_d = 0x7f0d0021;
    public static final int age_conf_month = 0x7f0d0025;
    public static final int progress_bar = 0x7f0d003b;
    public static final int retrybutton = 0x7f0d0039;
    public static final int webview = 0x7f0d003a;
    public static final int webview_base = 0x7f0d0038;
    public static final int dialog_neutral_button = 0x7f0d0037;
    public static final int daialog_action_area = 0x7f0d0036;
    public static final int dialog_main_content_linearlayout = 0x7f0d0035;
    public static final int dialog_title_textview = 0x7f0d0034;
    public static final int dialog_layout_base = 0x7f0d0033;
    public static final int arg_regist_table_layout = 0x7f0d0029;
    public static final int age_regist_birth_year_month = 0x7f0d002b;
    public static final int age_regist_birth_year_month_text = 0x7f0d002a;

    static {
        btn_agree = 0x7f0d0032;
        btn_decline = 0x7f0d0031;
    }
}
