package com.velriria.multimodal_dialog.alirtc.callback;

/**
 * RTC 事件回调：错误/状态、SEI、DataChannel 消息。
 */
public interface IRTCEventCallback {
    /**
     * Errors and status reports. msg is a tag ("networkQuality", "AliRtcStats", ...), code its
     * value; info carries extra text and may be null.
     */
    void RTCErrorCallback(String msg, int code, String info);

    /**
     * SEI 信息：数字人状态与序号
     */
    void RTCSEICallback(long avatarStatus, long sequenceId);

    /**
     * DataChannel 收到的消息（UTF-8 解码后）
     */
    void RTCDataChannelCallback(String message);
}
