package com.velriria.multimodal_dialog.alirtc;

import android.content.Context;
import android.view.SurfaceView;

import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCEventCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCExternalCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCTrackCallback;
import com.velriria.multimodal_dialog.data.request.TYRtcConfig;
import com.velriria.multimodal_dialog.util.ConvLog;

/**
 * 单例，持有一个 TYRtcEngine。Every call made without an engine (before initRTC, or after
 * releaseRtc) is logged and does nothing.
 */
public class TYRtcManager {
    private static final String TAG = TYRtcManager.class.getSimpleName();
    private static volatile TYRtcManager instance;

    // Read once into a local by each call, so a concurrent releaseRtc cannot null it mid-call.
    private volatile TYRtcEngine rtcEngine;

    private TYRtcManager() {
    }

    public static TYRtcManager getInstance() {
        if (instance == null) {
            synchronized (TYRtcManager.class) {
                if (instance == null) {
                    instance = new TYRtcManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建 RTC 引擎并注册回调。A previous engine wrapper is replaced (the AliRtcEngine underneath
     * is shared). Nothing is created if the context or any callback is null, because TYRtcEngine
     * reports through all three.
     */
    public synchronized void initRTC(Context context, IRTCTrackCallback trackCallback,
                                     IRTCEventCallback eventCallback, IRTCExternalCallback externalCallback) {
        if (context == null || trackCallback == null || eventCallback == null || externalCallback == null) {
            ConvLog.e(TAG, "initRTC skipped: context or callback is null");
            return;
        }
        TYRtcEngine engine = new TYRtcEngine(context);
        engine.registerCallback(trackCallback, eventCallback, externalCallback);
        rtcEngine = engine;
        ConvLog.i(TAG, "initRTC done");
    }

    /**
     * 配置音频参数，须在入会前调用
     */
    public void setRtcConfig(TYRtcConfig config) {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            ConvLog.w(TAG, "setRtcConfig ignored: no engine");
            return;
        }
        if (config == null) {
            ConvLog.w(TAG, "setRtcConfig ignored: config is null");
            return;
        }
        engine.configParams(config);
    }

    public void enableStatsReport(boolean enable) {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            ConvLog.w(TAG, "enableStatsReport ignored: no engine");
            return;
        }
        engine.enableStatsReport(enable);
    }

    /**
     * 设置频道鉴权信息，remoteUserId 为数字人的用户 ID
     */
    public void setRtcChannelInfo(String appId, String channel, String userId, String nonce, long timestamp,
                                  String token, String[] gslb, String remoteUserId) {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            ConvLog.w(TAG, "setRtcChannelInfo ignored: no engine");
            return;
        }
        engine.setChannelInfo(appId, channel, userId, nonce, timestamp, token, gslb, remoteUserId);
    }

    /**
     * 加入频道。Returns whether the join request was accepted; the final result arrives through
     * IRTCExternalCallback.RTCJoinChannelResult.
     */
    public boolean joinRtcChannel() {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            ConvLog.w(TAG, "joinRtcChannel ignored: no engine");
            return false;
        }
        return Boolean.TRUE.equals(engine.joinRTCChannel());
    }

    /**
     * 离开频道，返回 leaveChannel 的结果（无引擎时 -1）
     */
    public int leaveRTCChannel() {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            ConvLog.w(TAG, "leaveRTCChannel ignored: no engine");
            return -1;
        }
        return engine.leaveChannel();
    }

    /**
     * 释放引擎。destroyEngine 为 true 时销毁共享的 AliRtcEngine；in both cases the wrapper is
     * forgotten, so later calls are no-ops until the next initRTC.
     */
    public synchronized void releaseRtc(boolean destroyEngine) {
        TYRtcEngine engine = rtcEngine;
        rtcEngine = null;
        if (engine == null) {
            ConvLog.w(TAG, "releaseRtc ignored: no engine");
            return;
        }
        if (destroyEngine) {
            engine.destroy();
        }
        ConvLog.i(TAG, "releaseRtc done, destroyEngine:" + destroyEngine);
    }

    /**
     * 网络质量：0 未知/无引擎，1 好，2 一般，3 差，4 断开
     */
    public int getNetworkQuality() {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            return Constant.NetworkQuality.NETWORK_UNKNOWN;
        }
        return engine.getNetworkQuality();
    }

    /**
     * 远端（数字人）视频渲染视图，无引擎时为 null
     */
    public SurfaceView getSurfaceView() {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            ConvLog.w(TAG, "getSurfaceView: no engine");
            return null;
        }
        return engine.getView();
    }

    /**
     * 推送外部音频（16bit PCM），0 为成功，无引擎时 -1
     */
    public int pushExternalAudioFrame(byte[] audio, int sampleRate, int channels) {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            ConvLog.d(TAG, "pushExternalAudioFrame ignored: no engine");
            return -1;
        }
        return engine.pushExternalAudioFrame(audio, sampleRate, channels);
    }

    /**
     * 通过 DataChannel 发送消息，无引擎时 -1
     */
    public int sendDataChannelMessage(String message) {
        TYRtcEngine engine = rtcEngine;
        if (engine == null) {
            ConvLog.w(TAG, "sendDataChannelMessage ignored: no engine");
            return -1;
        }
        return engine.sendDataChannelMessage(message);
    }
}
