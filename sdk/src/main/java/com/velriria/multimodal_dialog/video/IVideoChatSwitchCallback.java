/*
 * Receives whether a switch between audio and audio-and-video chat succeeded, with a message.
 */
package com.velriria.multimodal_dialog.video;

/**
 * 音频/视频通话模式切换结果
 */
public interface IVideoChatSwitchCallback {
    void onSwitchChatTypeResult(boolean result, String msg);
}
