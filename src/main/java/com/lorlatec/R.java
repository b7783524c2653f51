package com.lorlatec;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int ui_001 = 0x7f0a0026;
        public static int ui_002 = 0x7f0a0027;
        public static int ui_003 = 0x7f0a0028;
        public static int ui_004 = 0x7f0a0029;
        public static int ui_005 = 0x7f0a002a;
        public static int ui_006 = 0x7f0a002b;
        public static int ui_007 = 0x7f0a002c;
        public static int ui_008 = 0x7f0a002d;
        public static int ui_009 = 0x7f0a002e;
        public static int ui_010 = 0x7f0a002f;
        public static int ui_011 = 0x7f0a0030;
        public static int ui_012 = 0x7f0a0031;
        public static int ui_013 = 0x7f0a0032;
        public static int ui_014 = 0x7f0a0033;
        public static int ui_015 = 0x7f0a0034;
        public static int ui_016 = 0x7f0a0035;
        public static int ui_017 = 0x7f0a0036;
        public static int ui_018 = 0x7f0a0037;
        public static int ui_019 = 0x7f0a0038;
        public static int ui_020 = 0x7f0a0039;
        public static int ui_021 = 0x7f0a003a;
        public static int ui_022 = 0x7f0a003b;
        public static int ui_023 = 0x7f0a003c;
        public static int ui_024 = 0x7f0a003d;
        public static int ui_025 = 0x7f0a003e;
        public static int ui_026 = 0x7f0a003f;
        public static int ui_027 = 0x7f0a0040;
        public static int ui_028 = 0x7f0a0041;
        public static int ui_029 = 0x7f0a0042;
        public static int ui_030 = 0x7f0a0043;
        public static int ui_031 = 0x7f0a0044;
        public static int ui_032 = 0x7f0a0045;
        public static int ui_033 = 0x7f0a0046;
        public static int ui_034 = 0x7f0a0047;
        public static int ui_035 = 0x7f0a0048;
        public static int ui_036 = 0x7f0a0049;
        public static int ui_037 = 0x7f0a004a;
        public static int ui_038 = 0x7f0a004b;
        public static int ui_039 = 0x7f0a004c;
        public static int ui_040 = 0x7f0a004d;
        public static int ui_041 = 0x7f0a004e;
        public static int ui_042 = 0x7f0a004f;
        public static int ui_043 = 0x7f0a0050;
        public static int ui_044 = 0x7f0a0051;
        public static int ui_045 = 0x7f0a0052;
        public static int ui_046 = 0x7f0a0053;
        public static int ui_047 = 0x7f0a0054;
        public static int ui_048 = 0x7f0a0055;
        public static int ui_049 = 0x7f0a0056;
        public static int ui_050 = 0x7f0a0057;
        public static int ui_051 = 0x7f0a0058;
        public static int ui_052 = 0x7f0a0059;
        public static int ui_053 = 0x7f0a005a;
        public static int ui_054 = 0x7f0a005b;
        public static int ui_055 = 0x7f0a005c;
        public static int ui_056 = 0x7f0a005d;
        public static int ui_057 = 0x7f0a005e;
        public static int ui_058 = 0x7f0a005f;
        public static int ui_059 = 0x7f0a0060;
        public static int ui_060 = 0x7f0a0061;
        public static int ui_061 = 0x7f0a0062;
        public static int ui_062 = 0x7f0a0063;
        public static int ui_063 = 0x7f0a0064;
        public static int ui_064 = 0x7f0a0065;
        public static int ui_065 = 0x7f0a0066;
        public static int ui_066 = 0x7f0a0067;
        public static int ui_067 = 0x7f0a0068;
        public static int ui_068 = 0x7f0a0069;
        public static int ui_069 = 0x7f0a006a;
        public static int ui_070 = 0x7f0a006b;
        public static int ui_071 = 0x7f0a006c;
        public static int ui_072 = 0x7f0a006d;
        public static int ui_073 = 0x7f0a006e;
        public static int ui_074 = 0x7f0a006f;
        public static int ui_075 = 0x7f0a0070;
        public static int ui_076 = 0x7f0a0071;
        public static int ui_077 = 0x7f0a0072;
        public static int ui_078 = 0x7f0a0073;
        public static int ui_079 = 0x7f0a0074;
        public static int ui_080 = 0x7f0a0075;
        public static int ui_081 = 0x7f0a0076;
        public static int ui_082 = 0x7f0a0077;
        public static int ui_083 = 0x7f0a0078;
        public static int ui_084 = 0x7f0a0079;
        public static int ui_085 = 0x7f0a007a;
        public static int ui_086 = 0x7f0a007b;
        public static int ui_087 = 0x7f0a007c;
        public static int ui_088 = 0x7f0a007d;
        public static int ui_089 = 0x7f0a007e;
        public static int ui_090 = 0x7f0a007f;
        public static int ui_091 = 0x7f0a0080;
        public static int ui_092 = 0x7f0a0081;
        public static int ui_093 = 0x7f0a0082;
        public static int ui_094 = 0x7f0a0083;
        public static int ui_095 = 0x7f0a0084;
        public static int ui_096 = 0x7f0a0085;
        public static int ui_097 = 0x7f0a0086;
        public static int ui_098 = 0x7f0a0087;
        public static int ui_099 = 0x7f0a0088;
        public static int ui_100 = 0x7f0a0089;
        public static int ui_101 = 0x7f0a008a;
        public static int ui_102 = 0x7f0a008b;
        public static int ui_103 = 0x7f0a008c;
        public static int ui_104 = 0x7f0a008d;
        public static int ui_105 = 0x7f0a008e;
        public static int ui_107 = 0x7f0a008f;
        public static int ui_108 = 0x7f0a0090;
        public static int ui_110 = 0x7f0a0091;
        public static int ui_111 = 0x7f0a0092;
        public static int ui_112 = 0x7f0a0093;
        public static int ui_113 = 0x7f0a0094;
        public static int support_logs_title = 0x7f0a0020;
        public static int support_logs_help = 0x7f0a001f;
        public static int support_copy_email = 0x7f0a001c;
        public static int support_email_copied = 0x7f0a001d;
        public static int support_intro = 0x7f0a001e;
        public static int support_mail_subject = 0x7f0a0022;
        public static int support_mail_body = 0x7f0a0021;
        public static int support_no_email = 0x7f0a0024;
        public static int support_no_browser = 0x7f0a0023;
        public static int support_open_failed = 0x7f0a0025;

        private string() {}
    }

    public static final class xml {
        public static int update_paths = 0x7f0d0000;

        private xml() {}
    }

    public static final class drawable {
        public static int bridge_logo = 0x7f050000;
        public static int launcher_background = 0x7f05001c;
        public static int launcher_foreground = 0x7f05001d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class anim {
        public static int drawer_enter = 0x7f010000;
        public static int drawer_exit = 0x7f010001;
        public static int popup_enter = 0x7f010002;
        public static int popup_exit = 0x7f010003;

        private anim() {}
    }

    public static final class style {
        public static int BridgeTheme = 0x7f0b0004;
        public static int BridgeDrawerTheme = 0x7f0b0002;
        public static int BridgeDialog = 0x7f0b0000;
        public static int BridgeDrawerAnimation = 0x7f0b0001;
        public static int BridgePopupAnimation = 0x7f0b0003;

        private style() {}
    }
}
