package com.valvivio.gun.resources;

public final class R {
    private R() {}

    public static final class drawable {

        public static final int ic_launcher = 0x7f060007;
        public static final int notify_icon_small = 0x7f060013;

        private drawable() {}
    }

    public static final class string {

        public static final int action_settings = 0x7f0b0000;
        public static final int app_name = 0x7f0b0001;
        public static final int hello_world = 0x7f0b0023;

        private string() {}
    }

    public static final class xml {

        public static final int file_paths = 0x7f0e0000;
        public static final int upgrade_file_paths = 0x7f0e0001;

        private xml() {}
    }

}
