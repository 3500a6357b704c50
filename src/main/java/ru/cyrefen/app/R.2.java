/*
 * Maps named app resources to integer ids, grouped in nested classes by kind: colors, drawables,
 * view ids, layouts, launcher icons, strings and a theme. Code reads a field such as
 * R.string.app_name to get the int that Android resource lookups accept. The classes hold no
 * behaviour and share no state beyond these static fields, so no call order matters.
 */
package ru.cyrefen.app;

/**
 * The class is final and has a private constructor, so R serves only as a namespace and is never
 * instantiated or subclassed.
 */
public final class R {
    private R() {}

    /**
     * These are color ids, and every value here begins with 0x7f05. Each other nested class keeps
     * its own shared prefix, so ids of different kinds never collide.
     */
    public static final class color {
        private color() {}
        /**
         * The fields are static but not final, so they are not compile-time constants. Java will
         * not accept them as switch case labels, and each use reads the field at run time.
         */
        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
        public static int card = 0x7f05002d;
        public static int error = 0x7f05005c;
        public static int green = 0x7f050061;
        public static int muted = 0x7f0502ef;
        public static int reserve = 0x7f0502fa;
        public static int text = 0x7f050307;
        public static int wheel = 0x7f05030a;
    }

    public static final class drawable {
        private drawable() {}
        /**
         * The name card also appears under color, and error, wheel, discount and logout repeat
         * across classes. The nested class decides which one is meant: R.color.card is 0x7f05002d,
         * while R.drawable.card is 0x7f070081.
         */
        public static int card = 0x7f070081;
        public static int ic_stat_cyrefen = 0x7f070099;
        public static int logo = 0x7f07009a;
    }

    public static final class id {
        private id() {}
        /**
         * These are view ids, separate from string and color fields with the same names. For
         * example, R.id.discount (0x7f08008c) and R.string.discount (0x7f0f0034) are different
         * values.
         */
        public static int accessCode = 0x7f08000f;
        public static int accessCodeHint = 0x7f080010;
        public static int cabinetCode = 0x7f08005b;
        public static int code = 0x7f08006c;
        public static int discount = 0x7f08008c;
        public static int error = 0x7f0800a1;
        public static int getCode = 0x7f0800b5;
        public static int login = 0x7f0800db;
        public static int logout = 0x7f0800dc;
        public static int note = 0x7f080123;
        public static int notice = 0x7f080124;
        public static int progress = 0x7f080149;
        public static int renew = 0x7f08014f;
        public static int state = 0x7f080189;
        public static int subscription = 0x7f080190;
        public static int support = 0x7f080191;
        public static int toggle = 0x7f0801b4;
        public static int trial = 0x7f0801bf;
        public static int update = 0x7f0801c5;
        public static int wheel = 0x7f0801ce;
    }

    public static final class layout {
        private layout() {}
        /**
         * The two layout ids are named for a login screen and a main screen.
         */
        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}
        /**
         * The launcher icon ids are one square icon and one round icon.
         */
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        /**
         * Values rise in name order but skip numbers, for example 0x7f0f001e to 0x7f0f0020. No id
         * can be found by adding an offset to another, so each string must be reached through its
         * named field.
         */
        public static int action_buy = 0x7f0f001b;
        public static int action_connect = 0x7f0f001c;
        public static int action_disconnect = 0x7f0f001d;
        public static int action_renew = 0x7f0f001e;
        public static int app_name = 0x7f0f0020;
        public static int code_copied = 0x7f0f0033;
        public static int discount = 0x7f0f0034;
        public static int have_code = 0x7f0f003a;
        public static int have_code_hint = 0x7f0f003b;
        public static int login_button = 0x7f0f003f;
        public static int login_cabinet_code = 0x7f0f0040;
        public static int login_code = 0x7f0f0041;
        public static int login_code_short = 0x7f0f0042;
        public static int login_get_code = 0x7f0f0043;
        public static int login_other_account = 0x7f0f0044;
        public static int logout = 0x7f0f0045;
        public static int logout_confirm = 0x7f0f0046;
        public static int no_browser = 0x7f0f00ab;
        public static int notify_channel = 0x7f0f00ac;
        public static int notify_discount_text = 0x7f0f00ad;
        public static int notify_discount_title = 0x7f0f00ae;
        public static int notify_expired_sub = 0x7f0f00af;
        public static int notify_expired_trial = 0x7f0f00b0;
        public static int notify_expiring_sub = 0x7f0f00b1;
        public static int notify_expiring_text = 0x7f0f00b2;
        public static int notify_expiring_trial = 0x7f0f00b3;
        public static int notify_notice_title = 0x7f0f00b4;
        public static int notify_renew_text = 0x7f0f00b5;
        public static int notify_still_off = 0x7f0f00b6;
        public static int notify_support_text = 0x7f0f00b7;
        public static int notify_support_title = 0x7f0f00b8;
        public static int notify_update_text = 0x7f0f00b9;
        public static int notify_update_title = 0x7f0f00ba;
        public static int notify_wheel_text = 0x7f0f00bb;
        public static int reserve_note = 0x7f0f00c1;
        public static int reserve_session = 0x7f0f00c2;
        public static int state_connecting = 0x7f0f00c9;
        public static int state_off = 0x7f0f00ca;
        public static int state_on = 0x7f0f00cb;
        public static int state_reserve = 0x7f0f00cc;
        public static int state_switching = 0x7f0f00cd;
        public static int state_switching_long = 0x7f0f00ce;
        public static int sub_active = 0x7f0f00d0;
        public static int sub_expired = 0x7f0f00d1;
        public static int sub_none = 0x7f0f00d2;
        public static int sub_trial = 0x7f0f00d3;
        public static int sub_unknown = 0x7f0f00d4;
        public static int support = 0x7f0f00d5;
        public static int support_answered = 0x7f0f00d6;
        public static int tagline = 0x7f0f00d7;
        public static int trial_button = 0x7f0f00d8;
        public static int trial_hint = 0x7f0f00d9;
        public static int update_available = 0x7f0f00da;
        public static int update_later = 0x7f0f00db;
        public static int update_message = 0x7f0f00dc;
        public static int update_no_browser = 0x7f0f00dd;
        public static int update_now = 0x7f0f00de;
        public static int update_title = 0x7f0f00df;
        public static int vpn_permission_denied = 0x7f0f00e0;
        public static int wheel_button = 0x7f0f00e1;
        public static int your_code = 0x7f0f00e2;
        public static int your_code_hint = 0x7f0f00e3;
    }

    public static final class style {
        private style() {}
        /**
         * This is the only style id, the app theme.
         */
        public static int Theme_Cyrefen = 0x7f100271;
    }
}
