package com.weltenia.remotestacktrace;

public final class R {
    private R() {}

    public static final class bool {
    public static final int LIB_GCM_IS_UNITY=0x7f050001;

        private bool() {}
    }
    public static final class drawable {
    public static final int bg_color=0x7f08008d;

        private drawable() {}
    }
    public static final class style {
    public static final int weltenia_AppBaseTheme=0x7f130256;
    public static final int weltenia_AppTheme=0x7f130257;
    public static final int weltenia_Translucent=0x7f130258;

        private style() {}
    }
}
