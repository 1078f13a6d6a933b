package com.zenrimex.cnportable;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fullscreenBackgroundColor = 0x7f04027b;

        public static int fullscreenTextColor = 0x7f04027c;
    }

    public static final class color {
        private color() {}

        public static int black_overlay = 0x7f060029;

        public static int ic_launcher_background = 0x7f060075;

        public static int light_blue_600 = 0x7f060077;

        public static int light_blue_900 = 0x7f060078;

        public static int light_blue_A200 = 0x7f060079;

        public static int light_blue_A400 = 0x7f06007a;

        public static int possible_result_points = 0x7f0603c6;

        public static int primaryColor = 0x7f0603c8;

        public static int primaryDarkColor = 0x7f0603c9;

        public static int primaryLightColor = 0x7f0603ca;

        public static int primaryTextColor = 0x7f0603cb;

        public static int result_points = 0x7f0603d4;

        public static int result_view = 0x7f0603d5;

        public static int secondaryColor = 0x7f0603d8;

        public static int secondaryDarkColor = 0x7f0603d9;

        public static int secondaryLightColor = 0x7f0603da;

        public static int secondaryTextColor = 0x7f0603db;

        public static int status_text = 0x7f0603e0;

        public static int transparent = 0x7f0603e9;

        public static int viewfinder_laser = 0x7f0603ec;

        public static int viewfinder_mask = 0x7f0603ed;

        public static int windowBackground = 0x7f0603ee;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f070051;

        public static int activity_vertical_margin = 0x7f070052;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f08016d;

        public static int ic_launcher_background_round = 0x7f08016e;

        public static int ic_launcher_foreground = 0x7f08016f;

        public static int ic_logo = 0x7f080170;
    }

    public static final class id {
        private id() {}

        public static int adsRl = 0x7f09004c;

        public static int appLogo = 0x7f09005d;

        public static int name = 0x7f090172;

        public static int native_outer_view = 0x7f090173;

        public static int website = 0x7f09025d;
    }

    public static final class layout {
        private layout() {}

        public static int activity_rsplash = 0x7f0c001c;

        public static int feed_native_listview_item = 0x7f0c002f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f110063;

        public static int dummy_button = 0x7f11010b;

        public static int dummy_content = 0x7f11010c;

        public static int title_activity_rsplash = 0x7f11046b;
    }

    public static final class style {
        private style() {}

        public static int Theme_PCRemote = 0x7f12037a;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] FullscreenAttrs = { 0x7f04027b, 0x7f04027c };

        public static int FullscreenAttrs_fullscreenBackgroundColor = 0x00000000;

        public static int FullscreenAttrs_fullscreenTextColor = 0x00000001;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f140001;

        public static int network_security_config = 0x7f140007;
    }
}
