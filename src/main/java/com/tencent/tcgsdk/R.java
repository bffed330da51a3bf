package com.tencent.tcgsdk;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int pref_speakerphone_default = 0x7f1000fe;
        public static final int pref_speakerphone_key = 0x7f100100;
        public static final int pref_speakerphone_dlg = 0x7f1000ff;
        public static final int pref_speakerphone_title = 0x7f100101;
        public static final int app_name = 0x7f10001d;
    }

    public static final class drawable {
        private drawable() {}

        public static final int cursor = 0x7f070069;
    }
}
