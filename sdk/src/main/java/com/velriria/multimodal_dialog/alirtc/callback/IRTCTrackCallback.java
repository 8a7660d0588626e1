package com.velriria.multimodal_dialog.alirtc.callback;

/**
 * RTC 过程日志回调。level 取 android.util.Log 的级别（如 Log.DEBUG=3、Log.ERROR=6）。
 */
public interface IRTCTrackCallback {
    void onConvEventTrackCallback(int level, String message);
}
