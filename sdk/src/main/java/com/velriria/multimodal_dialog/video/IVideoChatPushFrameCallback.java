package com.velriria.multimodal_dialog.video;

/**
 * 外部视频帧推送结果：success 为 true 时 code 为 0，否则为错误码
 */
public interface IVideoChatPushFrameCallback {
    void onPushFrameResult(boolean success, int code);
}
