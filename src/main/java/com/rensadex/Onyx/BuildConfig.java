package com.rensadex.Onyx;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zendara.TotalineEZ3";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "totaline";
    public static final int VERSION_CODE = 4308;
    public static final String VERSION_NAME = "1.2.0";
}
