/*
 * Holds the RTC audio settings in one mutable object. Internal audio is on by default, volume
 * detection is off, and the capture observe config is null. The playback observer config (48 kHz
 * mono) and the external stream config (16 kHz mono) are built once in the constructor and
 * returned by reference by their getters; their fields are final and have no setters, so the
 * returned objects are the only way to change them. toString prints every setting, reducing each
 * observer config to its sample rate and channel count.
 */
package com.velriria.multimodal_dialog.data.request;

import com.alivc.rtc.AliRtcEngine;

/**
 * RTC 音频配置，由 TYRtcEngine.configParams 在入会前读取。
 */
public class TYRtcConfig {
    // true：RTC 内部采集/播放；false：外部推送音频（externalAudioStreamConfig）
    private boolean useRtcInternalAudio = true;
    // 是否开启播放音量检测
    private boolean enableVolumeDetection = false;
    // 采集音频观测配置，null 表示不观测采集音频（仅内部音频时生效）
    private AliRtcEngine.AliRtcAudioFrameObserverConfig audioCaptureObserveConfig = null;
    // 播放音频观测配置，48kHz 单声道
    private final AliRtcEngine.AliRtcAudioFrameObserverConfig audioPlaybackObserveConfig;
    // 外部音频流配置，16kHz 单声道（SDK 推送的麦克风音频）
    private final AliRtcEngine.AliRtcExternalAudioStreamConfig externalAudioStreamConfig;
    // 只订阅数字人的音视频流
    private boolean subscribeAvatarMediaOnly = true;

    /**
     * Both final configs have to be built here. toString reads externalAudioStreamConfig without a
     * null check, so that object must always exist.
     */
    public TYRtcConfig() {
        audioPlaybackObserveConfig = new AliRtcEngine.AliRtcAudioFrameObserverConfig();
        audioPlaybackObserveConfig.sampleRate = 48000;
        audioPlaybackObserveConfig.channels = 1;
        externalAudioStreamConfig = new AliRtcEngine.AliRtcExternalAudioStreamConfig();
        externalAudioStreamConfig.sampleRate = 16000;
        externalAudioStreamConfig.channels = 1;
    }

    public boolean isUseRtcInternalAudio() {
        return useRtcInternalAudio;
    }

    public void setUseRtcInternalAudio(boolean useRtcInternalAudio) {
        this.useRtcInternalAudio = useRtcInternalAudio;
    }

    public boolean isEnableVolumeDetection() {
        return enableVolumeDetection;
    }

    public void setEnableVolumeDetection(boolean enableVolumeDetection) {
        this.enableVolumeDetection = enableVolumeDetection;
    }

    public AliRtcEngine.AliRtcAudioFrameObserverConfig getAudioCaptureObserveConfig() {
        return audioCaptureObserveConfig;
    }

    public AliRtcEngine.AliRtcAudioFrameObserverConfig getAudioPlaybackObserveConfig() {
        return audioPlaybackObserveConfig;
    }

    public AliRtcEngine.AliRtcExternalAudioStreamConfig getExternalAudioStreamConfig() {
        return externalAudioStreamConfig;
    }

    public boolean isSubscribeAvatarMediaOnly() {
        return subscribeAvatarMediaOnly;
    }

    /**
     * Returns the literal "null" for a missing config, so toString can print the capture observer,
     * which starts out null, without a NullPointerException.
     */
    private static String observeConfigString(AliRtcEngine.AliRtcAudioFrameObserverConfig config) {
        if (config == null) {
            return "null";
        }
        return "{sampleRate=" + config.sampleRate + ", channels=" + config.channels + "}";
    }

    @Override
    public String toString() {
        // externalAudioStreamConfig is formatted inline rather than through observeConfigString
        // because it is a different type, AliRtcExternalAudioStreamConfig.
        return "TYRtcConfig{"
                + "useRtcInternalAudio=" + useRtcInternalAudio
                + ", enableVolumeDetection=" + enableVolumeDetection
                + ", audioCaptureObserveConfig=" + observeConfigString(audioCaptureObserveConfig)
                + ", audioPlaybackObserveConfig=" + observeConfigString(audioPlaybackObserveConfig)
                + ", externalAudioStreamConfig={sampleRate=" + externalAudioStreamConfig.sampleRate
                + ", channels=" + externalAudioStreamConfig.channels + "}"
                + ", subscribeAvatarMediaOnly=" + subscribeAvatarMediaOnly
                + "}";
    }
}
