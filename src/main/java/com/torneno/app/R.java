package com.torneno.app;

public final class R {
    public static final class color {
        public static final int bg_dark = 0x7f010000;
        public static final int bg_light = 0x7f010001;
        public static final int brand_accent = 0x7f010002;
        public static final int brand_primary = 0x7f010003;
        public static final int brand_secondary = 0x7f010004;
        public static final int brand_warm = 0x7f010005;
        public static final int danger_dark = 0x7f010006;
        public static final int danger_light = 0x7f010007;
        public static final int ic_launcher_background = 0x7f010008;
        public static final int primary_dark_theme = 0x7f010009;
        public static final int success_dark = 0x7f01000a;
        public static final int success_light = 0x7f01000b;
        public static final int text_dark = 0x7f01000c;
        public static final int text_light = 0x7f01000d;
        public static final int warning_dark = 0x7f01000e;
        public static final int warning_light = 0x7f01000f;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
        public static final int ic_launcher_round = 0x7f020002;
    }

    public static final class string {
        public static final int about_protocol = 0x7f030000;
        public static final int about_version = 0x7f030001;
        public static final int app_name = 0x7f030002;
        public static final int confirm_cancel = 0x7f030003;
        public static final int confirm_ok = 0x7f030004;
        public static final int connect_found = 0x7f030005;
        public static final int connect_go = 0x7f030006;
        public static final int connect_manual_hint = 0x7f030007;
        public static final int connect_manual_label = 0x7f030008;
        public static final int connect_none = 0x7f030009;
        public static final int connect_refresh = 0x7f03000a;
        public static final int connect_scan = 0x7f03000b;
        public static final int connect_scan_desc = 0x7f03000c;
        public static final int connect_scan_unavailable = 0x7f03000d;
        public static final int page_about = 0x7f03000e;
        public static final int page_appearance = 0x7f03000f;
        public static final int page_cast = 0x7f030010;
        public static final int page_connect = 0x7f030011;
        public static final int page_connection = 0x7f030012;
        public static final int page_gesture = 0x7f030013;
        public static final int page_pair = 0x7f030014;
        public static final int page_panel = 0x7f030015;
        public static final int page_remote = 0x7f030016;
        public static final int page_scan = 0x7f030017;
        public static final int page_touchpad = 0x7f030018;
        public static final int page_welcome = 0x7f030019;
        public static final int pair_bad = 0x7f03001a;
        public static final int pair_expired = 0x7f03001b;
        public static final int pair_hint = 0x7f03001c;
        public static final int pair_ok = 0x7f03001d;
        public static final int pair_retry = 0x7f03001e;
        public static final int state_connected = 0x7f03001f;
        public static final int state_disconnected = 0x7f030020;
        public static final int state_lost = 0x7f030021;
        public static final int state_reconnecting = 0x7f030022;
        public static final int welcome_help = 0x7f030023;
        public static final int welcome_start = 0x7f030024;
        public static final int welcome_subtitle = 0x7f030025;
        public static final int welcome_title = 0x7f030026;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
        public static final int AppTheme_Dark = 0x7f040001;
    }
}
