package ru.cyrefen.app;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 2131034146;
    public static int text = 2131034887;
    public static int muted = 2131034863;
    public static int card = 2131034157;
    public static int accent = 2131034137;
    public static int green = 2131034209;
    public static int reserve = 2131034874;
    public static int error = 2131034204;

    private color() {}
  }

  public static final class string {
    public static int tagline = 2131689675;
    public static int trial_button = 2131689676;
    public static int trial_hint = 2131689677;
    public static int have_code = 2131689528;
    public static int have_code_hint = 2131689529;
    public static int login_button = 2131689533;
    public static int login_cabinet_code = 2131689534;
    public static int login_code = 2131689535;
    public static int login_code_short = 2131689536;
    public static int login_other_account = 2131689537;
    public static int your_code = 2131689685;
    public static int your_code_hint = 2131689686;
    public static int code_copied = 2131689522;
    public static int logout_confirm = 2131689539;
    public static int logout = 2131689538;
    public static int state_off = 2131689661;
    public static int state_reserve = 2131689663;
    public static int state_switching_long = 2131689665;
    public static int state_connecting = 2131689660;
    public static int state_switching = 2131689664;
    public static int action_disconnect = 2131689500;
    public static int state_on = 2131689662;
    public static int action_connect = 2131689499;
    public static int vpn_permission_denied = 2131689684;
    public static int action_manage_devices = 2131689501;
    public static int sub_unknown = 2131689672;
    public static int sub_active = 2131689667;
    public static int sub_premium_open = 2131689671;
    public static int sub_basic_open = 2131689668;
    public static int reserve_note = 2131689652;
    public static int reserve_session = 2131689653;
    public static int sub_expired = 2131689669;
    public static int sub_none = 2131689670;
    public static int notify_channel = 2131689641;
    public static int no_browser = 2131689640;
    public static int support = 2131689673;
    public static int support_answered = 2131689674;
    public static int notify_notice_title = 2131689642;
    public static int notify_support_text = 2131689643;
    public static int notify_support_title = 2131689644;
    public static int notify_update_text = 2131689645;
    public static int update_available = 2131689678;
    public static int update_later = 2131689679;
    public static int update_message = 2131689680;
    public static int update_no_browser = 2131689681;
    public static int update_now = 2131689682;
    public static int update_title = 2131689683;
    public static int notify_update_title = 2131689646;
    public static int app_name = 2131689503;

    private string() {}
  }

  public static final class layout {
    public static int activity_login = 2131427356;
    public static int activity_main = 2131427357;

    private layout() {}
  }

  public static final class id {
    public static int update = 2131231171;
    public static int subscription = 2131231118;
    public static int notice = 2131231010;
    public static int trial = 2131231165;
    public static int error = 2131230880;
    public static int code = 2131230828;
    public static int accessCodeHint = 2131230736;
    public static int accessCode = 2131230735;
    public static int note = 2131231009;
    public static int login = 2131230937;
    public static int progress = 2131231047;
    public static int state = 2131231111;
    public static int cabinetCode = 2131230811;
    public static int logout = 2131230938;
    public static int support = 2131231119;
    public static int renew = 2131231053;
    public static int toggle = 2131231154;

    private id() {}
  }

  public static final class style {
    public static int Theme_Cyrefen = 2131755633;

    private style() {}
  }

  public static final class drawable {
    public static int card = 2131165313;
    public static int ic_stat_cyrefen = 2131165337;
    public static int logo = 2131165338;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher_round = 2131558401;
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }
}
