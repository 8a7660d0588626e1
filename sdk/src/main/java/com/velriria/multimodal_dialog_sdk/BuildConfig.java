package com.velriria.multimodal_dialog_sdk;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String LIBRARY_PACKAGE_NAME = "com.velriria.multimodal_dialog_sdk";
    public final static String BUILD_TYPE = "debug";
    public final static String COMPILE_TIME = "2025-09-01 16:09:25";

    public final static String MULTI_SDK_VERSION = "1.0.4";
}
