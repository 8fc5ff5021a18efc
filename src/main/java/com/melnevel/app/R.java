package com.melnevel.app;

public final class R {
    public static final class bool {
        public static int vertexly_light_bars = 2130968578;

        private bool() {}
    }

    public static final class color {
        public static int vertexly_background = 2131034205;
        public static int vertexly_button = 2131034206;
        public static int vertexly_button_ink = 2131034207;
        public static int vertexly_icon_background = 2131034208;
        public static int vertexly_ink = 2131034209;

        private color() {}
    }

    public static final class drawable {
        public static int ic_brand_monochrome = 2131165271;
        public static int ic_notification = 2131165278;
        public static int vertexly_brand = 2131165296;

        private drawable() {}
    }

    public static final class id {
        public static int connection_brand = 2131230796;
        public static int connection_content = 2131230797;
        public static int connection_description = 2131230798;
        public static int connection_help = 2131230799;
        public static int connection_message = 2131230800;
        public static int connection_root = 2131230801;
        public static int direct_updates = 2131230809;
        public static int open_cloud = 2131230843;
        public static int update_cancel = 2131230907;
        public static int update_check = 2131230908;
        public static int update_download = 2131230909;
        public static int update_install = 2131230910;
        public static int update_status = 2131230911;
        public static int update_version = 2131230912;

        private id() {}
    }

    public static final class layout {
        public static int connection = 2131427358;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558429;
        public static int asset_statements = 2131558430;
        public static int connection_authority_help = 2131558438;
        public static int connection_browser_missing = 2131558439;
        public static int connection_cloud_description = 2131558440;
        public static int connection_open_cloud = 2131558441;
        public static int update_available = 2131558456;
        public static int update_cancel = 2131558457;
        public static int update_cancelled = 2131558458;
        public static int update_channel = 2131558459;
        public static int update_check = 2131558460;
        public static int update_check_failed = 2131558461;
        public static int update_checking = 2131558462;
        public static int update_confirm_body = 2131558464;
        public static int update_confirm_title = 2131558465;
        public static int update_current = 2131558466;
        public static int update_current_ok = 2131558467;
        public static int update_download = 2131558468;
        public static int update_download_failed = 2131558469;
        public static int update_downloading = 2131558470;
        public static int update_hint = 2131558471;
        public static int update_incompatible = 2131558472;
        public static int update_install = 2131558473;
        public static int update_install_failed = 2131558474;
        public static int update_installer_opened = 2131558475;
        public static int update_later = 2131558476;
        public static int update_notice_body = 2131558477;
        public static int update_notice_title = 2131558478;
        public static int update_permission = 2131558479;
        public static int update_permission_failed = 2131558480;
        public static int update_progress = 2131558481;
        public static int update_ready = 2131558482;
        public static int update_return = 2131558483;
        public static int update_screen_title = 2131558484;
        public static int update_shortcut = 2131558485;
        public static int update_verifying = 2131558486;

        private string() {}
    }

    public static final class style {
        public static int Theme_Vertexly_Connection = 2131624203;
        public static int Theme_Vertexly_Connection_Base = 2131624204;
        public static int Theme_Vertexly_Launcher = 2131624205;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int update_paths = 2131755011;

        private xml() {}
    }

    private R() {}
}
