package com.elrolix.app;

public final class BuildConfig {
    public static final String CHANNEL = "sideload";
    public static final boolean STORE = true;
    public static final String START_URL = "https://webapp.example/";
    public static final int VERSION_CODE = 3104;
    public static final String VERSION_NAME = "0.31.4";
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.elrolix.app";
    public static final boolean DEBUG = false;
}
