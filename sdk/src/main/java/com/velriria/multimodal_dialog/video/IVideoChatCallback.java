/*
 * Receives video chat failures as an error code and message; VideoChatManager.start reports
 * through it.
 */
package com.velriria.multimodal_dialog.video;

/**
 * 视频通话错误回调
 */
public interface IVideoChatCallback {
    void onError(int errorCode, String errorMsg);
}
