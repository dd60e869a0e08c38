package com.mivirel.boost;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131361831;

    public static int tab_games = 2131362106;
    public static int tab_device = 2131362105;
    public static int tab_monitor = 2131362107;
    public static int tab_panel = 2131362108;
    public static int tab_settings = 2131362109;

    public static int games_title = 2131361919;
    public static int games_subtitle = 2131361918;
    public static int games_shizuku_setup = 2131361916;
    public static int games_empty = 2131361915;
    public static int games_show_all = 2131361917;

    public static int game_optimize = 2131361911;
    public static int game_mode_boost = 2131361909;
    public static int game_mode_balanced = 2131361905;
    public static int game_mode_battery = 2131361907;
    public static int game_panel = 2131361912;
    public static int game_filters = 2131361901;
    public static int game_fps_summary = 2131361904;
    public static int game_fps_none = 2131361903;
    public static int game_fps_detail = 2131361902;
    public static int game_mode_balanced_detail = 2131361906;
    public static int game_mode_battery_detail = 2131361908;
    public static int game_mode_boost_detail = 2131361910;
    public static int game_resolution = 2131361913;
    public static int game_resolution_summary = 2131361914;

    public static int filter_android_requirement = 2131361869;
    public static int filter_apply_done = 2131361871;
    public static int filter_apply = 2131361870;
    public static int filter_applying = 2131361873;
    public static int filter_back = 2131361874;
    public static int filter_advanced = 2131361868;
    public static int filter_apply_error = 2131361872;
    public static int filter_games_only = 2131361877;
    public static int filter_game_unavailable = 2131361876;
    public static int filter_hide_advanced = 2131361878;
    public static int filter_description = 2131361875;
    public static int filter_restart_hint = 2131361888;
    public static int filter_launch = 2131361879;
    public static int filter_performance_detail = 2131361883;
    public static int filter_performance = 2131361882;
    public static int filter_original_detail = 2131361881;
    public static int filter_original = 2131361880;
    public static int filter_premium_requirement = 2131361884;
    public static int filter_quality_detail = 2131361886;
    public static int filter_quality = 2131361885;
    public static int filter_reset_done = 2131361887;
    public static int filter_shizuku_required = 2131361890;
    public static int filter_settings_invalid = 2131361889;

    public static int panel_add = 2131362022;
    public static int panel_done = 2131362027;
    public static int panel_action_unavailable = 2131362021;
    public static int panel_apps = 2131362023;
    public static int panel_empty = 2131362028;
    public static int panel_close = 2131362026;
    public static int panel_clean_needs_shizuku = 2131362024;
    public static int panel_clean_ram = 2131362025;
    public static int panel_left_handle = 2131362030;
    public static int panel_enable = 2131362029;
    public static int panel_notification = 2131362033;
    public static int panel_loading = 2131362031;
    public static int panel_shortcuts = 2131362041;
    public static int panel_overlay_detail = 2131362035;
    public static int panel_overlay_permission = 2131362036;
    public static int panel_ram_available = 2131362037;
    public static int panel_right_handle = 2131362038;
    public static int panel_swipe_hint = 2131362043;
    public static int panel_stop = 2131362042;
    public static int panel_search = 2131362040;
    public static int panel_usage_detail = 2131362044;
    public static int panel_volume = 2131362046;
    public static int panel_usage_permission = 2131362045;
    public static int panel_wifi = 2131362047;
    public static int panel_open = 2131362034;
    public static int panel_no_results = 2131362032;
    public static int panel_running = 2131362039;

    public static int monitor_title = 2131361996;
    public static int monitor_cpu = 2131361987;
    public static int monitor_charging = 2131361983;
    public static int monitor_core_offline = 2131361985;
    public static int monitor_core = 2131361984;
    public static int monitor_core_unavailable = 2131361986;
    public static int monitor_ram = 2131361988;
    public static int monitor_screen = 2131361989;
    public static int monitor_thermal = 2131361990;
    public static int monitor_thermal_light = 2131361992;
    public static int monitor_thermal_critical = 2131361991;
    public static int monitor_thermal_moderate = 2131361993;
    public static int monitor_thermal_severe = 2131361995;
    public static int monitor_thermal_normal = 2131361994;

    public static int focus_enable_panel = 2131361892;
    public static int focus_failed = 2131361893;
    public static int focus_mode = 2131361894;
    public static int focus_detail = 2131361891;
    public static int focus_partial = 2131361895;
    public static int focus_running = 2131361896;
    public static int focus_shizuku = 2131361897;
    public static int focus_short_detail = 2131361898;
    public static int focus_waiting = 2131361900;
    public static int focus_unsupported = 2131361899;

    public static int network_wifi = 2131362019;
    public static int network_offline = 2131362003;
    public static int network_metered = 2131362001;
    public static int network_open = 2131362004;
    public static int network_other = 2131362006;
    public static int network_mobile = 2131362002;
    public static int network_title = 2131362015;
    public static int network_unverified = 2131362016;
    public static int network_test = 2131362012;
    public static int network_testing = 2131362014;
    public static int network_test_error = 2131362013;
    public static int network_result_download = 2131362007;
    public static int network_sample_detail = 2131362010;
    public static int network_result_response = 2131362008;
    public static int network_short = 2131362011;
    public static int network_focus_detail = 2131361999;
    public static int network_open_panel = 2131362005;
    public static int network_result_variation = 2131362009;
    public static int network_focus_title = 2131362000;
    public static int network_use_focus = 2131362017;
    public static int network_changed = 2131361998;
    public static int network_vpn = 2131362018;

    public static int device_battery_settings = 2131361850;
    public static int device_battery_percent = 2131361849;
    public static int device_apps_detail = 2131361847;
    public static int device_apps = 2131361846;
    public static int device_memory_low = 2131361856;
    public static int device_manage_apps = 2131361853;
    public static int device_memory = 2131361855;
    public static int device_space_available = 2131361859;
    public static int device_manage_storage = 2131361854;
    public static int device_space_free = 2131361860;
    public static int device_loading = 2131361852;
    public static int device_battery = 2131361848;
    public static int device_saver_active = 2131361857;
    public static int device_storage_low = 2131361863;
    public static int device_settings_unavailable = 2131361858;
    public static int device_storage = 2131361861;
    public static int device_unavailable = 2131361866;
    public static int device_storage_no_increase = 2131361864;
    public static int device_temperature = 2131361865;
    public static int device_storage_increased = 2131361862;
    public static int device_cool_down = 2131361851;

    public static int ram_shizuku_setup = 2131362062;
    public static int ram_auto_description = 2131362056;
    public static int ram_shizuku_required = 2131362061;
    public static int ram_auto_clean = 2131362055;
    public static int ram_clean_failed = 2131362057;
    public static int ram_cleaning = 2131362058;
    public static int ram_measured_gain = 2131362059;
    public static int ram_no_measured_gain = 2131362060;
    public static int ram_stop = 2131362064;
    public static int ram_start_failed = 2131362063;
    public static int ram_trigger_percent = 2131362065;
    public static int ram_trigger_system = 2131362066;
    public static int ram_watching = 2131362068;
    public static int ram_watch_notification = 2131362067;

    public static int shizuku_get_detail = 2131362082;
    public static int shizuku_allow = 2131362080;
    public static int shizuku_grant = 2131362083;
    public static int shizuku_install = 2131362084;
    public static int shizuku_instructions = 2131362085;
    public static int shizuku_not_installed = 2131362086;
    public static int shizuku_not_running = 2131362087;
    public static int shizuku_open = 2131362088;
    public static int shizuku_ready_detail = 2131362093;
    public static int shizuku_permission = 2131362089;
    public static int shizuku_permission_detail = 2131362090;
    public static int shizuku_prompt = 2131362091;
    public static int shizuku_ready = 2131362092;
    public static int shizuku_start = 2131362094;
    public static int shizuku_start_detail = 2131362095;
    public static int shizuku_store = 2131362096;
    public static int shizuku_why = 2131362097;
    public static int shizuku_explainer = 2131362081;

    public static int refresh_device = 2131362071;

    public static int plan_refresh = 2131362051;
    public static int plan_features = 2131362050;
    public static int plan_required = 2131362052;
    public static int plan_active = 2131362049;
    public static int plan_view = 2131362053;

    public static int language_title = 2131361925;

    public static int theme_title = 2131362113;

    public static int appearance_title = 2131361832;

    public static int account_email = 2131361795;
    public static int account_login_title = 2131361809;
    public static int account_free = 2131361797;
    public static int account_expired = 2131361796;
    public static int account_manage = 2131361810;
    public static int account_free_features = 2131361798;
    public static int account_otp_expired = 2131361812;
    public static int account_otp_cooldown = 2131361811;
    public static int account_otp_invalid = 2131361813;
    public static int account_password = 2131361816;
    public static int account_connecting = 2131361794;
    public static int account_otp_label = 2131361814;
    public static int account_resend = 2131361821;
    public static int account_otp_sent = 2131361815;
    public static int account_rate_limited = 2131361817;
    public static int account_retry_failed = 2131361823;
    public static int account_registration_closed = 2131361818;
    public static int account_retry_session = 2131361824;
    public static int account_sign_out_confirm = 2131361828;
    public static int account_restoring = 2131361822;
    public static int account_sign_out = 2131361827;
    public static int account_sign_in = 2131361826;
    public static int account_service_unavailable = 2131361825;
    public static int account_verify_code = 2131361829;

    public static int account_invalid_login = 2131361808;
    public static int account_cancel = 2131361793;

    public static int account_browser_failed = 2131361792;
    public static int account_google_unavailable = 2131361806;
    public static int account_google_timed_out = 2131361805;
    public static int account_required_title = 2131361820;
    public static int account_internet_error = 2131361807;
    public static int account_google_link = 2131361803;
    public static int account_required_app = 2131361819;
    public static int account_google_cancel = 2131361799;
    public static int account_google_cancelled = 2131361800;
    public static int account_google_continue = 2131361801;
    public static int account_google_failed = 2131361802;
    public static int account_google_login = 2131361804;

    public static int update_message = 2131362120;
    public static int update_available = 2131362116;
    public static int update_browser_unavailable = 2131362117;
    public static int update_download = 2131362118;
    public static int update_later = 2131362119;

    public static int developer_options = 2131361845;
    public static int preferences_system = 2131362054;
    public static int language_chinese = 2131361922;
    public static int language_malay = 2131361924;
    public static int language_english = 2131361923;
    public static int theme_light = 2131362112;
    public static int theme_dark = 2131362111;
    public static int setup_app_info = 2131362073;
    public static int setup_full_support = 2131362075;
    public static int setup_uninstall = 2131362079;
    public static int setup_need_android12 = 2131362077;
    public static int setup_mode_only = 2131362076;
    public static int setup_device_support = 2131362074;
    public static int setup_step = 2131362078;

    public static int phone_care = 2131362048;

    private string() {}
  }

  public static final class plurals {
    public static int focus_stopped = 2131296256;

    private plurals() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2130968584;
    public static int google_g = 2130968577;

    private drawable() {}
  }

  public static final class color {
    public static int background = 2130837506;
    public static int icon_background = 2130837509;

    private color() {}
  }

  public static final class xml {
    public static int locales = 2131558400;

    private xml() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_MivirelBoost = 2131427337;

    private style() {}
  }
}
