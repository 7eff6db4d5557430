package com.aldato.connect;

/**
 * Resource ids for the Honesty Connect app.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int brand       = 0x7f050021;
        public static int brand_dark  = 0x7f050022;
        public static int brand_gold  = 0x7f050023;
        public static int brand_green = 0x7f050024;
        public static int logo_bg     = 0x7f050063;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card        = 0x7f070079;
        public static int bg_field       = 0x7f07007a;
        public static int bg_nav         = 0x7f07007b;
        public static int bg_screen      = 0x7f07007c;
        public static int bg_wordmark    = 0x7f07007d;
        public static int ic_launcher_mark = 0x7f070095;
        public static int ic_stat        = 0x7f07009e;
        public static int logo_wordmark  = 0x7f0700a0;
    }

    public static final class id {
        private id() {}
        public static int accept           = 0x7f08000f;
        public static int add_card         = 0x7f080045;
        public static int alert_body       = 0x7f080047;
        public static int alert_ok         = 0x7f080048;
        public static int alert_title      = 0x7f080049;
        public static int alerts_switch    = 0x7f08004a;
        public static int app_shell        = 0x7f080050;
        public static int bottom_nav       = 0x7f08005e;
        public static int calendar_list    = 0x7f080061;
        public static int chat_box         = 0x7f08006a;
        public static int chat_input       = 0x7f08006b;
        public static int chat_log         = 0x7f08006c;
        public static int chat_scroll      = 0x7f08006d;
        public static int chat_send        = 0x7f08006e;
        public static int chat_title       = 0x7f08006f;
        public static int code             = 0x7f080078;
        public static int create_account   = 0x7f080084;
        public static int credit_balance   = 0x7f080085;
        public static int desk_chat        = 0x7f080094;
        public static int desk_email       = 0x7f080095;
        public static int desk_invite      = 0x7f080096;
        public static int desk_invoice     = 0x7f080097;
        public static int desk_label       = 0x7f080098;
        public static int desk_links       = 0x7f080099;
        public static int desk_new_code    = 0x7f08009a;
        public static int desk_open_admin  = 0x7f08009b;
        public static int desk_phones      = 0x7f08009c;
        public static int desk_refresh     = 0x7f08009d;
        public static int desk_status      = 0x7f08009e;
        public static int desk_text_android = 0x7f08009f;
        public static int desk_tools       = 0x7f0800a0;
        public static int desk_waiting     = 0x7f0800a1;
        public static int desk_windows     = 0x7f0800a2;
        public static int email            = 0x7f0800b8;
        public static int gate_status      = 0x7f0800d2;
        public static int google_sign_in   = 0x7f0800d6;
        public static int home_credits     = 0x7f0800e0;
        public static int home_hello       = 0x7f0800e1;
        public static int home_next        = 0x7f0800e2;
        public static int invite_box       = 0x7f0800ed;
        public static int invite_title     = 0x7f0800ee;
        public static int invoice_amount   = 0x7f0800ef;
        public static int invoice_desc     = 0x7f0800f0;
        public static int invoice_email    = 0x7f0800f1;
        public static int login_box        = 0x7f080101;
        public static int name             = 0x7f08013d;
        public static int nav_alerts       = 0x7f08013e;
        public static int nav_calendar     = 0x7f08013f;
        public static int nav_credits      = 0x7f080140;
        public static int nav_desk         = 0x7f080141;
        public static int nav_home         = 0x7f080142;
        public static int nav_share        = 0x7f080143;
        public static int note_list        = 0x7f08014f;
        public static int package_list     = 0x7f080165;
        public static int panel_alerts     = 0x7f080167;
        public static int panel_calendar   = 0x7f080168;
        public static int panel_credits    = 0x7f080169;
        public static int panel_desk       = 0x7f08016a;
        public static int panel_gate       = 0x7f08016b;
        public static int panel_home       = 0x7f08016c;
        public static int panel_share      = 0x7f08016d;
        public static int password         = 0x7f080173;
        public static int sign_in          = 0x7f0801a5;
        public static int sign_out         = 0x7f0801a6;
        public static int signed_email     = 0x7f0801a7;
        public static int signed_in        = 0x7f0801a8;
        public static int start            = 0x7f0801bb;
        public static int status           = 0x7f0801c1;
        public static int stop             = 0x7f0801c2;
        public static int update_body      = 0x7f0801fb;
        public static int update_card      = 0x7f0801fc;
        public static int update_install   = 0x7f0801fd;
        public static int update_title     = 0x7f0801fe;
        public static int version_label    = 0x7f080200;
    }

    public static final class layout {
        private layout() {}
        public static int activity_alert   = 0x7f0b001c;
        public static int activity_main    = 0x7f0b001d;
        public static int include_wordmark = 0x7f0b0030;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name        = 0x7f0f001c;
        public static int share_channel   = 0x7f0f00a4;
        public static int share_notice    = 0x7f0f00a5;
        public static int stop            = 0x7f0f00a9;
    }

    public static final class style {
        private style() {}
        public static int Theme_HonestyConnect = 0x7f100227;
        public static int Widget_Honesty_Button = 0x7f10033d;
        public static int Widget_Honesty_Nav = 0x7f10033e;
        public static int Widget_Honesty_Text = 0x7f10033f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
    }
}
