// Stand-in for the RTC engine. Lives in stubs/, is not part of the SDK.
// It checks what it is given, keeps the channel, publish and external-source state and what is pushed or sent,
// and reports join/leave/publish events; it moves no media over a network.
package com.alivc.rtc;

import android.content.Context;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared engine instance. State changes are guarded by this object's lock; listener calls are
 * made synchronously on the caller's thread, after the lock is released, in the order the state
 * changed.
 */
public class AliRtcEngine {
    private static final String SDK_VERSION = "0.0.0-standin";
    private static final int OK = 0;
    private static final int ERR_INVALID_ARG = -1;
    private static final int ERR_WRONG_STATE = -2;
    private static final int MAX_PLAYOUT_VOLUME = 400;

    private static AliRtcEngine sInstance;

    // Callbacks.
    private volatile AliRtcEngineNotify notify;
    private volatile AliRtcEngineEventListener eventListener;
    private volatile AliRtcAudioFrameObserver audioFrameObserver;
    private volatile AliRtcAudioVolumeObserver audioVolumeObserver;

    // Channel.
    private boolean joined;
    private String channelId;
    private long joinedAtMs;

    // Publishing and subscriptions.
    private boolean audioPublished;
    private boolean videoPublished;
    private long videoPublishedAtMs;

    // Audio.
    private final Set<Integer> externalAudioStreams = new HashSet<>();
    private int nextAudioStreamId = 1;
    private final List<byte[]> pushedAudioFrames = new CopyOnWriteArrayList<>();

    // Video.
    private boolean previewing;
    private final Set<AliRtcVideoTrack> externalVideoTracks = EnumSet.noneOf(AliRtcVideoTrack.class);
    private final List<AliRtcRawDataFrame> pushedVideoFrames = new CopyOnWriteArrayList<>();

    // Data channel.
    private final List<byte[]> sentDataChannelMessages = new CopyOnWriteArrayList<>();

    private AliRtcEngine() {
    }

    // ---- Instance ----

    /** Returns the shared instance, creating it if there is none. */
    public static synchronized AliRtcEngine getInstance(Context context, String extras) {
        if (sInstance == null) {
            sInstance = new AliRtcEngine();
        }
        return sInstance;
    }

    /** Returns the shared instance without creating one; null if there is none. */
    public static synchronized AliRtcEngine peekInstance() {
        return sInstance;
    }

    /**
     * Returns a fixed string in this stub, whereas the SDK reports the version of the library
     * actually loaded.
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** Drops the shared instance so the next getInstance makes a fresh one. Leaves silently. */
    public void destroy() {
        synchronized (AliRtcEngine.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        synchronized (this) {
            joined = false;
            previewing = false;
        }
    }

    // ---- Callbacks ----

    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        this.notify = notify;
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        this.eventListener = listener;
    }

    public void registerAudioFrameObserver(AliRtcAudioFrameObserver observer) {
        this.audioFrameObserver = observer;
    }

    /**
     * The observer is dropped here, so no video sample callbacks ever fire; the SDK keeps it and
     * calls its hooks with local, pre-encode and remote samples.
     */
    public void registerVideoSampleObserver(AliRtcVideoObserver observer) {
    }

    public void registerAudioVolumeObserver(AliRtcAudioVolumeObserver observer) {
        this.audioVolumeObserver = observer;
    }

    // ---- Channel ----

    /**
     * Records the channel, marks joined and reports onJoinChannelResult(0, ...). Returns non-zero
     * and reports nothing when token or channelId is null or empty. Joining again while joined
     * replaces the recorded channel.
     */
    public int joinChannel(String token, String channelId, String userId, String userName) {
        // In this stub the join succeeds at once, and onJoinChannelResult with result 0 reaches
        // the listener before this method returns; in the SDK joining is asynchronous and the
        // result arrives later from the engine.
        long start = System.currentTimeMillis();
        if (isEmpty(token) || isEmpty(channelId)) {
            return ERR_INVALID_ARG;
        }
        synchronized (this) {
            this.channelId = channelId;
            this.joined = true;
            this.joinedAtMs = start;
        }
        AliRtcEngineEventListener listener = eventListener;
        if (listener != null) {
            listener.onJoinChannelResult(0, channelId, userId, (int) (System.currentTimeMillis() - start));
        }
        return OK;
    }

