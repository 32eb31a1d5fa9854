package ru.ellalin.tsd;

/** Generated class stub. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_navy = 2131034145;
        public static int ic_launcher_background = 2131034177;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo = 2131165298;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
