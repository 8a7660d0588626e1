// Stand-in for the RTC engine's event listener. Lives in stubs/, is not part of the SDK.
package com.alivc.rtc;

/** Local-side events. Every method is a no-op; subclasses override what they need. */
public class AliRtcEngineEventListener {
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
    }

    public void onLeaveChannelResult(int result, AliRtcEngine.AliRtcStats stats) {
    }

    public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status,
                                         AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
    }

    public void onOccurError(int error, String message) {
    }

    public void onNetworkQualityChanged(String uid, AliRtcEngine.AliRtcNetworkQuality upQuality,
                                        AliRtcEngine.AliRtcNetworkQuality downQuality) {
    }

    public void OnLocalDeviceException(AliRtcEngine.AliRtcEngineLocalDeviceType deviceType,
                                       AliRtcEngine.AliRtcEngineLocalDeviceExceptionType exceptionType,
                                       String message) {
    }

    public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState,
                                           AliRtcEngine.AliRtcPublishState newState,
                                           int elapseSinceLastState, String channel) {
    }
}
