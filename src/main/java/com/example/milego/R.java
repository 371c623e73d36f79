package com.example.milego;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int teal_200 = 0x7f050307;
        public static int teal_700 = 0x7f050308;
        public static int white = 0x7f05030d;
    }

    public static final class drawable {
        private drawable() {}

        public static int designed_logo = 0x7f070087;
        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;
    }

    public static final class id {
        private id() {}

        public static int btnContinue = 0x7f080059;
        public static int btnRetry = 0x7f08005a;
        public static int btnTest = 0x7f08005b;
        public static int btnWifi = 0x7f08005c;
        public static int btnWifiSettings = 0x7f08005d;
        public static int errorBox = 0x7f0800a4;
        public static int etDevicePassword = 0x7f0800a6;
        public static int progress = 0x7f08014e;
        public static int root = 0x7f08015a;
        public static int tvError = 0x7f0801c5;
        public static int tvStatus = 0x7f0801c6;
        public static int web = 0x7f0801d3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_connection = 0x7f0b001c;
        public static int activity_webview = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_MileGO = 0x7f100279;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int network_security_config = 0x7f120002;
    }
}
