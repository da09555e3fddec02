package selrero.cauto.help;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_apps_segment_left_on = 0x7f070079;
        public static int bg_apps_segment_off = 0x7f07007a;
        public static int bg_apps_segment_right_on = 0x7f07007b;
        public static int bg_apps_segment_track = 0x7f07007c;
        public static int bg_copy_ripple = 0x7f07007d;
        public static int bg_ip_panel = 0x7f07007e;
        public static int ic_back = 0x7f07008d;
        public static int ic_bell = 0x7f07008e;
        public static int ic_copy = 0x7f070097;
        public static int ic_refresh = 0x7f0700a0;
        public static int ic_settings = 0x7f0700a2;
    }

    public static final class id {
        private id() {}

        public static int appCheck = 0x7f08004a;
        public static int appIcon = 0x7f08004b;
        public static int appLabel = 0x7f08004c;
        public static int appPackage = 0x7f08004d;
        public static int appsBottomBar = 0x7f08004e;
        public static int appsCategoryToggle = 0x7f08004f;
        public static int appsCount = 0x7f080050;
        public static int appsEmpty = 0x7f080051;
        public static int appsList = 0x7f080052;
        public static int btnAppsInstalled = 0x7f080061;
        public static int btnAppsSystem = 0x7f080062;
        public static int btnCopyApps = 0x7f080063;
        public static int btnCopyOne = 0x7f080064;
        public static int btnDate = 0x7f080065;
        public static int btnDetailBack = 0x7f080066;
        public static int btnNext = 0x7f080067;
        public static int btnPrev = 0x7f080068;
        public static int btnRecheck = 0x7f080069;
        public static int btnRefreshApps = 0x7f08006a;
        public static int btnRefreshNews = 0x7f08006b;
        public static int cbSelectAllApps = 0x7f08006e;
        public static int selreroDetailHost = 0x7f08007e;
        public static int selreroListRoot = 0x7f08007f;
        public static int selreroStatus = 0x7f080080;
        public static int detailTitle = 0x7f08009b;
        public static int detailWeb = 0x7f08009c;
        public static int ipv4 = 0x7f0800e2;
        public static int ipv6Device = 0x7f0800e3;
        public static int ipv6Server = 0x7f0800e4;
        public static int localIp = 0x7f0800f4;
        public static int newsCategory = 0x7f080138;
        public static int newsDate = 0x7f080139;
        public static int newsExcerpt = 0x7f08013a;
        public static int newsImage = 0x7f08013b;
        public static int newsList = 0x7f08013c;
        public static int newsTitle = 0x7f08013d;
        public static int newsViews = 0x7f08013e;
        public static int pageLabel = 0x7f080158;
        public static int pager = 0x7f080159;
        public static int paginationBar = 0x7f08015a;
        public static int pinnedBar = 0x7f080166;
        public static int pinnedTitle = 0x7f080167;
        public static int publicIp = 0x7f08016e;
        public static int tabs = 0x7f0801b2;
        public static int timeDevice = 0x7f0801d1;
        public static int timeIp = 0x7f0801d2;
        public static int tzDevice = 0x7f0801e5;
        public static int tzIp = 0x7f0801e6;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int fragment_apps = 0x7f0b002d;
        public static int fragment_selrero = 0x7f0b002e;
        public static int fragment_ip = 0x7f0b002f;
        public static int fragment_news_detail = 0x7f0b0030;
        public static int item_app = 0x7f0b0033;
        public static int item_news_card = 0x7f0b0034;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int apps_copied = 0x7f0f001e;
        public static int apps_copied_drop_system = 0x7f0f001f;
        public static int apps_copied_no_icons = 0x7f0f0020;
        public static int apps_copied_one = 0x7f0f0021;
        public static int apps_copy_empty = 0x7f0f0022;
        public static int apps_copy_failed = 0x7f0f0023;
        public static int apps_copy_none_selected = 0x7f0f0024;
        public static int apps_count = 0x7f0f0025;
        public static int apps_empty = 0x7f0f0026;
        public static int apps_loading = 0x7f0f0027;
        public static int apps_select_all = 0x7f0f0028;
        public static int apps_tab_installed = 0x7f0f0029;
        public static int apps_tab_system = 0x7f0f002a;
        public static int btn_back = 0x7f0f0031;
        public static int btn_copy_all = 0x7f0f0032;
        public static int btn_copy_one = 0x7f0f0033;
        public static int btn_date_settings = 0x7f0f0034;
        public static int btn_recheck = 0x7f0f0035;
        public static int btn_refresh_apps = 0x7f0f0036;
        public static int btn_refresh_news = 0x7f0f0037;
        public static int copied = 0x7f0f0043;
        public static int detail_error = 0x7f0f0044;
        public static int label_ipv4 = 0x7f0f004d;
        public static int label_ipv6_device = 0x7f0f004e;
        public static int label_ipv6_server = 0x7f0f004f;
        public static int label_local = 0x7f0f0050;
        public static int label_public = 0x7f0f0051;
        public static int label_time_device = 0x7f0f0052;
        public static int label_time_server = 0x7f0f0053;
        public static int label_tz_device = 0x7f0f0054;
        public static int label_tz_server = 0x7f0f0055;
        public static int loading = 0x7f0f0056;
        public static int news_empty = 0x7f0f00bb;
        public static int news_error = 0x7f0f00bc;
        public static int news_loading = 0x7f0f00bd;
        public static int news_views = 0x7f0f00be;
        public static int none = 0x7f0f00bf;
        public static int page_label = 0x7f0f00c0;
        public static int page_next = 0x7f0f00c1;
        public static int page_prev = 0x7f0f00c2;
        public static int pinned_empty = 0x7f0f00c8;
        public static int tab_apps = 0x7f0f00d0;
        public static int tab_selrero = 0x7f0f00d1;
        public static int tab_ip = 0x7f0f00d2;
        public static int unknown = 0x7f0f00d3;
    }

    public static final class style {
        private style() {}

        public static int Theme_KiemTraIp = 0x7f100227;
        public static int Widget_CAutoHelper_Button = 0x7f100330;
    }
}
