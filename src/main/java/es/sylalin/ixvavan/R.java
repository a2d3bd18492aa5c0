package es.sylalin.ixvavan;

public final class R
{
    private R() {}

    public static final class array {
        private array() {}
        public static int bundled_libs = 2130771968;
        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;
    }

    public static final class string {
        private string() {}
        public static int bundle_local_qt_libs = 2131296257;
        public static int fatal_error_msg = 2131296283;
        public static int static_init_classes = 2131296285;
        public static int system_libs_prefix = 2131296287;
        public static int use_local_qt_libs = 2131296288;
    }

    public static final class xml {
        private xml() {}
        public static int qtprovider_paths = 2131492865;
    }
}
