package com.lanvavo.diguogameshow;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ui_x = 0x7f08039d;

        private drawable() {
        }
    }

    public static final class id {
        public static int bg = 0x7f0a0070;
        public static int content = 0x7f0a011c;
        public static int icon = 0x7f0a01ef;
        public static int install = 0x7f0a01fa;
        public static int native_cta = 0x7f0a0344;
        public static int native_main_image = 0x7f0a0347;
        public static int native_text = 0x7f0a034e;
        public static int native_title = 0x7f0a034f;
        public static int title = 0x7f0a045b;

        private id() {
        }
    }

    public static final class layout {
        public static int banner = 0x7f0d001e;
        public static int nativead = 0x7f0d00fb;

        private layout() {
        }
    }
}
