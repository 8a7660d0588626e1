/*
 * Robolectric tests of MultiModalDialog in RTC chain mode, run against a local RtcAuthServer and
 * an AliRtcEngine whose getters expose the pushed frames, the sent messages and its listeners.
 * setUp starts the auth server. Each test builds a dialog through rtcDialog, usually starts it
 * through startRtc, then drives engine or conversation callbacks directly and checks the recorded
 * callbacks and dialog fields. tearDown destroys the dialog and resets the static internal-audio
 * and internal-video switches, because they live on MultiModalDialog rather than on an instance
 * and would otherwise carry over into later tests.
 */
package com.velriria.multimodal_dialog;

import static com.velriria.multimodal_dialog.RecordingCallback.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;

import com.alibaba.ty.conv.ConvConstants.ConvEventType;
import com.alibaba.ty.conv.ConvEvent;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngine.AliRtcNetworkQuality;
import com.aliyun.aio.aio_env.AlivcEnv;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;
import com.velriria.multimodal_dialog.video.TYVideoFrame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import loopback.RtcAuthServer;

@RunWith(RobolectricTestRunner.class)
public class RtcDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback(false);
    /**
     * The server accepts only "rtc-key"; any other key gets the 401 checked in the failure test.
     */
    private final RtcAuthServer auth = new RtcAuthServer("rtc-key");
    private String authUrl;
    private MultiModalDialog dialog;

    @Before
    public void setUp() throws Exception {
        // start returns the URL the dialog authenticates against; each test gets a fresh server.
        authUrl = auth.start();
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the dialog and set the field to null.
        if (dialog != null) {
            dialog.destroy();
        }
        // Tests flip these static switches, and without this reset a later test would start in
        // external mode.
        MultiModalDialog.setRtcUseInternalAudio(true);
        MultiModalDialog.setRtcUseInternalVideo(true);
        auth.stop();
    }

    /**
     * Each call replaces the dialog field, so only the last dialog built in a test is destroyed by
     * tearDown.
     */
    private MultiModalDialog rtcDialog(String url, String appId) {
        dialog = new MultiModalDialog(app, url, Constant.ChainMode.RTC, "ws-1", appId, Constant.DialogMode.DUPLEX);
        dialog.createConversation(MultiModalRequestParam.builder().build(), callback);
        return dialog;
    }

    /**
     * Waits for both the dialog id and the listening state, so the channel is joined before the
     * caller touches the engine that peekInstance returns.
     */
    private AliRtcEngine startRtc() {
        rtcDialog(authUrl, "app-1");
        dialog.start("rtc-key", "dialog-r", "");
        callback.await("onReadyToSpeech:dialog-r");
        callback.await("onConvStateChangedCallback:DIALOG_LISTENING");
        return AliRtcEngine.peekInstance();
    }

    private static AliRtcEngine.AliRtcAudioFrame frame(byte[] data) {
        AliRtcEngine.AliRtcAudioFrame frame = new AliRtcEngine.AliRtcAudioFrame();
        frame.data = data;
        return frame;
    }

    /**
     * Sets the odd byte of each byte pair to 0x40, which is the high byte of a little-endian
     * 16-bit sample, giving 16384 per sample. The frame therefore counts as loud: loud(4) is {0,
     * 0x40, 0, 0x40}.
     */
    private static byte[] loud(int length) {
        byte[] data = new byte[length];
        for (int i = 1; i < length; i += 2) {
            data[i] = 0x40;
        }
        return data;
    }

    @Test
    public void start_authenticatesJoinsTheChannelAndConnectsOnRtc() throws Exception {
        List<String> httpLog = new CopyOnWriteArrayList<>();
        java.util.logging.Handler httpLogRecorder = new java.util.logging.Handler() {
            @Override public void publish(LogRecord record) { httpLog.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // Records messages logged under OkHttp's logger during start. The test checks that an
        // Authorization header is logged while the key itself never appears in any line.
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(httpLogRecorder);
        AliRtcEngine engine = startRtc();
        Logger.getLogger("okhttp3.OkHttpClient").removeHandler(httpLogRecorder);
        assertTrue(httpLog.stream().anyMatch(line -> line.startsWith("Authorization:")));
        assertTrue(httpLog.stream().noneMatch(line -> line.contains("rtc-key")));

        JSONObject request = auth.lastRequest();
        assertEquals("multimodal-dialog-rtc", request.getString("model"));
        assertEquals("app-1", request.getJSONObject("input").getString("app_id"));
        assertEquals("dialog-r", request.getJSONObject("input").getString("dialog_id"));
        assertTrue(engine.isJoined());
        assertTrue(callback.has("onStartResult:true:-"));
        // The conversation parameters carry an empty apikey in RTC mode, while the key goes only
        // to the auth server.
        JSONObject params = new JSONObject(dialog.conversation.getParameters());
        assertEquals("rtc", params.getString("chain_mode"));
        assertEquals("", params.getString("apikey"));
        assertTrue(params.getBoolean("enable_external_aec_module"));
        // Internal video is the default, so the camera preview starts after joining. The test
        // polls for it rather than assuming it has started by onReadyToSpeech.
        waitUntil(engine::isPreviewing);

        dialog.stop();
        // stop leaves the channel and stops the preview. destroy then releases the engine, which
        // peekInstance shows by returning null.
        waitUntil(() -> !engine.isJoined() && !engine.isPreviewing());
        dialog.destroy();
        assertNull(AliRtcEngine.peekInstance());
        dialog = null;
    }

    @Test
    public void start_reportsAuthAndJoinFailuresAs1001And1002() {
        rtcDialog(authUrl, "app-1").start("wrong-key", "", "");
        // Auth failures are reported as 1001 followed by the HTTP status and the server's message.
        callback.await("onStartResult:false:1001:401Invalid API key");

        rtcDialog(authUrl, "").start("rtc-key", "", "");
        // An empty app id is rejected with status 400.
        callback.await("onStartResult:false:1001:400");

        // An address with nothing answering produces the no-response message.
        rtcDialog("http://127.0.0.1:1/auth", "app-1").start("rtc-key", "", "");
        callback.await("onStartResult:false:1001:RTC Auth failed, no response");

        // The join failure is driven by calling the engine listener directly with -5, which
        // becomes 1002 with that code in the message. It is checked with has, not await, so the
        // report must happen before the listener call returns.
        AliRtcEngine.peekInstance().getRtcEngineEventListener().onJoinChannelResult(-5, "c", "u", 0);
        assertTrue(callback.has("onStartResult:false:1002:RTCJoinChannel Failed with code:-5"));
    }

    @Test
    public void sendAudioData_pushesFramesToTheExternalStreamInOrder() {
        MultiModalDialog.setRtcUseInternalAudio(false);
        AliRtcEngine engine = startRtc();
        // a is loud and b is silent apart from one marker byte, which shows that silent frames are
        // pushed too and that order is kept.
        byte[] a = loud(640), b = new byte[640];
        b[0] = 7;
        dialog.sendAudioData(a);
        dialog.sendAudioData(b);

        // In external audio mode every frame goes to the external stream in call order.
        List<byte[]> pushed = engine.getPushedAudioFrames();
        assertEquals(2, pushed.size());
        assertArrayEquals(a, pushed.get(0));
        assertArrayEquals(b, pushed.get(1));
    }

    @Test
    public void sendAudioData_keepsARefusedFrameAtTheHeadOfTheQueue() {
        // With internal audio, the default, nothing is pushed; both frames stay in
        // cachedAudioData, oldest first.
        AliRtcEngine engine = startRtc();
        byte[] a = {1, 0}, b = {2, 0};
        dialog.sendAudioData(a);
        dialog.sendAudioData(b);

        assertTrue(engine.getPushedAudioFrames().isEmpty());
        assertEquals(2, dialog.cachedAudioData.size());
        assertEquals(1, dialog.cachedAudioData.getFirst()[0]);
        assertEquals(2, dialog.cachedAudioData.getLast()[0]);
    }

    @Test
    public void playback_countsLeadingSilenceAndStopsAtTheLimit() {
        AliRtcEngine engine = startRtc();
        AliRtcEngine.AliRtcAudioFrameObserver observer = engine.getAudioFrameObserver();
        // Two silent 1920-byte frames add up: 1920 + 1920 = 3840 silent bytes.
        observer.onPlaybackAudioFrame(frame(new byte[1920]));
        observer.onPlaybackAudioFrame(frame(new byte[1920]));
        assertEquals(3840, dialog.ttsPlayBackedOverSilenceCount);
        // A loud frame resets the count to 0.
        observer.onPlaybackAudioFrame(frame(loud(1920)));
        assertEquals(0, dialog.ttsPlayBackedOverSilenceCount);
        for (int i = 0; i < 7; i++) {
            observer.onPlaybackAudioFrame(frame(new byte[1920]));
        }
        // Seven more silent frames would add 7*1920 = 13440, but the count stops at 9600, which
        // five frames reach (5*1920).
        assertEquals(9600, dialog.ttsPlayBackedOverSilenceCount);
        // All 2 + 1 + 7 = 10 frames reach onPlaybackAudioData, including those after the silence
        // count stopped.
        assertEquals(10, callback.count("onPlaybackAudioData:1920"));
    }

    @Test
    public void engineEvents_onRtcMarkPlaybackAsSpeechDelayTheCompletionAndDropWarnings() {
        MultiModalDialog.setRtcUseInternalAudio(false);
        AliRtcEngine engine = startRtc();
        dialog.conversation.getCallback().onConvEventCallback(
                new ConvEvent(false, ConvEventType.EVENT_DATA_OUTPUT_STARTED.getCode(), 0, "", "", "", ""));
        // Once output has started, playback frames are also reported as synthesized speech.
        engine.getAudioFrameObserver().onPlaybackAudioFrame(frame(loud(960)));
        assertTrue(callback.has("onSynthesizedSpeech:960"));

        dialog.conversation.getCallback().onConvEventCallback(
                new ConvEvent(false, ConvEventType.EVENT_DATA_OUTPUT_COMPLETED.getCode(), 7, "", "", "{}", ""));
        // The completion event is not forwarded at once. It arrives later through the main looper,
        // by which time playback is marked finished.
        assertFalse(callback.has("onConvEventCallback:EVENT_DATA_OUTPUT_COMPLETED:7"));
        callback.await("onConvEventCallback:EVENT_DATA_OUTPUT_COMPLETED:7");
        assertFalse(dialog.isTTSPlayBack);

        dialog.conversation.getCallback().onConvEventCallback(
                new ConvEvent(false, ConvEventType.EVENT_CONVERSATION_FAILED.getCode(), 77, "", "warn", "raw", ""));
        // A conversation failure event with code 77 in RTC mode produces no onErrorReceived.
        assertFalse(callback.events().stream().anyMatch(e -> e.startsWith("onErrorReceived")));
    }

    @Test
    public void farSide_renderViewDataChannelStatsAndVolume() throws Exception {
        dialog = new MultiModalDialog(app, authUrl, Constant.ChainMode.RTC, "ws-1", "app-1", Constant.DialogMode.DUPLEX);
        // Enabled before createConversation and start, so the setting is in place when the engine
        // is configured.
        dialog.getRtcConfig().setEnableVolumeDetection(true);
        dialog.createConversation(MultiModalRequestParam.builder().build(), callback);
        dialog.start("rtc-key", "dialog-r", "");
        callback.await("onReadyToSpeech:dialog-r");
        AliRtcEngine engine = AliRtcEngine.peekInstance();

        // The first far-side video frame makes the dialog hand its render view to onGotRenderView.
        engine.getRtcEngineNotify().onFirstVideoFrameReceived("agent", AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera, 120);
        assertNotNull(callback.renderView);

        AliRtcEngine.AliRtcDataChannelMsg started = new AliRtcEngine.AliRtcDataChannelMsg();
        started.data = "{\"payload\":{\"output\":{\"event\":\"Started\"}}}".getBytes(StandardCharsets.UTF_8);
        engine.getRtcEngineNotify().onDataChannelMessage("agent", started);
        engine.getRtcEngineNotify().onDataChannelMessage("agent", started);
        AliRtcEngine.AliRtcDataChannelMsg spoken = new AliRtcEngine.AliRtcDataChannelMsg();
        spoken.data = "{\"payload\":{\"output\":{\"event\":\"SentenceEnd\"}}}".getBytes(StandardCharsets.UTF_8);
        engine.getRtcEngineNotify().onDataChannelMessage("agent", spoken);
        // Three data-channel messages, two of them the same Started event, give 2 conversation
        // responses.
        assertEquals(2, dialog.conversation.getResponses().size());

        String message = "{\"header\":{\"name\":\"RequestToRespond\"},\"payload\":{}}";
        dialog.conversation.getCallback().onConvEventCallback(
                new ConvEvent(false, ConvEventType.EVENT_OTHER_MESSAGE.getCode(), 0, "", "", message, ""));
        dialog.conversation.getCallback().onConvRequestCallback(
                new ConvEvent(false, ConvEventType.EVENT_OTHER_MESSAGE.getCode(), 0, "", "", "{\"request\":1}", ""));
        // The outgoing RequestToRespond message and the request callback both go out over the data
        // channel unchanged, as the last two messages in that order.
        List<byte[]> sent = engine.getSentDataChannelMessages();
        assertEquals(message, new String(sent.get(sent.size() - 2), StandardCharsets.UTF_8));
        assertEquals("{\"request\":1}", new String(sent.get(sent.size() - 1), StandardCharsets.UTF_8));

        // Engine stats become a NETWORK_STATISTICS debug line.
        engine.getRtcEngineNotify().onAliRtcStats(new AliRtcEngine.AliRtcStats());
        assertTrue(callback.events().stream().anyMatch(e -> e.startsWith("onDebugInfoTrack:NETWORK_STATISTICS:")));
        // A playback volume of 255 is reported as level 1.0 with the PLAYER source.
        engine.getAudioVolumeObserver().onAudioVolume(List.of(), 255);
        assertTrue(callback.has("onConvSoundLevelCallback:1.0:PLAYER"));
        // Turning stats off sets the aio_stat_switch option to the string "false".
        dialog.enableStatsReport(false);
        assertEquals("false", AlivcEnv.getInstance().getOption("aio_stat_switch"));
    }

    @Test
    public void networkQuality_takesTheWorseDirectionAndReportsDisconnection() {
        AliRtcEngine engine = startRtc();
        // Each row holds two quality ordinals and the expected result. Excellent with Good gives
        // 1, Good with Poor gives 2, VeryBad with Good gives 3, Disconnected with Good gives 4,
        // and Unknow with Good gives 0.
        int[][] cases = {
                {AliRtcNetworkQuality.AliRtcNetworkExcellent.ordinal(), AliRtcNetworkQuality.AliRtcNetworkGood.ordinal(), 1},
                {AliRtcNetworkQuality.AliRtcNetworkGood.ordinal(), AliRtcNetworkQuality.AliRtcNetworkPoor.ordinal(), 2},
                {AliRtcNetworkQuality.AliRtcNetworkVeryBad.ordinal(), AliRtcNetworkQuality.AliRtcNetworkGood.ordinal(), 3},
                {AliRtcNetworkQuality.AliRtcNetworkDisconnected.ordinal(), AliRtcNetworkQuality.AliRtcNetworkGood.ordinal(), 4},
                {AliRtcNetworkQuality.AliRtcNetworkUnknow.ordinal(), AliRtcNetworkQuality.AliRtcNetworkGood.ordinal(), 0},
        };
        AliRtcNetworkQuality[] q = AliRtcNetworkQuality.values();
        for (int[] c : cases) {
            engine.getRtcEngineEventListener().onNetworkQualityChanged("agent", q[c[0]], q[c[1]]);
            assertEquals(c[2], dialog.getNetworkQuality());
            assertTrue(callback.has("onDebugInfoTrack:NETWORK_MONITOR:" + c[2]));
        }
        // Disconnected quality also raises error 1003.
        assertTrue(callback.has("onErrorReceived:1003:Network is unreachable"));
    }

    /**
     * Builds a 16-byte payload of two little-endian longs, status then sequence id, and
     * Base64-encodes it.
     */
    private static byte[] sei(long status, long sequenceId) {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(status).putLong(sequenceId);
        return Base64.encode(buffer.array(), Base64.DEFAULT);
    }

    @Test
    public void sei_sendsOnlyNewerAvatarStateChanges() throws Exception {
        AliRtcEngine engine = startRtc();
        // The type-6 message, the 8-byte payload, the older seq 4 and the seq 6 that repeats
        // status 1 are all ignored. Only seq 5 (status 1) and seq 7 (status 0) count as newer
        // changes, giving 2 responses.
        engine.getRtcEngineNotify().onMediaExtensionMsgReceived("agent", 6, "hello".getBytes(StandardCharsets.UTF_8));
        engine.getRtcEngineNotify().onMediaExtensionMsgReceived("agent", 5, Base64.encode(new byte[8], Base64.DEFAULT));
        engine.getRtcEngineNotify().onMediaExtensionMsgReceived("agent", 5, sei(1, 5));
        engine.getRtcEngineNotify().onMediaExtensionMsgReceived("agent", 5, sei(0, 4));
        engine.getRtcEngineNotify().onMediaExtensionMsgReceived("agent", 5, sei(1, 6));
        engine.getRtcEngineNotify().onMediaExtensionMsgReceived("agent", 5, sei(0, 7));

        List<String> responses = dialog.conversation.getResponses();
        assertEquals(2, responses.size());
        JSONObject first = new JSONObject(responses.get(0));
        assertEquals("rtc", first.getString("type"));
        // Before any SEI the avatar state reads as 2, so the first change goes from 2 to 1.
        assertEquals(2, first.getInt("from_state"));
        assertEquals(1, first.getInt("to_state"));
        JSONObject second = new JSONObject(responses.get(1));
        assertEquals(0, second.getInt("to_state"));
        assertEquals(7, second.getInt("seq_id"));
    }

    @Test
    public void videoChat_pushesScaledExternalFramesAndSwitchesTheChatType() throws Exception {
        MultiModalDialog.setRtcUseInternalVideo(false);
        rtcDialog(authUrl, "app-1");
        CompletableFuture<String> early = new CompletableFuture<>();
        // Before start no external source is set, so this push must not succeed.
        dialog.sendVideoFrame(new TYVideoFrame(new byte[320 * 240 * 3 / 2], 320, 240), (ok, code) -> early.complete(ok + ":" + code));
        assertFalse(early.get(5, TimeUnit.SECONDS).startsWith("true"));

        dialog.start("rtc-key", "dialog-r", "");
        callback.await("onReadyToSpeech:dialog-r");
        AliRtcEngine engine = AliRtcEngine.peekInstance();
        // Pushes are retried until one succeeds, because external video is not assumed to be ready
        // at onReadyToSpeech.
        waitUntil(() -> {
            CompletableFuture<Boolean> pushed = new CompletableFuture<>();
            dialog.sendVideoFrame(new TYVideoFrame(new byte[320 * 240 * 3 / 2], 320, 240), (ok, code) -> pushed.complete(ok));
            return pushed.join();
        });
        // The dialog's config scales the 320x240 frame to 640x1080, which is 640*1080*3/2 =
        // 1036800 bytes.
        AliRtcEngine.AliRtcRawDataFrame pushed = engine.getPushedVideoFrames().get(0);
        assertEquals(640, pushed.width);
        assertEquals(1080, pushed.height);
        assertEquals(640 * 1080 * 3 / 2, pushed.data.length);

        // Switching to audio-and-video publishes the local stream and reports success; switching
        // back unpublishes it.
        CompletableFuture<Boolean> switched = new CompletableFuture<>();
        dialog.switchChatType(Constant.TYChatType.AUDIO_AND_VIDEO, (result, msg) -> switched.complete(result));
        assertTrue(switched.get(5, TimeUnit.SECONDS));
        assertTrue(engine.isLocalVideoStreamPublished());
        CompletableFuture<Boolean> back = new CompletableFuture<>();
        dialog.switchChatType(Constant.TYChatType.AUDIO, (result, msg) -> back.complete(result));
        assertTrue(back.get(5, TimeUnit.SECONDS));
        assertFalse(engine.isLocalVideoStreamPublished());
    }

    @Test
    public void videoChat_showsTheInternalCameraInTheContainer() {
        FrameLayout container = new FrameLayout(app);
        rtcDialog(authUrl, "app-1");
        // The container and handler are set before start, so start attaches the preview view once
        // it is running.
        dialog.setVideoContainer(container, new Handler(Looper.getMainLooper()));
        dialog.start("rtc-key", "dialog-r", "");
        callback.await("onReadyToSpeech:dialog-r");
        waitUntil(() -> container.getChildCount() == 1);

        dialog.stop();
        // stop detaches the view through the handler, which leaves the container empty.
        waitUntil(() -> container.getChildCount() == 0);
        // A final idle runs any main-looper tasks still pending before tearDown.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
