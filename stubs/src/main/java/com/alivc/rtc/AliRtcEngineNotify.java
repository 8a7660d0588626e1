// Stand-in for the RTC engine's notify callback. Lives in stubs/, is not part of the SDK.
package com.alivc.rtc;

/** Remote-side notifications. Every method is a no-op; subclasses override what they need. */
public class AliRtcEngineNotify {
    public void onFirstVideoFrameReceived(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack, int timeCost) {
    }

    public void onAliRtcStats(AliRtcEngine.AliRtcStats stats) {
    }

    public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack,
                                             AliRtcEngine.AliRtcVideoTrack videoTrack) {
    }

    public void onRemoteUserOffLineNotify(String uid, AliRtcEngine.AliRtcUserOfflineReason reason) {
    }

    public void onMediaExtensionMsgReceived(String uid, int payloadType, byte[] message) {
    }

    public void onDataChannelMessage(String uid, AliRtcEngine.AliRtcDataChannelMsg msg) {
    }
}
