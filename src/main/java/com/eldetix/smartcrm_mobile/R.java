package com.eldetix.smartcrm_mobile;

public final class R {

    private R() {
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int launch_background = 2131230837;
    }

    public static final class style {
        public static int LaunchTheme = 2131755171;
        public static int NormalTheme = 2131755172;

        private style() {
        }
    }
}
