/*
 * Wraps one AliRtcEngine for a real-time conversation session. The constructor creates and presets
 * the engine; configParams then chooses either SDK audio or pushed external audio, plus optional
 * frame and volume observers. setChannelInfo stores the join credentials, and joinRTCChannel packs
 * them into a Base64 JSON token and joins. registerCallback must run with all three callbacks
 * before setChannelInfo and before joining, because those methods and nearly every engine listener
 * use the stored callbacks without null checks. SDK listeners turn join results, network quality,
 * errors, SEI timing, data-channel text and audio/video frames into calls on the track, event and
 * external callbacks, and remote video is drawn into the single SurfaceView made in the
 * constructor.
 */
package com.velriria.multimodal_dialog.alirtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.alivc.rtc.AliRtcAuthInfo;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;
import com.aliyun.aio.aio_env.AlivcEnv;
import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCEventCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCExternalCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCTrackCallback;
import com.velriria.multimodal_dialog.data.request.TYRtcConfig;
import com.velriria.multimodal_dialog.util.ConvLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TYRtcEngine {
    private static final String TAG = TYRtcEngine.class.getSimpleName();
    /**
     * Engine obtained from AliRtcEngine.getInstance in the constructor; every public method
     * delegates to it, and it must not be used after destroy.
     */
    private AliRtcEngine _engine;
    /**
     * Join credentials built by setChannelInfo; while this is still null, joinRTCChannel returns
     * false without touching the engine.
     */
    private AliRtcAuthInfo _channelInfo;
    private IRTCTrackCallback _trackCallback;
    /**
     * Render surface created once in the constructor and reused for every remote user whose camera
     * track becomes available, so the user bound last holds the view.
     */
    public SurfaceView _remoteView;
    /**
     * Server list from setChannelInfo; only its first entry goes into the join token, and a null
     * or empty array leaves the key out.
     */
    private String[] gslb;
    /**
     * Handle returned by addExternalAudioStream in configParams; it stays -1 on the internal-audio
     * path, and pushExternalAudioFrame refuses any value of zero or below.
     */
    private int audioStreamId = -1;//外置音频流ID
    private TYRtcConfig rtcConfig;
    /**
     * Bucketed network state, rewritten by onNetworkQualityChanged and read through
     * getNetworkQuality.
     */
    private int networkQuality = Constant.NetworkQuality.NETWORK_UNKNOWN;
    private IRTCEventCallback _event_callback;
    private IRTCExternalCallback _external_callback;
    /**
     * User id treated as the avatar. Its audio is subscribed before joining, and when the config
     * asks for avatar media only, it is the only uid subscribed on track notifications.
     */
    private String _remote_uid;

    public static boolean isUseInternalAudio() {
        return useInternalAudio;
    }

    public static void setUseInternalAudio(boolean useInternalAudio) {
        TYRtcEngine.useInternalAudio = useInternalAudio;
    }

    /**
     * Process-wide flag read only by composeExtra, which runs only in the constructor. It must
     * therefore be set before a TYRtcEngine is built, and changing it later leaves an existing
     * engine as it was. It is separate from TYRtcConfig.isUseRtcInternalAudio, which configParams
     * reads.
     */
    private static boolean useInternalAudio = true;

    /**
     * 组装RTC的业务参数
     */
    private String composeExtra() {
        // Builds the extra JSON passed to getInstance. When useInternalAudio is true, both
        // external player and recorder flags are "FALSE" so the SDK captures and plays by itself;
        // when false, both are "TRUE". Local DNS, the closed orientation listener and hardware
        // codecs are set in both cases. A put failure is only printed, so the keys added before it
        // are still returned.
        JSONObject jsonExtra = new JSONObject();
        try {
            if (useInternalAudio) {
                //用来开关是否使用内部播放功能
                jsonExtra.put("user_specified_use_external_audio_player", "FALSE");

                //用来开关是否使用内部采集功能
                jsonExtra.put("user_specified_use_external_audio_record", "FALSE");//"TRUE":外部采集   "FALSE":内部采集
            } else {
                jsonExtra.put("user_specified_use_external_audio_player", "TRUE");
                jsonExtra.put("user_specified_use_external_audio_record", "TRUE");//"TRUE":外部采集   "FALSE":内部采集
            }
            jsonExtra.put("user_specified_force_local_dns", "TRUE");
            // 屏蔽内部的手机方向监听，由外部进行处理
            jsonExtra.put("close_orientation_listener", "TRUE");
            //硬编硬解
            jsonExtra.put("user_specified_codec_type", "CODEC_TYPE_HARDWARE_ENCODER_HARDWARE_DECODER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonExtra.toString();
    }

    public int getNetworkQuality() {
        return this.networkQuality;
    }

    public TYRtcEngine(Context context) {
        // The extra string is fixed at this point, and the application context is passed rather
        // than the caller's context.
        _engine = AliRtcEngine.getInstance(context.getApplicationContext(), composeExtra());
        ConvLog.w("RTC SDK Version:" + AliRtcEngine.getSdkVersion());
        // Called before the presets below, so they are applied while the engine is outside any
        // channel.
        _engine.leaveChannel();
        //发布本地音频流
        _engine.publishLocalAudioStream(true);
        // Video is not published at start; onVideoPublishStateChanged reports when publishing
        // later starts or stops.
        _engine.publishLocalVideoStream(false);
        // 不默认订阅任何音视频流，只订阅指定用户的流
        _engine.setDefaultSubscribeAllRemoteAudioStreams(false);
        _engine.setDefaultSubscribeAllRemoteVideoStreams(false);
        // Remote audio playback starts unmuted; setAudioMute flips this same switch.
        _engine.muteAllRemoteAudioPlaying(false);
        //设置频道模式
        _engine.setChannelProfile(AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkCommunication);
        //设置音频场景
        _engine.setAudioProfile(AliRtcEngine.AliRtcAudioProfile.AliRtcEngineHighQualityMode, AliRtcEngine.AliRtcAudioScenario.AliRtcSceneMusicMode);
        //设置是否为纯音频模式
        _engine.setAudioOnlyMode(false);//true:纯音频模式
        // 设置业务参数
        String jsonParams = "{\"data\":{\"enablePubDataChannel\":true,\"enableSubDataChannel\":true}}";
        // Enables both publishing and subscribing on the data channel, which
        // sendDataChannelMessage and onDataChannelMessage depend on.
        _engine.setParameter(jsonParams);
        //设置阿里云渲染远端视频的Canvas
        _remoteView = _engine.createRenderSurfaceView(context);
        // Both Z-order flags place the remote video surface above the other views in the window.
        _remoteView.setZOrderOnTop(true);
        _remoteView.setZOrderMediaOverlay(true);
    }

    /**
     * 配置参数
     */
    public void configParams(TYRtcConfig config) {
        // The config is kept because onRemoteTrackAvailableNotify reads isSubscribeAvatarMediaOnly
        // from it, so this must be called before remote tracks arrive. A null config fails at the
        // first isUseRtcInternalAudio call.
        rtcConfig = config;
        ConvLog.d(TAG, "rtcConfig:" + rtcConfig);
        // Internal-audio path: the SDK keeps its own mic and player, and captured frames are
        // observed only when a capture observe config is supplied.
        if (rtcConfig.isUseRtcInternalAudio()) {
            if (rtcConfig.getAudioCaptureObserveConfig() != null)
                _engine.enableAudioFrameObserver(true, AliRtcEngine.AliRtcAudioSource.AliRtcAudioSourceCaptured, rtcConfig.getAudioCaptureObserveConfig());
        } else {
            //关闭系统的音频采集
            String sysRecordParam = "{\"audio\":{\"enable_system_audio_device_record\":\"FALSE\"}}";
            // External-audio path: system recording and playback are switched off, so audio enters
            // only through pushExternalAudioFrame. Low-latency channel mode and QoS parameters
            // follow before the external stream is added.
            _engine.setParameter(sysRecordParam);
            //关闭系统的音频播放
            String sysPlayParam = "{\"audio\":{\"enable_system_audio_device_play\":\"FALSE\"}}";
            _engine.setParameter(sysPlayParam);
            String jitterBufferParam = "{\"net\":{\"enable_ai_low_latency_channel_mode\":true}}";
            _engine.setParameter(jitterBufferParam);
            String jsonParams = "{\"qos\":{\"qosBypassBitrateControl\":1,\"qosPushBySub\":0}}";
            _engine.setParameter(jsonParams);
            // 添加外部音频流
            audioStreamId = _engine.addExternalAudioStream(rtcConfig.getExternalAudioStreamConfig());
            ConvLog.d(TYRtcEngine.class.getSimpleName(), "audioStreamId:" + audioStreamId);
        }
        // On either path, playback frames are observed when a playback observe config is present;
        // they reach onPlaybackAudioFrame in the observer that registerCallback installs.
        if (rtcConfig.getAudioPlaybackObserveConfig() != null)
            _engine.enableAudioFrameObserver(true, AliRtcEngine.AliRtcAudioSource.AliRtcAudioSourcePlayback, rtcConfig.getAudioPlaybackObserveConfig());

        if (rtcConfig.isEnableVolumeDetection()) {
            // The volume observer passes on only the total volume, not the per-speaker list.
            // registerCallback must have set the external callback before the first volume report.
            _engine.enableAudioVolumeIndication(100, 3, 1);
            _engine.registerAudioVolumeObserver(new AliRtcEngine.AliRtcAudioVolumeObserver() {
                @Override
                public void onAudioVolume(List<AliRtcEngine.AliRtcAudioVolume> speakers, int totalVolume) {
                    super.onAudioVolume(speakers, totalVolume);
                    _external_callback.RTCPlaybackAudioVolumeCallback(totalVolume);
                }
            });
        }
    }

    /**
     * 设置 Channel 信息
     */
    public void setChannelInfo(String app_id, String channel_id, String user_id, String nonce, long timestamp, String token, String[] gslb, String avatar_user_id) {
        // Only stores credentials; nothing reaches the engine until joinRTCChannel. The log call
        // at the end uses _trackCallback, so registerCallback must already have succeeded.
        this._remote_uid = avatar_user_id;
        this.gslb = gslb;
        this._channelInfo = new AliRtcAuthInfo();
        this._channelInfo.setAppId(app_id);
        this._channelInfo.setChannelId(channel_id);
        this._channelInfo.setUserId(user_id);
        this._channelInfo.setTimestamp(timestamp);
        this._channelInfo.setNonce(nonce);
        this._channelInfo.setToken(token);
        String info = "[RTC] setChannelinfo: " + _channelInfo.toString();
        _trackCallback.onConvEventTrackCallback(Log.DEBUG, info);
    }

    /**
     * 注册回调，三个回调均不为空时才生效
     */
    public void registerCallback(
            IRTCTrackCallback track,
            IRTCEventCallback event,
            IRTCExternalCallback external) {
        // If any argument is null, nothing is stored or registered and no error is raised, which
        // leaves earlier callbacks, or none, in place.
        if (track != null && event != null && external != null) {
            this._trackCallback = track;
            this._event_callback = event;
            this._external_callback = external;
            // Main-looper handler captured by the track listener, so remote view binding runs on
            // the UI thread where the SurfaceView lives.
            Handler local_handler = new Handler(Looper.getMainLooper());
            this._engine.setRtcEngineNotify(new AliRtcEngineNotify() {
                @Override
                public void onFirstVideoFrameReceived(String uid, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack, int timecost) {
                    super.onFirstVideoFrameReceived(uid, aliRtcVideoTrack, timecost);
                    String info = "[RTC] onFirstVideoFrameReceived timecost=" + timecost;
                    _trackCallback.onConvEventTrackCallback(Log.DEBUG, info);
                    _external_callback.RTCFirstFrameCallback(timecost);
                }

                @Override
                public void onAliRtcStats(AliRtcEngine.AliRtcStats aliRtcStats) {
                    super.onAliRtcStats(aliRtcStats);
                    ConvLog.i(TAG, "[RTC] onAliRtcStats: " + aliRtcStats.toString());
                    // Stats travel through the error callback under the label "AliRtcStats" with
                    // code 0, so receivers have to treat that label as informational.
                    if (_event_callback != null)
                        _event_callback.RTCErrorCallback("AliRtcStats", 0, aliRtcStats.toString());
                }

                @Override
                public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack) {
                    super.onRemoteTrackAvailableNotify(uid, aliRtcAudioTrack, aliRtcVideoTrack);
                    // True when the config does not restrict to avatar media, or when uid equals
                    // _remote_uid. Example: with avatar-only set and _remote_uid "A", a track from
                    // "B" is logged but not subscribed, yet its view binding below still runs.
                    boolean needSubscribe = !rtcConfig.isSubscribeAvatarMediaOnly() || uid.equals(_remote_uid);
                    String info = "[RTC] onRemoteUserOnLineNotify uid=" + uid + ",aliRtcAudioTrack=" + aliRtcAudioTrack + ",aliRtcVideoTrack=" + aliRtcVideoTrack + ";needSubscribe:" + needSubscribe;
                    _trackCallback.onConvEventTrackCallback(Log.DEBUG, info);
                    //订阅对方的视频音频流
                    if (needSubscribe) {
                        _engine.subscribeRemoteMediaStream(uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth, true, true);
                    }
                    local_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 设置远端视频渲染视图
                            if (aliRtcVideoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera
                                    || aliRtcVideoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth) {
                                AliRtcEngine.AliRtcVideoCanvas remote_canvas = new AliRtcEngine.AliRtcVideoCanvas();
                                remote_canvas.view = _remoteView;
                                _engine.setRemoteViewConfig(remote_canvas, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                            } else {
                                _engine.setRemoteViewConfig(null, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                            }
                        }
                    });
                }

                @Override
                public void onRemoteUserOffLineNotify(String uid, AliRtcEngine.AliRtcUserOfflineReason reason) {
                    super.onRemoteUserOffLineNotify(uid, reason);
                    String info = "[RTC] onRemoteUserOffLineNotify uid=" + uid + ",reason=" + reason.toString();
                    _trackCallback.onConvEventTrackCallback(Log.DEBUG, info);
                }

                @Override
                public void onMediaExtensionMsgReceived(String uid, int payloadType, byte[] message) {
                    super.onMediaExtensionMsgReceived(uid, payloadType, message);
                    // The SEI payload arrives Base64 encoded. After decoding it must hold at least
                    // 16 bytes: two little-endian longs, arrival time then end time. A message that
                    // is not Base64 or is shorter is ignored.
                    byte[] mMessage;
                    try {
                        mMessage = Base64.decode(message, android.util.Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    if (mMessage.length < 16) {
                        return;
                    }
                    ByteBuffer byteBuffer = ByteBuffer.wrap(mMessage);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Example: decoded bytes 01 00 00 00 00 00 00 00 then 02 00 00 00 00 00 00 00
                    // give arrivalTime 1 and endTime 2; any bytes after the sixteenth are ignored.
                    long arrivalTime = byteBuffer.getLong();
                    long endTime = byteBuffer.getLong();
                    _trackCallback.onConvEventTrackCallback(Log.DEBUG, "[RTC] onMediaExtensionMsgReceived: " + arrivalTime + ", " + endTime);
                    _event_callback.RTCSEICallback(arrivalTime, endTime);
                }

                @Override
                public void onDataChannelMessage(String uid, AliRtcEngine.AliRtcDataChannelMsg msg) {
                    super.onDataChannelMessage(uid, msg);
                    // Decoded as UTF-8, which matches sendDataChannelMessage, whose getBytes uses
                    // Android's default charset (UTF-8). The whole text is forwarded to the event
                    // callback.
                    String data = new String(msg.data, StandardCharsets.UTF_8);
                    _trackCallback.onConvEventTrackCallback(Log.DEBUG, "RTC onDataChannelMessage:" + data + ";uid:" + uid);
                    _event_callback.RTCDataChannelCallback(data);
                }
            });
            this._engine.registerAudioFrameObserver(new AliRtcEngine.AliRtcAudioFrameObserver() {

                @Override
                public boolean onCapturedAudioFrame(AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                    // Copies each frame field into the callback's own frame type so receivers
                    // never see SDK classes. The data array is assigned by reference, not copied.
                    // Frames arrive here only if configParams enabled the captured observer.
                    IRTCExternalCallback.RTCAudioFrame vcAudioFrame = new IRTCExternalCallback.RTCAudioFrame();
                    vcAudioFrame.dataPtr = aliRtcAudioFrame.dataPtr;
                    vcAudioFrame.data = aliRtcAudioFrame.data;
                    vcAudioFrame.numSamples = aliRtcAudioFrame.numSamples;
                    vcAudioFrame.bytesPerSample = aliRtcAudioFrame.bytesPerSample;
                    vcAudioFrame.numChannels = aliRtcAudioFrame.numChannels;
                    vcAudioFrame.samplesPerSec = aliRtcAudioFrame.samplesPerSec;
                    vcAudioFrame.sampleRate = aliRtcAudioFrame.sampleRate;
                    _external_callback.RTCCapturedAudioFrameCallback(vcAudioFrame);
                    return false;
                }

                int audioCaptureCount = 0;
                int audioRefCount = 0;

                @Override
                public boolean onProcessCapturedAudioFrame(AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                    return false;
                }

                @Override
                public boolean onPublishAudioFrame(AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                    return false;
                }

                @Override
                public boolean onPlaybackAudioFrame(AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                    // Same field-by-field mapping as the captured path, feeding
                    // RTCPlaybackAudioFrameCallback; enabled by the playback observe config in
                    // configParams.
                    IRTCExternalCallback.RTCAudioFrame vcAudioFrame = new IRTCExternalCallback.RTCAudioFrame();
                    vcAudioFrame.dataPtr = aliRtcAudioFrame.dataPtr;
                    vcAudioFrame.data = aliRtcAudioFrame.data;
                    vcAudioFrame.numSamples = aliRtcAudioFrame.numSamples;
                    vcAudioFrame.bytesPerSample = aliRtcAudioFrame.bytesPerSample;
                    vcAudioFrame.numChannels = aliRtcAudioFrame.numChannels;
                    vcAudioFrame.samplesPerSec = aliRtcAudioFrame.samplesPerSec;
                    vcAudioFrame.sampleRate = aliRtcAudioFrame.sampleRate;
                    _external_callback.RTCPlaybackAudioFrameCallback(vcAudioFrame);
                    return false;
                }

                @Override
                public boolean onMixedAllAudioFrame(AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                    return false;
                }

                @Override
                public boolean onRemoteUserAudioFrame(String s, AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                    return false;
                }
            });
            this._engine.registerVideoSampleObserver(new AliRtcEngine.AliRtcVideoObserver() {
                @Override
                public boolean onLocalVideoSample(AliRtcEngine.AliRtcVideoSourceType aliRtcVideoSourceType, AliRtcEngine.AliRtcVideoSample aliRtcVideoSample) {
                    // Local and pre-encode samples are only logged at verbose level and otherwise
                    // left to the default handling.
                    ConvLog.v(TAG, "onLocalVideoSample sourceType=" + aliRtcVideoSourceType + ",width=" + aliRtcVideoSample.width + ",height=" + aliRtcVideoSample.height);
                    return super.onLocalVideoSample(aliRtcVideoSourceType, aliRtcVideoSample);
                }

                @Override
                public boolean onPreEncodeVideoSample(AliRtcEngine.AliRtcVideoSourceType aliRtcVideoSourceType, AliRtcEngine.AliRtcVideoSample aliRtcVideoSample) {
                    ConvLog.v(TAG, "onPreEncodeVideoSample sourceType=" + aliRtcVideoSourceType + ",width=" + aliRtcVideoSample.width + ",height=" + aliRtcVideoSample.height);
                    return super.onPreEncodeVideoSample(aliRtcVideoSourceType, aliRtcVideoSample);
                }

                @Override
                public boolean onRemoteVideoSample(String callId, AliRtcEngine.AliRtcVideoSourceType aliRtcVideoSourceType, AliRtcEngine.AliRtcVideoSample aliRtcVideoSample) {
                    // Remote samples are mapped into RTCVideoFrame (Y/U/V buffers, strides, size,
                    // format, matrix, rotation and GL context) and handed to the external
                    // callback. Buffers are shared by reference, and the return value comes from
                    // the default implementation.
                    IRTCExternalCallback.RTCVideoFrame vcVideoFrame = new IRTCExternalCallback.RTCVideoFrame();
                    vcVideoFrame.data = aliRtcVideoSample.data;
                    vcVideoFrame.dataFrameY = aliRtcVideoSample.dataFrameY;
                    vcVideoFrame.dataFrameU = aliRtcVideoSample.dataFrameU;
                    vcVideoFrame.dataFrameV = aliRtcVideoSample.dataFrameV;
                    vcVideoFrame.strideY = aliRtcVideoSample.strideY;
                    vcVideoFrame.strideU = aliRtcVideoSample.strideU;
                    vcVideoFrame.strideV = aliRtcVideoSample.strideV;
                    vcVideoFrame.width = aliRtcVideoSample.width;
                    vcVideoFrame.height = aliRtcVideoSample.height;
                    vcVideoFrame.format = aliRtcVideoSample.format;
                    vcVideoFrame.matrix = aliRtcVideoSample.matrix;
                    vcVideoFrame.rotate = aliRtcVideoSample.rotate;
                    vcVideoFrame.extraData = aliRtcVideoSample.extraData;
                    vcVideoFrame.glContex = aliRtcVideoSample.glContex;
                    _external_callback.RTCVideoFrameCallback(vcVideoFrame);
                    return super.onRemoteVideoSample(callId, aliRtcVideoSourceType, aliRtcVideoSample);
                }

            });
            this._engine.setRtcEngineEventListener(new AliRtcEngineEventListener() {
                @Override //加入RTC频道回调
                public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
                    super.onJoinChannelResult(result, channel, userId, elapsed);
                    String info = "[RTC] onJoinChannelResult=" + result + ",channel=" + channel + ",userId=" + userId + ",elapsed=" + elapsed + ";isLocalAudioPublished:" + _engine.isLocalAudioStreamPublished();
                    _trackCallback.onConvEventTrackCallback(Log.DEBUG, info);
                    // A non-zero result is first reported as an error; RTCJoinChannelResult then
                    // fires for every result, success included.
                    if (result != 0) {
                        _event_callback.RTCErrorCallback("onJoinChannelResult", result, null);
                    }
                    _external_callback.RTCJoinChannelResult(result);
                }

                @Override//离开频道回调
                public void onLeaveChannelResult(int result, AliRtcEngine.AliRtcStats stats) {
                    super.onLeaveChannelResult(result, stats);
                    ConvLog.i(TAG, "onLeaveChannelResult: " + result + ", " + stats);
                }

                @Override
                public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status, AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
                    super.onConnectionStatusChange(status, reason);
                    // Only the Failed status is surfaced, using the reason's numeric value as the
                    // code; other transitions are ignored.
                    if (status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusFailed) {
                        _event_callback.RTCErrorCallback("AliRtcConnectionStatusFailed", reason.getValue(), null);
                    }
                }

                @Override
                public void onOccurError(int error, String message) {
                    super.onOccurError(error, message);
                    // Every engine error is folded into one "code|message" label with the fixed
                    // code 1004, so callers tell errors apart by the label text.
                    _event_callback.RTCErrorCallback(error + "|" + message, 1004, null);
                }


                @Override
                public void onNetworkQualityChanged(String uid, AliRtcEngine.AliRtcNetworkQuality upQuality, AliRtcEngine.AliRtcNetworkQuality downQuality) {
                    super.onNetworkQualityChanged(uid, upQuality, downQuality);
                    // The larger of the two numeric values picks the bucket. A value matching none
                    // of the listed constants leaves networkQuality unchanged, but the stored
                    // value is still reported below.
                    int quality = Math.max(upQuality.getValue(), downQuality.getValue());
                    if (quality == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkUnknow.getValue()) {
                        networkQuality = Constant.NetworkQuality.NETWORK_UNKNOWN;
                    } else if (quality == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkDisconnected.getValue()) {
                        networkQuality = Constant.NetworkQuality.NETWORK_DISCONNECT;
                        // Disconnection also raises the fixed code 1003 before the general report.
                        _event_callback.RTCErrorCallback("Network is unreachable", 1003, null);
                    } else if (quality == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkExcellent.getValue()
                            || quality == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkGood.getValue()) {
                        networkQuality = Constant.NetworkQuality.NETWORK_GOOD;
                    } else if (quality == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkBad.getValue()
                            || quality == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkVeryBad.getValue()) {
                        networkQuality = Constant.NetworkQuality.NETWORK_BAD;
                    } else if (quality == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkPoor.getValue()) {
                        networkQuality = Constant.NetworkQuality.NETWORK_POOR;
                    }
                    ConvLog.d(TYRtcEngine.class.getSimpleName(), "onNetworkQualityChanged: " + networkQuality);
                    // Every quality change is reported through the error callback under
                    // "networkQuality", with the bucket as the code.
                    _event_callback.RTCErrorCallback("networkQuality", networkQuality, null);
                }

                @Override
                public void OnLocalDeviceException(AliRtcEngine.AliRtcEngineLocalDeviceType deviceType, AliRtcEngine.AliRtcEngineLocalDeviceExceptionType exceptionType, String message) {
                    super.OnLocalDeviceException(deviceType, exceptionType, message);
                    // Only the exception type's value is passed on; the device type and message
                    // stay unreported.
                    _event_callback.RTCErrorCallback("LocalDeviceException", exceptionType.getValue(), null);
                }

                @Override
                public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapseSinceLastState, String channel) {
                    super.onVideoPublishStateChanged(oldState, newState, elapseSinceLastState, channel);
                    ConvLog.d(TAG, "onVideoPublishStateChanged: " + oldState + ", " + newState + ", " + elapseSinceLastState);
                    // A completed publish (Publishing to Published) and a completed unpublish
                    // (Published to NoPublish) both report true; other transitions report nothing.
                    if (oldState.equals(AliRtcEngine.AliRtcPublishState.AliRtcStatsPublishing) && newState.equals(AliRtcEngine.AliRtcPublishState.AliRtcStatsPublished)) {
                        _external_callback.RTCSwitchChatTypeResult(true);
                    }
                    if (oldState.equals(AliRtcEngine.AliRtcPublishState.AliRtcStatsPublished) && newState.equals(AliRtcEngine.AliRtcPublishState.AliRtcStatsNoPublish)) {
                        _external_callback.RTCSwitchChatTypeResult(true);
                    }
                }
            });
        }
    }

    public SurfaceView getView() {
        return this._remoteView;
    }

    //is enable alivc_stat
    public void enableStatsReport(boolean isEnable) {
        // Switches the engine's stats report and copies the same choice into the global AlivcEnv
        // "aio_stat_switch" option as the string "true" or "false".
        this._engine.enableStatsReport(isEnable);
        if (!isEnable) {
            AlivcEnv.getInstance().setOption("aio_stat_switch", "false");
        } else {
            AlivcEnv.getInstance().setOption("aio_stat_switch", "true");
        }
    }

    public Boolean joinRTCChannel() {
        if (_channelInfo != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The credential fields go into a JSON object whose compact text is Base64 encoded
                // with NO_WRAP, keeping it on one line, and is passed to joinChannel as the token.
                // A JSONException is rethrown as an unchecked RuntimeException.
                jsonObject.put("appid", this._channelInfo.appId);
                jsonObject.put("channelid", this._channelInfo.channelId);
                jsonObject.put("userid", this._channelInfo.userId);
                jsonObject.put("token", this._channelInfo.token);
                jsonObject.put("timestamp", this._channelInfo.timestamp);
                jsonObject.put("nonce", this._channelInfo.nonce);
                if (null != this.gslb && this.gslb.length > 0) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(this.gslb[0]);
                    jsonObject.put("gslb", jsonArray);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = jsonObject.toString().getBytes();
            String tokenBase64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
            // The avatar user's audio is subscribed before joining, so it is already requested
            // when that user's tracks are announced. The local user id is passed to joinChannel
            // twice.
            this._engine.subscribeRemoteAudioStream(_remote_uid, AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackBoth, true);
            int ret = this._engine.joinChannel(tokenBase64, this._channelInfo.channelId, this._channelInfo.userId, this._channelInfo.userId);
            String info = "[RTC] joinChannelResult:" + ret;
            this._trackCallback.onConvEventTrackCallback(Log.DEBUG, info);
            //加入频道返回，返回0代表加入频道成功。
            return ret == 0;
        }
        return false;
    }

    public int leaveChannel() {
        // Leaves first, then stops capture and playback. Only the leave result is returned; the
        // two stop calls' results are discarded.
        int ret = this._engine.leaveChannel();
        _engine.stopAudioCapture();
        _engine.stopAudioPlayer();
        this._trackCallback.onConvEventTrackCallback(Log.DEBUG, "leaveChannel result:" + ret);
        return ret;
    }

    public int sendDataChannelMessage(String text) {
        AliRtcEngine.AliRtcDataChannelMsg message = new AliRtcEngine.AliRtcDataChannelMsg();
        // getBytes uses the platform default charset, UTF-8 on Android, which onDataChannelMessage
        // expects. The SDK send result is logged together with the text and returned.
        message.data = text.getBytes();
        int sendRet = this._engine.sendDataChannelMsg(message);
        String info = "[RTC] sendDataChannelMessage:result:" + sendRet + ";Message:" + text;
        this._trackCallback.onConvEventTrackCallback(Log.DEBUG, info);
        return sendRet;
    }

    public int pushExternalAudioFrame(byte[] audio, int sampleRate, int channels) {
        // Rejects pushes while no external stream exists, that is the initial -1 or the
        // internal-audio path, and logs an error instead of calling the engine.
        if (audioStreamId <= 0) {
            this._trackCallback.onConvEventTrackCallback(Log.ERROR, "[RTC] pushExternalAudioFrame failed without streamId");
            return -1;
        }
        AliRtcEngine.AliRtcAudioFrame audioFrame = new AliRtcEngine.AliRtcAudioFrame();
        audioFrame.data = audio;
        audioFrame.bytesPerSample = 2;
        audioFrame.numChannels = channels;
        // Samples per channel for 16-bit PCM are bytes divided by channels, then by 2. Example:
        // 1920 bytes of stereo gives 1920 / 2 / 2 = 480 samples, which is 10 ms at 48000 Hz.
        // Integer division drops a partial sample, and channels of zero throws
        // ArithmeticException.
        audioFrame.numSamples = audio.length / channels / audioFrame.bytesPerSample;/* 16bit PCM数据的每声道采样数*/
        audioFrame.samplesPerSec = sampleRate;
        return _engine.pushExternalAudioStreamRawData(audioStreamId, audioFrame);
    }

    public void setAudioMute(boolean mute) {
        // Uses the same all-remote playback switch the constructor leaves unmuted.
        this._engine.muteAllRemoteAudioPlaying(mute);
    }

    public int setPlayoutVolume(int volume) {
        return _engine.setPlayoutVolume(volume);
    }

    /**
     * 用户静音麦克风
     */
    public int muteLocalMic(boolean mute) {
        // 不发送麦克风音频
        return _engine.muteLocalMic(mute, AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteAllAudioMode);
    }

    /**
     * 销毁RTC引擎
     */
    public void destroy() {
        //销毁单例
        this._engine.destroy();
    }
}
