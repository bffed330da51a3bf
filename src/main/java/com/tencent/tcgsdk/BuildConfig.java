package com.tencent.tcgsdk;

public final class BuildConfig {
    public static final boolean DEBUG         = false;
    public static final String  APPLICATION_ID      = "com.tencent.tcgsdk";
    public static final String  BUILD_TYPE    = "release";
    public static final String  FLAVOR        = "";
    public static final String  GIT_COMMIT    = "711694b";
    public static final String  VERSION       = "1.2.4.24";
    public static final int     VERSION_CODE  = 24;
    public static final String  VERSION_NAME  = "1.2.4";
    public static final String  BUILD_TIME    = "20210816_1823";
    public static final String  DEBUG_LEVEL   = "4";
}
