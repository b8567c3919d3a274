package cloud.fenrevan.evds;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099719;
        public static int splashBackground = 2131099749;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230837;
        public static int ic_launcher_foreground = 2131230838;
        public static int ic_stat_live = 2131230839;
        public static int splash = 2131230854;
        public static int splash_icon = 2131230855;
        public static int widget_background = 2131230859;

        private drawable() {}
    }

    public static final class id {
        public static int widget_cell_max = 2131296465;
        public static int widget_cell_min = 2131296466;
        public static int widget_pack = 2131296467;
        public static int widget_power = 2131296468;
        public static int widget_root = 2131296469;
        public static int widget_soc = 2131296470;
        public static int widget_spread = 2131296471;
        public static int widget_status = 2131296472;
        public static int widget_temp = 2131296473;
        public static int widget_vehicle = 2131296474;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int widget_live = 2131492918;
        public static int widget_live_small = 2131492919;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689527;
        public static int default_notification_channel_id = 2131689528;
        public static int default_notification_channel_name = 2131689529;
        public static int gcm_defaultSenderId = 2131689531;
        public static int google_api_key = 2131689532;
        public static int google_app_id = 2131689533;
        public static int google_crash_reporting_api_key = 2131689534;
        public static int google_storage_bucket = 2131689535;
        public static int package_name = 2131689537;
        public static int project_id = 2131689538;
        public static int title_activity_main = 2131689541;
        public static int widget_description = 2131689542;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        public static int WidgetReading = 2131755377;

        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131886080;
        public static int config = 2131886081;
        public static int file_paths = 2131886082;
        public static int widget_live_info = 2131886083;

        private xml() {}
    }
}