    /** Marks not joined; reports onLeaveChannelResult(0, stats) only if it was joined. Returns 0. */
    public int leaveChannel() {
        AliRtcStats stats;
        synchronized (this) {
            if (!joined) {
                return OK;
            }
            joined = false;
            stats = new AliRtcStats();
            stats.callDurationMs = System.currentTimeMillis() - joinedAtMs;
            stats.sentDataChannelMessages = sentDataChannelMessages.size();
            stats.pushedAudioFrames = pushedAudioFrames.size();
            stats.pushedVideoFrames = pushedVideoFrames.size();
        }
        AliRtcEngineEventListener listener = eventListener;
        if (listener != null) {
            listener.onLeaveChannelResult(0, stats);
        }
        return OK;
    }

    public synchronized int setChannelProfile(AliRTCSdkChannelProfile profile) {
        if (profile == null) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    public synchronized int setAudioProfile(AliRtcAudioProfile profile, AliRtcAudioScenario scenario) {
        if (profile == null || scenario == null) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    /**
     * The flag is ignored here and nothing changes, whereas the SDK switches the session to
     * audio-only.
     */
    public synchronized int setAudioOnlyMode(boolean audioOnly) {
        return OK;
    }

    public int setParameter(String param) {
        if (isEmpty(param)) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    public synchronized int enableStatsReport(boolean enable) {
        return OK;
    }

    // ---- Publish and subscribe ----

    public synchronized int publishLocalAudioStream(boolean enable) {
        audioPublished = enable;
        return OK;
    }

    public synchronized boolean isLocalAudioStreamPublished() {
        return audioPublished;
    }

    /**
     * Keeps the flag. While joined, a change reports onVideoPublishStateChanged: NoPublish to
     * Publishing to Published when turned on, Published to NoPublish when turned off.
     */
    public int publishLocalVideoStream(boolean enable) {
        String channel;
        boolean report;
        int elapsed;
        synchronized (this) {
            report = joined && enable != videoPublished;
            videoPublished = enable;
            channel = channelId;
            long now = System.currentTimeMillis();
            elapsed = enable ? 0 : (int) (now - videoPublishedAtMs);
            if (enable) {
                videoPublishedAtMs = now;
            }
        }
        AliRtcEngineEventListener listener = eventListener;
        if (!report || listener == null) {
            return OK;
        }
        if (enable) {
            long start = System.currentTimeMillis();
            listener.onVideoPublishStateChanged(AliRtcPublishState.AliRtcStatsNoPublish,
                    AliRtcPublishState.AliRtcStatsPublishing, 0, channel);
            listener.onVideoPublishStateChanged(AliRtcPublishState.AliRtcStatsPublishing,
                    AliRtcPublishState.AliRtcStatsPublished, (int) (System.currentTimeMillis() - start), channel);
        } else {
            listener.onVideoPublishStateChanged(AliRtcPublishState.AliRtcStatsPublished,
                    AliRtcPublishState.AliRtcStatsNoPublish, elapsed, channel);
        }
        return OK;
    }

    public synchronized boolean isLocalVideoStreamPublished() {
        return videoPublished;
    }

    public synchronized int setDefaultSubscribeAllRemoteAudioStreams(boolean subscribe) {
        return OK;
    }

    public synchronized int setDefaultSubscribeAllRemoteVideoStreams(boolean subscribe) {
        return OK;
    }

    public synchronized int subscribeRemoteMediaStream(String uid, AliRtcVideoTrack videoTrack,
                                                       boolean subVideo, boolean subAudio) {
        if (isEmpty(uid) || videoTrack == null) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    public synchronized int subscribeRemoteAudioStream(String uid, AliRtcAudioTrack audioTrack, boolean sub) {
        if (isEmpty(uid) || audioTrack == null) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    // ---- Audio ----

    public synchronized int enableAudioFrameObserver(boolean enable, AliRtcAudioSource source,
                                                     AliRtcAudioFrameObserverConfig config) {
        if (source == null) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    /**
     * Only the arguments are checked here, and the volume observer is never called; the SDK sends
     * volume reports to it at the given interval.
     */
    public synchronized int enableAudioVolumeIndication(int intervalMs, int smooth, int reportVad) {
        if (intervalMs <= 0 || smooth < 0) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    /** Returns a new positive stream id (1, 2, ...); -1 for a null config. */
    public synchronized int addExternalAudioStream(AliRtcExternalAudioStreamConfig config) {
        if (config == null) {
            return ERR_INVALID_ARG;
        }
        int id = nextAudioStreamId++;
        externalAudioStreams.add(id);
        return id;
    }

    /** Keeps a copy of the frame's bytes. Non-zero for an unknown stream id or a null/empty frame. */
    public int pushExternalAudioStreamRawData(int streamId, AliRtcAudioFrame frame) {
        synchronized (this) {
            if (!externalAudioStreams.contains(streamId)) {
                return ERR_INVALID_ARG;
            }
        }
        if (frame == null || frame.data == null || frame.data.length == 0) {
            return ERR_INVALID_ARG;
        }
        pushedAudioFrames.add(Arrays.copyOf(frame.data, frame.data.length));
        return OK;
    }

    public synchronized int muteAllRemoteAudioPlaying(boolean mute) {
        return OK;
    }

    public synchronized int muteLocalMic(boolean mute, AliRtcMuteLocalAudioMode mode) {
        if (mode == null) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    /** Volume 0..400; non-zero outside that range. */
    public synchronized int setPlayoutVolume(int volume) {
        if (volume < 0 || volume > MAX_PLAYOUT_VOLUME) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    /**
     * Does nothing in this stub beyond returning 0; the SDK stops microphone capture.
     */
    public synchronized int stopAudioCapture() {
        return OK;
    }

    /**
     * Does nothing in this stub beyond returning 0; the SDK stops audio playback.
     */
    public synchronized int stopAudioPlayer() {
        return OK;
    }

    // ---- Video ----

    public SurfaceView createRenderSurfaceView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Only sets the previewing flag here; the SDK starts camera capture and local rendering.
     */
    public synchronized int startPreview() {
        previewing = true;
        return OK;
    }

    public synchronized int stopPreview() {
        previewing = false;
        return OK;
    }

    public synchronized boolean isPreviewing() {
        return previewing;
    }

    /**
     * The canvas is ignored in this stub, so nothing is drawn into its view; the SDK renders the
     * local track there.
     */
    public synchronized int setLocalViewConfig(AliRtcVideoCanvas canvas, AliRtcVideoTrack track) {
        if (track == null) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    public synchronized int setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        if (isEmpty(uid) || track == null) {
            return ERR_INVALID_ARG;
        }
        return OK;
    }

    /** Turns the external source on or off for the track; Both means camera and screen. */
    public synchronized int setExternalVideoSource(boolean enable, AliRtcVideoTrack track) {
        if (track == null || track == AliRtcVideoTrack.AliRtcVideoTrackNo) {
            return ERR_INVALID_ARG;
        }
        Set<AliRtcVideoTrack> tracks = expand(track);
        if (enable) {
            externalVideoTracks.addAll(tracks);
        } else {
            externalVideoTracks.removeAll(tracks);
        }
        return OK;
    }

    /**
     * Keeps a copy of the frame. 0 when an external source is on for the track and the frame holds
     * at least width*height*3/2 bytes of I420 (a null format is taken as I420); non-zero otherwise.
     */
    public int pushExternalVideoFrame(AliRtcRawDataFrame frame, AliRtcVideoTrack track) {
        synchronized (this) {
            if (track == null || track == AliRtcVideoTrack.AliRtcVideoTrackNo
                    || !externalVideoTracks.containsAll(expand(track))) {
                return ERR_WRONG_STATE;
            }
        }
        if (frame == null || frame.data == null || frame.width <= 0 || frame.height <= 0) {
            return ERR_INVALID_ARG;
        }
        if (frame.format != null && frame.format != AliRtcVideoFormat.AliRtcVideoFormatI420) {
            return ERR_INVALID_ARG;
        }
        if ((long) frame.data.length < (long) frame.width * frame.height * 3 / 2) {
            return ERR_INVALID_ARG;
        }
        AliRtcRawDataFrame copy = new AliRtcRawDataFrame();
        copy.data = Arrays.copyOf(frame.data, frame.data.length);
        copy.format = AliRtcVideoFormat.AliRtcVideoFormatI420;
        copy.width = frame.width;
        copy.height = frame.height;
        pushedVideoFrames.add(copy);
        return OK;
    }

    // ---- Data channel ----

    /** Keeps a copy of the bytes and returns 0 when joined; non-zero otherwise or for no data. */
    public int sendDataChannelMsg(AliRtcDataChannelMsg msg) {
        if (msg == null || msg.data == null) {
            return ERR_INVALID_ARG;
        }
        synchronized (this) {
            if (!joined) {
                return ERR_WRONG_STATE;
            }
            sentDataChannelMessages.add(Arrays.copyOf(msg.data, msg.data.length));
        }
        return OK;
    }

    // ---- Read-back, so a run can play the far side ----

    public AliRtcEngineNotify getRtcEngineNotify() {
        return notify;
    }

    public AliRtcEngineEventListener getRtcEngineEventListener() {
        return eventListener;
    }

    public AliRtcAudioFrameObserver getAudioFrameObserver() {
        return audioFrameObserver;
    }

    public AliRtcAudioVolumeObserver getAudioVolumeObserver() {
        return audioVolumeObserver;
    }

    /** Bytes of each sent data channel message, in order. */
    public List<byte[]> getSentDataChannelMessages() {
        return new ArrayList<>(sentDataChannelMessages);
    }

    /** Bytes of each accepted external audio frame, in order. */
    public List<byte[]> getPushedAudioFrames() {
        return new ArrayList<>(pushedAudioFrames);
    }

    /** Copies of each accepted external video frame, in order. */
    public List<AliRtcRawDataFrame> getPushedVideoFrames() {
        return new ArrayList<>(pushedVideoFrames);
    }

    public synchronized boolean isJoined() {
        return joined;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Set<AliRtcVideoTrack> expand(AliRtcVideoTrack track) {
        if (track == AliRtcVideoTrack.AliRtcVideoTrackBoth) {
            return EnumSet.of(AliRtcVideoTrack.AliRtcVideoTrackCamera, AliRtcVideoTrack.AliRtcVideoTrackScreen);
        }
        return EnumSet.of(track);
    }

    // ---- Nested types ----

    public enum AliRTCSdkChannelProfile {
        AliRTCSdkCommunication,
        AliRTCSdkInteractiveLive
    }

    public enum AliRtcAudioProfile {
        AliRtcEngineBasicQualityMode,
        AliRtcEngineHighQualityMode
    }

    public enum AliRtcAudioScenario {
        AliRtcSceneDefaultMode,
        AliRtcSceneMusicMode
    }

    public enum AliRtcAudioSource {
        AliRtcAudioSourceCaptured,
        AliRtcAudioSourceProcessCaptured,
        AliRtcAudioSourcePublish,
        AliRtcAudioSourcePlayback,
        AliRtcAudioSourceMixedAll,
        AliRtcAudioSourceRemoteUser
    }

    public enum AliRtcVideoTrack {
        AliRtcVideoTrackNo,
        AliRtcVideoTrackCamera,
        AliRtcVideoTrackScreen,
        AliRtcVideoTrackBoth
    }

    public enum AliRtcAudioTrack {
        AliRtcAudioTrackNo,
        AliRtcAudioTrackMic,
        AliRtcAudioTrackBoth
    }

    public enum AliRtcMuteLocalAudioMode {
        AliRtcMuteAllAudioMode,
        AliRtcMuteOnlyMicAudioMode
    }

    public enum AliRtcUserOfflineReason {
        AliRtcUserOfflineQuit,
        AliRtcUserOfflineDropped
    }

    public enum AliRtcConnectionStatus {
        AliRtcConnectionStatusInit,
        AliRtcConnectionStatusDisconnected,
        AliRtcConnectionStatusConnecting,
        AliRtcConnectionStatusConnected,
        AliRtcConnectionStatusReconnecting,
        AliRtcConnectionStatusFailed
    }

    public enum AliRtcConnectionStatusChangeReason {
        AliRtcConnectionChangedUnknown(0),
        AliRtcConnectionChangedNetworkInterrupted(1),
        AliRtcConnectionChangedJoinFailed(2),
        AliRtcConnectionChangedLeave(3);

        private final int value;

        AliRtcConnectionStatusChangeReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcNetworkQuality {
        AliRtcNetworkExcellent(0),
        AliRtcNetworkGood(1),
        AliRtcNetworkPoor(2),
        AliRtcNetworkBad(3),
        AliRtcNetworkVeryBad(4),
        AliRtcNetworkDisconnected(5),
        AliRtcNetworkUnknow(6);

        private final int value;

        AliRtcNetworkQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcEngineLocalDeviceType {
        AliRtcEngineLocalDeviceTypeUnknown,
        AliRtcEngineLocalDeviceTypeMic,
        AliRtcEngineLocalDeviceTypeSpeaker,
        AliRtcEngineLocalDeviceTypeCamera
    }

    public enum AliRtcEngineLocalDeviceExceptionType {
        AliRtcEngineLocalDeviceExceptionUnknown(0),
        AliRtcEngineLocalDeviceExceptionMicOpenFail(1),
        AliRtcEngineLocalDeviceExceptionSpeakerOpenFail(2),
        AliRtcEngineLocalDeviceExceptionCameraOpenFail(3);

        private final int value;

        AliRtcEngineLocalDeviceExceptionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcPublishState {
        AliRtcStatsNoPublish,
        AliRtcStatsPublishing,
        AliRtcStatsPublished
    }

    public enum AliRtcVideoSourceType {
        AliRtcVideoSourceCamera,
        AliRtcVideoSourceScreen
    }

    public enum AliRtcVideoFormat {
        AliRtcVideoFormatI420,
        AliRtcVideoFormatNV21
    }

    public static class AliRtcVideoCanvas {
        public android.view.View view;
    }

    public static class AliRtcDataChannelMsg {
        public byte[] data;
    }

    /** Filled in by leaveChannel: time in the channel, and counts since the engine was created. */
    public static class AliRtcStats {
        public long callDurationMs;
        public int sentDataChannelMessages;
        public int pushedAudioFrames;
        public int pushedVideoFrames;

        @Override
        public String toString() {
            return "AliRtcStats{callDurationMs=" + callDurationMs
                    + ", sentDataChannelMessages=" + sentDataChannelMessages
                    + ", pushedAudioFrames=" + pushedAudioFrames
                    + ", pushedVideoFrames=" + pushedVideoFrames + "}";
        }
    }

    public static class AliRtcAudioVolume {
        public String uid;
        public int volume;
    }

    public static class AliRtcExternalAudioStreamConfig {
        public int sampleRate = 16000;
        public int channels = 1;
    }

    public static class AliRtcAudioFrameObserverConfig {
        public int sampleRate = 48000;
        public int channels = 1;
    }

    public static class AliRtcAudioFrame {
        public long dataPtr;
        public byte[] data;
        public int numSamples;
        public int bytesPerSample;
        public int numChannels;
        public int samplesPerSec;
        public int sampleRate;
    }

    public static class AliRtcVideoSample {
        public byte[] data;
        public long dataFrameY;
        public long dataFrameU;
        public long dataFrameV;
        public int strideY;
        public int strideU;
        public int strideV;
        public int width;
        public int height;
        public AliRtcVideoFormat format;
        public float[] matrix;
        public int rotate;
        public long extraData;
        public long glContex;
    }

    public static class AliRtcRawDataFrame {
        public byte[] data;
        public AliRtcVideoFormat format;
        public int width;
        public int height;
    }

    /** Volume reports. No-op by default. */
    public static class AliRtcAudioVolumeObserver {
        public void onAudioVolume(List<AliRtcAudioVolume> speakers, int totalVolume) {
        }
    }

    /** Audio frame hooks. Each returns false (frame left unchanged) by default. */
    public static class AliRtcAudioFrameObserver {
        public boolean onCapturedAudioFrame(AliRtcAudioFrame frame) {
            return false;
        }

        public boolean onProcessCapturedAudioFrame(AliRtcAudioFrame frame) {
            return false;
        }

        public boolean onPublishAudioFrame(AliRtcAudioFrame frame) {
            return false;
        }

        public boolean onPlaybackAudioFrame(AliRtcAudioFrame frame) {
            return false;
        }

        public boolean onMixedAllAudioFrame(AliRtcAudioFrame frame) {
            return false;
        }

        public boolean onRemoteUserAudioFrame(String uid, AliRtcAudioFrame frame) {
            return false;
        }
    }

    /** Video sample hooks. Each returns false by default. */
    public static class AliRtcVideoObserver {
        public boolean onLocalVideoSample(AliRtcVideoSourceType sourceType, AliRtcVideoSample sample) {
            return false;
        }

        public boolean onPreEncodeVideoSample(AliRtcVideoSourceType sourceType, AliRtcVideoSample sample) {
            return false;
        }

        public boolean onRemoteVideoSample(String uid, AliRtcVideoSourceType sourceType, AliRtcVideoSample sample) {
            return false;
        }
    }
}
