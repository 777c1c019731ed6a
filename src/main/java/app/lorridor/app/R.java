package app.lorridor.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034183;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165304;
        public static int ic_launcher_foreground = 2131165305;
        public static int ic_publication_browser_back = 2131165306;
        public static int ic_publication_browser_globe = 2131165307;
        public static int ic_publication_browser_page = 2131165308;
        public static int ic_publication_browser_reload = 2131165309;
        public static int ic_stat_notification = 2131165310;
        public static int next_event_widget_action = 2131165312;
        public static int next_event_widget_background = 2131165313;
        public static int splash = 2131165327;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_action = 2131230946;
        public static int widget_detail = 2131230947;
        public static int widget_root = 2131230948;
        public static int widget_state = 2131230949;
        public static int widget_time = 2131230950;
        public static int widget_title = 2131230951;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int next_event_widget = 2131427363;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623994;
        public static int gcm_defaultSenderId = 2131624002;
        public static int google_api_key = 2131624003;
        public static int google_app_id = 2131624004;
        public static int google_crash_reporting_api_key = 2131624005;
        public static int google_storage_bucket = 2131624006;
        public static int package_name = 2131624078;
        public static int project_id = 2131624079;
        public static int publication_browser_back = 2131624080;
        public static int publication_browser_copy_link = 2131624081;
        public static int publication_browser_could_not_open = 2131624082;
        public static int publication_browser_drag = 2131624083;
        public static int publication_browser_link_copied = 2131624084;
        public static int publication_browser_menu = 2131624085;
        public static int publication_browser_open_external = 2131624086;
        public static int publication_browser_reader = 2131624087;
        public static int publication_browser_reader_exit = 2131624088;
        public static int publication_browser_reader_unavailable = 2131624089;
        public static int publication_browser_reload = 2131624090;
        public static int title_activity_main = 2131624103;
        public static int widget_empty = 2131624106;
        public static int widget_explore = 2131624107;
        public static int widget_find_event = 2131624108;
        public static int widget_no_event = 2131624109;
        public static int widget_register = 2131624110;
        public static int widget_sign_in_action = 2131624111;
        public static int widget_sign_in_detail = 2131624112;
        public static int widget_sign_in_title = 2131624113;
        public static int widget_signed_out = 2131624114;
        public static int widget_suggestion = 2131624115;
        public static int widget_ticket = 2131624116;
        public static int widget_view = 2131624117;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int next_event_widget_info = 2131820547;

        private xml() {
        }
    }
}
