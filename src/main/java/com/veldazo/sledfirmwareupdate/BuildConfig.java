package com.veldazo.sledfirmwareupdate;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.veldazo.sledfirmwareupdate";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Oem";
    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "2.6";
}
