/*
 * Exposes the SDK version and compile time strings that the build writes into BuildConfig.
 */
package com.velriria.multimodal_dialog.util;

import com.velriria.multimodal_dialog_sdk.BuildConfig;

public class VersionUtil {
    public static String getVersion() {
        return BuildConfig.MULTI_SDK_VERSION;
    }

    public static String getCompileTime() {
        return BuildConfig.COMPILE_TIME;
    }
}
