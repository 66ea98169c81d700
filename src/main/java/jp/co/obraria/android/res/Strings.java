package jp.co.obraria.android.res;

/**
 * ライブラリ向けの文字列IDをまとめたクラス.
 * 
 * 
 */
public final class Strings {

    public static final int app_name = 0x7f090000;
    public static final int agreement_title;
    public static final int agreement_agree = 0x7f090002;
    public static final int agreement_decline = 0x7f090003;
    public static final int agreement_age_policy = 0x7f090004;
    public static final int age_conf_title = 0x7f090005;
    public static final int age_conf_a_d = 0x7f090009;
    public static final int age_conf_year = 0x7f09000a;
    public static final int age_conf_text1 = 0x7f090008;
    public static final int age_conf_month = 0x7f09000b;
    public static final int age_regist_title = 0x7f09000c;
    public static final int age_regist_text2 = 0x7f09000d;
    public static final int age_regist_text3 = 0x7f09000e;
    public static final int age_regist_text4 = 0x7f090012;
    public static final int age_regist_age = 0x7f090011;
    public static final int age_regist_birth_year_month_text = 0x7f09000f;
    public static final int age_regist_age_text = 0x7f090010;
    public static final int age_regist_registration = 0x7f090013;
    public static final int age_regist_date_format = 0x7f090014;
    public static final int age_conf_error01 = 0x7f09001b;
    public static final int age_conf_error02 = 0x7f09001c;
    public static final int age_conf_cancel = 0x7f090007;
    public static final int age_conf_confirmation = 0x7f090006;
    public static final int minor_conf_title = 0x7f090016;
    public static final int minor_conf_agree = 0x7f090017;
    public static final int minor_conf_decline = 0x7f090018;
    public static final int minor_error_title = 0x7f090019;
    public static final int minor_error_close = 0x7f09001a;
    public static final int minor_conf_url = 0x7f09001d;
    public static final int minor_error_url = 0x7f09001e;
    public static final int retry = 0x7f090015;

    static {
        agreement_title = 0x7f090001;
    }
}
