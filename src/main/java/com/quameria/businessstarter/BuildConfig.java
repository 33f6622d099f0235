package com.quameria.businessstarter;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quameria.businessstarter.preview";
    public static final String BS_API_BASE = "https://backend.example/api/bs";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "2.0.0-preview.57.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
