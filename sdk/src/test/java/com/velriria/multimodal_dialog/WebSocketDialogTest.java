/*
 * Exercises MultiModalDialog in websocket chain mode under Robolectric: the tests drive its public
 * calls and feed engine events straight into the callback it registers on NativeConversation.
 * RecordingCallback keeps each reported callback as a "name:args" string, and NativeConversation
 * returns the audio, actions, parameters and messages it received, so each test can check both
 * directions. startSession runs the required order: createConversation, then start, then waiting
 * for ready and listening. Timeouts are driven by advancing the main looper, and work posted to
 * the SDK's sub-thread is awaited with drainSubThread or waitUntil.
 */
package com.velriria.multimodal_dialog;

import static com.velriria.multimodal_dialog.RecordingCallback.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvConstants.ConvAppAction;
import com.alibaba.ty.conv.ConvConstants.ConvEventType;
import com.alibaba.ty.conv.ConvEvent;
import com.alibaba.ty.conv.INativeConvCallback;
import com.alibaba.ty.conv.NativeConversation;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;
import com.velriria.multimodal_dialog.util.ConvLog;
import com.velriria.multimodal_dialog.util.ThreadPoolUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebSocketDialogTest {
    /**
     * The Robolectric application supplies the files directory in which the model workspace is
     * created.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback(false);
    private MultiModalDialog dialog;

    @Before
    public void setUp() {
        // Every test starts from a duplex websocket dialog; modeQueries builds a second dialog to
        // cover tap-to-talk.
        dialog = new MultiModalDialog(app, "wss://dialog.test/ws", Constant.ChainMode.WEBSOCKET, "ws-1", "app-1", Constant.DialogMode.DUPLEX);
    }

    /**
     * Tests change static switches on ConvLog, MultiModalDialog and NativeConversation, so they
     * are put back here; otherwise they would leak into later tests that run in the same JVM.
     */
    @After
    public void tearDown() {
        ConvLog.setLogLevel(ConvLog.INFO);
        MultiModalDialog.wsUseInternalVAD = true;
        MultiModalDialog.saveDebugFiles = false;
        NativeConversation.initResult = 0;
    }

    /**
     * Minimal request with only an upstream mode and a downstream voice; start_connects checks
     * that these reappear under "upstream" and "downstream" in the connect parameters.
     */
    private static MultiModalRequestParam param() {
        return MultiModalRequestParam.builder()
                .upStream(MultiModalRequestParam.UpStream.builder().mode("duplex").build())
                .downStream(MultiModalRequestParam.DownStream.builder().voice("longxiaochun").build())
                .build();
    }

    /**
     * Returns the callback the dialog registered on the engine, so a test can inject engine events
     * afterwards. The two awaits block until start has reported ready for this dialog id and the
     * listening state, because both arrive asynchronously.
     */
    private INativeConvCallback startSession(String dialogId) {
        dialog.createConversation(param(), callback);
        dialog.start("key-1", dialogId, "task-9");
        callback.await("onReadyToSpeech:" + dialogId);
        callback.await("onConvStateChangedCallback:DIALOG_LISTENING");
        return dialog.conversation.getCallback();
    }

    /**
     * Builds an engine event with the first flag false and the remaining text fields empty,
     * leaving only type, status, message and response to vary.
     */
    private static ConvEvent event(ConvEventType type, int status, String message, String response) {
        return new ConvEvent(false, type.getCode(), status, "", message, response, "");
    }

    /**
     * Queues a marker task on the SDK sub-thread and waits up to 5 s for it, as a barrier for
     * actions queued earlier through runOnSubThread.
     */
    private static void drainSubThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadPoolUtil.runOnSubThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void createConversation_preparesTheWorkspaceAndRegistersTheHandler() {
        dialog.createConversation(param(), callback);

        // Creating the conversation must register the dialog's own listener as the engine callback
        // and create the model directory, without firing any callback yet.
        assertSame(dialog.conversationListener, dialog.conversation.getCallback());
        assertTrue(new File(dialog.modelPath).isDirectory());
        assertTrue(callback.events().isEmpty());
    }

    @Test
    public void createConversation_reportsAFailedAssetCopyAndAFailedEngineInit() throws Exception {
        // A plain file named conv_model takes the place where the workspace directory would go, so
        // the asset copy fails; the dialog reports a failed start and keeps conversation null.
        File blocker = new File(app.getFilesDir(), "conv_model");
        assertTrue(blocker.createNewFile());
        dialog.createConversation(param(), callback);
        assertEquals(List.of("onStartResult:false:50:null"), callback.events());
        assertNull(dialog.conversation);

        assertTrue(blocker.delete());
        // With the blocker gone, a non-zero engine init result is passed through unchanged as the
        // error code (7 here).
        NativeConversation.initResult = 7;
        dialog.createConversation(param(), callback);
        assertTrue(callback.has("onErrorReceived:7:null"));
    }

    @Test
    public void start_connectsWithTheDialogParametersAndReportsReady() throws Exception {
        startSession("dialog-7");

        // The exact order matters: start result, connected, then ready with the dialog id, started
        // and listening.
        assertEquals(List.of("onStartResult:true:0:null",
                "onConvEventCallback:EVENT_CONVERSATION_CONNECTED:0",
                "onReadyToSpeech:dialog-7",
                "onConvEventCallback:EVENT_CONVERSATION_STARTED:0",
                "onConvStateChangedCallback:DIALOG_LISTENING"), callback.events());
        assertEquals(ConvConstants.DialogState.DIALOG_LISTENING, dialog.getDialogState());
        JSONObject p = new JSONObject(dialog.conversation.getParameters());
        assertEquals("key-1", p.getString("apikey"));
        // The API key appears in the connect parameters but must not appear in any logged message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("key-1")));
        assertEquals("ws", p.getString("chain_mode"));
        // DUPLEX dialog mode maps to "full_duplex" when KWS is off.
        assertEquals("full_duplex", p.getString("mode"));
        assertEquals("dialog-7", p.getString("dialog_id"));
        assertEquals("task-9", p.getString("task_id"));
        assertEquals("app-1", p.getString("app_id"));
        assertEquals(dialog.modelPath, p.getString("workspace"));
        assertEquals("info", p.getString("log_level"));
        assertFalse(p.getBoolean("save_wav"));
        assertTrue(p.getBoolean("enable_external_aec_module"));
        assertEquals("multimodal-dialog", p.getJSONObject("nls_params").getString("Start_model"));
        assertEquals("duplex", p.getJSONObject("upstream").getString("mode"));
        assertEquals("longxiaochun", p.getJSONObject("downstream").getString("voice"));
        assertTrue(dialog.isConversationConnected());
    }

    @Test
    public void connectParameters_followLogLevelSaveFlagsVadAndKws() throws Exception {
        dialog.createConversation(param(), callback);
        ConvLog.setLogLevel(ConvLog.VERBOSE);
        MultiModalDialog.wsUseInternalVAD = false;
        // Enabling KWS with the independent flag switches the mode to "kws_duplex" and adds the
        // keyword attributes with the word list.
        dialog.enableKWS(true, true, new JSONArray().put("hello"));
        // connectVoiceChat connects without start(), so no dialog_id is put in the parameters.
        dialog.connectVoiceChat("k");

        JSONObject p = new JSONObject(dialog.conversation.getParameters());
        assertEquals("verbose", p.getString("log_level"));
        // At VERBOSE level the wav recording flag is turned on even though saveDebugFiles is
        // false.
        assertTrue(p.getBoolean("save_wav"));
        assertFalse(p.getJSONObject("voice_activity_detection_attributes").getBoolean("enable_vad_module"));
        assertEquals("kws_duplex", p.getString("mode"));
        JSONObject kws = p.getJSONObject("key_words_spotting_attributes");
        assertTrue(kws.getBoolean("independent_kws_mode"));
        assertEquals("hello", kws.getJSONArray("word_list").getString(0));
        assertFalse(p.has("dialog_id"));

        // In this case (NOTHING level with saveDebugFiles set) the engine log level becomes
        // "debug" and log saving is on.
        ConvLog.setLogLevel(ConvLog.NOTHING);
        MultiModalDialog.saveDebugFiles = true;
        // Turning KWS off removes the keyword block and returns the mode to "full_duplex".
        dialog.enableKWS(false, false);
        dialog.connectVoiceChat("k");
        p = new JSONObject(dialog.conversation.getParameters());
        assertEquals("debug", p.getString("log_level"));
        assertTrue(p.getBoolean("save_log"));
        assertEquals("full_duplex", p.getString("mode"));
        assertFalse(p.has("key_words_spotting_attributes"));
    }

    @Test
    public void sendAudioData_cachesBeforeStartAndFlushesInOrderAfter() {
        byte[] a = {1, 1}, b = {2, 2}, c = {3, 3};
        dialog.createConversation(param(), callback);
        dialog.sendAudioData(a);
        dialog.sendAudioData(b);
        // Null audio is dropped; the final list holds exactly three chunks, so null is neither
        // cached nor sent.
        dialog.sendAudioData(null);
        assertTrue(dialog.conversation.getAudio().isEmpty());

        // The STARTED event is injected directly, without start(); its dialog id "d" is reported
        // as ready, and that is what flushes the cache.
        dialog.conversation.getCallback().onConvEventCallback(
                new ConvEvent(false, ConvEventType.EVENT_CONVERSATION_STARTED.getCode(), 0, "d", "", "", ""));
        assertTrue(callback.has("onReadyToSpeech:d"));
        dialog.sendAudioData(c);

        // Cached chunks a and b reach the engine first, in arrival order, followed by c, which is
        // sent live.
        List<byte[]> sent = dialog.conversation.getAudio();
        assertEquals(3, sent.size());
        assertArrayEquals(a, sent.get(0));
        assertArrayEquals(b, sent.get(1));
        assertArrayEquals(c, sent.get(2));
    }

    @Test
    public void sendAudioData_withKwsGoesToTheEngineBeforeStart() {
        // With KWS enabled, microphone and reference audio go to the engine at once instead of
        // waiting for the conversation to start.
        dialog.enableKWS(true, false);
        dialog.createConversation(param(), callback);
        dialog.sendAudioData(new byte[]{5, 5});
        dialog.sendRefData(new byte[]{6, 6});

        assertArrayEquals(new byte[]{5, 5}, dialog.conversation.getAudio().get(0));
        assertArrayEquals(new byte[]{6, 6}, dialog.conversation.getRefAudio().get(0));
    }

    @Test
    public void speechActions_reachTheEngineOnlyWhileTheChatRuns() throws Exception {
        dialog.createConversation(param(), callback);
        // Before start the chat is not running, so this action must not reach the engine even
        // after the sub-thread has drained.
        dialog.startSpeech();
        drainSubThread();
        assertTrue(dialog.conversation.getActions().isEmpty());

        dialog.start("key-1", "d", "t");
        callback.await("onReadyToSpeech:d");
        dialog.startSpeech();
        dialog.stopSpeech();
        dialog.cancelSpeech();
        drainSubThread();
        // Start, stop and cancel arrive in the same order they were called.
        assertEquals(List.of(ConvAppAction.START_HUMAN_SPEECH, ConvAppAction.STOP_HUMAN_SPEECH,
                ConvAppAction.CANCEL_HUMAN_SPEECH), dialog.conversation.getActions());

        // These map to CONTINUE, PLAYER_STARTED and PLAYER_STOPPED; the test polls with waitUntil
        // and uses containsAll, so neither timing nor order is fixed.
        dialog.beginInteraction();
        dialog.sendResponseStarted();
        dialog.sendResponseEnded();
        waitUntil(() -> dialog.conversation.getActions().containsAll(List.of(ConvAppAction.CONTINUE,
                ConvAppAction.PLAYER_STARTED, ConvAppAction.PLAYER_STOPPED)));
    }

    @Test
    public void interrupt_isReportedAcceptedOrDenied() {
        INativeConvCallback engine = startSession("d");
        dialog.interrupt();
        // An accepted interrupt is reported with "-" in place of an error, and it also stops the
        // player on the engine side.
        callback.await("onInterruptResult:true:-");
        waitUntil(() -> dialog.conversation.getActions().contains(ConvAppAction.PLAYER_STOPPED));

        // A denial event passes its status (42) and message ("busy") through to onInterruptResult.
        engine.onConvEventCallback(event(ConvEventType.EVENT_VOICE_INTERRUPT_DENIED, 42, "busy", ""));
        assertTrue(callback.has("onInterruptResult:false:42:busy"));
    }

    @Test
    public void messages_requestToRespondUpdateInfoAndHeartBeat() throws Exception {
        dialog.createConversation(param(), callback);
        dialog.requestToRespond("prompt", "hi", new JSONObject().put("k", "v"));
        dialog.updateInfo(new JSONObject().put("agent", "x"));
        dialog.sendHearBeat();

        // requestToRespond sends a response-data message with type, text and parameters nested.
        JSONObject request = new JSONObject(dialog.conversation.getResponseData().get(0));
        assertEquals("prompt", request.getString("type"));
        assertEquals("hi", request.getString("text"));
        assertEquals("v", request.getJSONObject("parameters").getString("k"));
        List<String> updates = dialog.conversation.getUpdateMessages();
        JSONObject info = new JSONObject(updates.get(0));
        assertEquals("update_info", info.getString("type"));
        assertEquals("x", info.getJSONObject("parameters").getString("agent"));
        // The heartbeat goes over the same update channel as updateInfo, so it is the second
        // update message: a continue-task header with a HeartBeat directive.
        JSONObject beat = new JSONObject(updates.get(1));
        assertEquals("continue-task", beat.getJSONObject("header").getString("action"));
        assertEquals("HeartBeat", beat.getJSONObject("payload").getJSONObject("input").getString("directive"));
    }

    @Test
    public void speechTimeout_firesAfterListeningUnlessOutputCancelsIt() {
        dialog.setDialogTimeout(500);
        dialog.createConversation(param(), callback);
        INativeConvCallback first = dialog.conversation.getCallback();
        // Before start, listening followed by sentence begin must not fire the 500 ms timeout,
        // even after 600 ms of main-looper time.
        first.onConvStateChangedCallback(ConvConstants.DialogState.DIALOG_LISTENING.getCode());
        first.onConvEventCallback(event(ConvEventType.EVENT_SENTENCE_BEGIN, 0, "", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(callback.has("onSpeechTimeout:500"));
        callback.clear();

        INativeConvCallback engine = startSession("d");
        // After a real start, the listening state arms the timer, and 600 ms is past the 500 ms
        // limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        callback.await("onSpeechTimeout:500");

        engine.onConvStateChangedCallback(ConvConstants.DialogState.DIALOG_LISTENING.getCode());
        // Idling here runs the work posted by the state change before SENTENCE_BEGIN arrives, so
        // the new timer exists when the event cancels it.
        shadowOf(Looper.getMainLooper()).idle();
        engine.onConvEventCallback(event(ConvEventType.EVENT_SENTENCE_BEGIN, 0, "", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Still one timeout in total after 1000 ms: the second timer was cancelled by the sentence
        // begin.
        assertEquals(1, callback.count("onSpeechTimeout:500"));
    }

    @Test
    public void kws_keywordReportsTheWordAndArmsTheTimeout() throws Exception {
        dialog.enableKWS(true, false, new JSONArray().put("hey"));
        dialog.setDialogTimeout(300);
        INativeConvCallback engine = startSession("d");
        // With KWS enabled, listening after start does not arm the timeout: 400 ms passes the 300
        // ms limit with no callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(callback.has("onSpeechTimeout:300"));

        // The keyword is read from payload.output; tag "main_keyword" is reported as MAIN.
        JSONObject output = new JSONObject().put("keyword_str", "hey").put("keyword_tag", "main_keyword");
        String response = new JSONObject().put("payload", new JSONObject().put("output", output)).toString();
        engine.onConvEventCallback(event(ConvEventType.EVENT_KEYWORD_SPOTTED, 0, "", response));
        assertTrue(callback.has("onKeyWordSpotted:hey:MAIN"));
        engine.onConvStateChangedCallback(ConvConstants.DialogState.DIALOG_LISTENING.getCode());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Once a keyword has been spotted, the next listening state arms the timer, so exactly one
        // timeout fires within 400 ms.
        assertEquals(1, callback.count("onSpeechTimeout:300"));
    }

    @Test
    public void engineEvents_reachTheCallbacks() {
        dialog.createConversation(param(), callback);
        INativeConvCallback engine = dialog.conversation.getCallback();
        // A fatal event (first flag true, status 500) reports its message as the error text.
        engine.onConvEventCallback(new ConvEvent(true, ConvEventType.EVENT_CONVERSATION_FAILED.getCode(), 500, "", "fatal", "raw", ""));
        engine.onConvEventCallback(event(ConvEventType.EVENT_CONVERSATION_FAILED, 40020000, "green", "raw"));
        // For status 77 the error text is the raw response, not the message, unlike 500 and
        // 40020000 above.
        engine.onConvEventCallback(event(ConvEventType.EVENT_CONVERSATION_FAILED, 77, "warn", "raw"));
        // A completed data-output event is reported both as performance debug info taken from its
        // payload and, exactly once, as a plain event.
        engine.onConvEventCallback(event(ConvEventType.EVENT_DATA_OUTPUT_COMPLETED, 5, "", "{\"payload\":\"perf\"}"));
        engine.onConvDataReceivedCallback(new byte[4]);
        // The level argument 45 becomes 0.45, and in this call it is reported for the MIC source.
        engine.onConvDataSendCallback(new byte[4], 16000, 45, 1);
        engine.onConvNetworkEventCallback(event(ConvEventType.EVENT_OTHER_MESSAGE, 0, "", "net"), 0, 30);

        List<String> events = callback.events();
        assertTrue(events.contains("onErrorReceived:500:fatal"));
        assertTrue(events.contains("onErrorReceived:40020000:green"));
        assertTrue(events.contains("onErrorReceived:77:raw"));
        assertTrue(events.contains("onDebugInfoTrack:PERFORMANCE_MONITOR:perf"));
        assertTrue(events.contains("onConvEventCallback:EVENT_DATA_OUTPUT_COMPLETED:0"));
        assertEquals(1, callback.count("onConvEventCallback:EVENT_DATA_OUTPUT_COMPLETED:0"));
        assertTrue(events.contains("onSynthesizedSpeech:4"));
        assertTrue(events.contains("onConvSoundLevelCallback:0.45:MIC"));
        assertTrue(events.contains("onDebugInfoTrack:WS_NETWORK_MONITOR:net"));
    }

    @Test
    public void translationCommand_turnsMonologueOnAtTheNextListeningAndOffAtTheOneAfter() throws Exception {
        dialog.createConversation(param(), callback);
        INativeConvCallback engine = dialog.conversation.getCallback();
        // The intent sits inside JSON strings nested twice: extra_info holds agent_info as text,
        // which holds intent_infos.
        JSONObject intent = new JSONObject().put("domain", "voice_translate").put("intent", "open_voice_translate");
        JSONObject agentInfo = new JSONObject().put("intent_infos", new JSONArray().put(intent));
        JSONObject extraInfo = new JSONObject().put("agent_info", agentInfo.toString());
        JSONObject output = new JSONObject().put("extra_info", extraInfo.toString());
        engine.onConvEventCallback(event(ConvEventType.EVENT_RESPONDING_DETAIL, 0, "",
                new JSONObject().put("payload", new JSONObject().put("output", output)).toString()));

        int listening = ConvConstants.DialogState.DIALOG_LISTENING.getCode();
        engine.onConvStateChangedCallback(listening);
        engine.onConvStateChangedCallback(listening);
        // The first listening after the intent enables monologue mode, the second disables it, and
        // the third sends nothing, so exactly two actions are recorded.
        engine.onConvStateChangedCallback(listening);
        assertEquals(List.of(ConvAppAction.ENABLE_MONOLOGUE_MODE, ConvAppAction.DISABLE_MONOLOGUE_MODE),
                dialog.conversation.getActions());
    }

    @Test
    public void otherMessages_reportTaskStartedAndAbnormalCloseCodes() {
        dialog.createConversation(param(), callback);
        INativeConvCallback engine = dialog.conversation.getCallback();
        // A task-started header is reported as a conversation-started event.
        engine.onConvEventCallback(event(ConvEventType.EVENT_OTHER_MESSAGE, 0, "", "{\"header\":{\"event\":\"task-started\"},\"payload\":{}}"));
        // Close code 1000 raises no failure, while 4001 is reported as a failure carrying that
        // code; all three messages are also forwarded as OTHER_MESSAGE.
        engine.onConvEventCallback(event(ConvEventType.EVENT_OTHER_MESSAGE, 0, "", "{\"header\":{},\"payload\":{\"closecode\":1000}}"));
        engine.onConvEventCallback(event(ConvEventType.EVENT_OTHER_MESSAGE, 0, "", "{\"header\":{},\"payload\":{\"closecode\":4001,\"status\":\"bye\"}}"));

        assertTrue(callback.has("onConvEventCallback:EVENT_CONVERSATION_STARTED:0"));
        assertEquals(List.of("onConvEventCallback:EVENT_CONVERSATION_FAILED:4001"),
                callback.events().stream().filter(e -> e.contains("FAILED")).collect(java.util.stream.Collectors.toList()));
        assertEquals(3, callback.count("onConvEventCallback:EVENT_OTHER_MESSAGE:0"));
    }

    @Test
    public void stopAndDestroy_disconnectAndReleaseTheEngine() {
        startSession("d");
        dialog.stop();
        // stop clears voiceChatStarted at once; the idle state and the disconnect follow
        // asynchronously.
        assertFalse(dialog.voiceChatStarted);
        callback.await("onConvStateChangedCallback:DIALOG_IDLE");
        assertFalse(dialog.isConversationConnected());

        dialog.destroy();
        // destroy releases the engine on another thread, so the test polls until the registered
        // callback is cleared.
        waitUntil(() -> dialog.conversation.getCallback() == null);
    }

    @Test
    public void modeQueries_followTheDialogMode() {
        assertTrue(dialog.isDuplexMode());
        MultiModalDialog tap = new MultiModalDialog(app, "u", Constant.ChainMode.WEBSOCKET, "w", "a", Constant.DialogMode.TAP2TALK);
        assertTrue(tap.isTap2TalkMode());
        assertFalse(tap.isPush2TalkMode());
        assertFalse(tap.isDuplexMode());
        // A dialog on which no conversation was ever created reports itself as not connected.
        assertFalse(tap.isConversationConnected());
    }
}
