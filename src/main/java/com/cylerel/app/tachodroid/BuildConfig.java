package com.cylerel.app.tachodroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cylerel.com.app.tachodroid";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.2.0 QS";
    public static final int VERSION_CODE = 55;
}
