/*
 * Declares the callback through which the RTC layer delivers media: captured and playback audio
 * frames, playback volume, remote video frames and first-frame time, plus the join result and the
 * chat-type switch result. TYRtcManager.initRTC registers an implementation alongside the event
 * and track callbacks. The two nested classes are plain field holders with no logic.
 */
package com.velriria.multimodal_dialog.alirtc.callback;

import com.alivc.rtc.AliRtcEngine;

/**
 * RTC 音视频数据及媒体状态回调。
 */
public interface IRTCExternalCallback {
    /**
     * 采集音频帧
     */
    void RTCCapturedAudioFrameCallback(RTCAudioFrame frame);

    /**
     * 播放音频帧
     */
    void RTCPlaybackAudioFrameCallback(RTCAudioFrame frame);

    /**
     * 播放音量，totalVolume 0..255
     */
    void RTCPlaybackAudioVolumeCallback(int audioVolume);

    /**
     * 远端视频帧
     */
    void RTCVideoFrameCallback(RTCVideoFrame frame);

    /**
     * 远端视频首帧，timeCost 毫秒
     */
    void RTCFirstFrameCallback(int timeCost);

    /**
     * 加入频道结果，0 为成功
     */
    void RTCJoinChannelResult(int result);

    /**
     * 音视频模式切换结果（本地视频发布状态变化）
     */
    void RTCSwitchChatTypeResult(boolean result);

    /**
     * Copy of AliRtcEngine.AliRtcAudioFrame; data shares the engine frame's array.
     */
    public static class RTCAudioFrame {
        public long dataPtr;
        /**
         * Because the array is shared, writing into it also changes the engine frame, so copy it
         * before altering the bytes.
         */
        public byte[] data;
        public int numSamples;
        public int bytesPerSample;
        public int numChannels;
        public int samplesPerSec;
        public int sampleRate;
    }

    /**
     * Copy of AliRtcEngine.AliRtcVideoSample; data and matrix share the sample's arrays.
     */
    public static class RTCVideoFrame {
        public byte[] data;
        public long dataFrameY;
        public long dataFrameU;
        public long dataFrameV;
        public int strideY;
        public int strideU;
        public int strideV;
        public int width;
        public int height;
        public AliRtcEngine.AliRtcVideoFormat format;
        /**
         * Shared with the sample like data, so copy it before modifying.
         */
        public float[] matrix;
        public int rotate;
        public long extraData;
        public long glContex;
    }
}
