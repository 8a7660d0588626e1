/*
 * Runs one multimodal voice or video dialog over either a WebSocket chain or an RTC chain,
 * wrapping a NativeConversation that does the protocol work. createConversation copies model
 * assets and builds the native conversation, and on the RTC chain also sets up the shared
 * TYRtcManager. start then either connects the conversation directly, or fetches channel
 * credentials over HTTP, joins the RTC channel and connects only when RTCJoinChannelResult reports
 * success. Connect, interrupt and stop run in order on one single-thread executor, while speech
 * and player actions go to other threads. Microphone audio enters through sendAudioData, which
 * buffers in cachedAudioData under the instance lock, and the idle timeout is shared with
 * TimeoutTimerTask through timeoutTimer and timeoutCounter.
 */
package com.velriria.multimodal_dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvUtils;
import com.alibaba.ty.conv.NativeConversation;
import com.velriria.multimodal_dialog.alirtc.TYRtcEngine;
import com.velriria.multimodal_dialog.alirtc.TYRtcManager;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCEventCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCExternalCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCTrackCallback;
import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.TYError;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;
import com.velriria.multimodal_dialog.data.request.TYRtcConfig;
import com.velriria.multimodal_dialog.oss.OssImageUploader;
import com.velriria.multimodal_dialog.oss.OssParam;
import com.velriria.multimodal_dialog.oss.OssUploadCallBack;
import com.velriria.multimodal_dialog.util.ApiCaller;
import com.velriria.multimodal_dialog.util.ConvLog;
import com.velriria.multimodal_dialog.util.FileUtil;
import com.velriria.multimodal_dialog.util.SafeCounter;
import com.velriria.multimodal_dialog.util.ThreadPoolUtil;
import com.velriria.multimodal_dialog.util.VersionUtil;
import com.velriria.multimodal_dialog.video.IVideoChatCallback;
import com.velriria.multimodal_dialog.video.IVideoChatPushFrameCallback;
import com.velriria.multimodal_dialog.video.IVideoChatSwitchCallback;
import com.velriria.multimodal_dialog.video.TYVideoConfig;
import com.velriria.multimodal_dialog.video.TYVideoFrame;
import com.velriria.multimodal_dialog.video.VideoChatManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiModalDialog implements IDialog {

    private static final String TAG = "MultiModalDialog";
    /**
     * 当前web socket是否使用内部AEC
     */
    public static boolean wsUseInternalAEC = false;
    /**
     * 当前web socket是否使用内部VAD
     */
    public static boolean wsUseInternalVAD = true;

    /**
     * 保存调试日志或者音频
     */
    public static boolean saveDebugFiles = false;

    /**
     * 唤醒之后的VAD超时时间
     */
    public static Integer AwakenTimeout = 10 * 1000;

    /**
     * Sample rate assumed for RTC playback frames in the silence check; with 2 bytes per sample,
     * one millisecond at 48000 Hz is 96 bytes.
     */
    public int TTS_SAMPLE_RATE = 48000;
    /**
     * Held weakly, so get() can return null; createConversation then skips all native setup and
     * invokes no callback.
     */
    public final WeakReference<Context> contextRef;
    public TYRtcConfig rtcConfig;

    public TYVideoConfig videoConfig;
    /**
     * Set once the first "Started" event from the RTC data channel has been forwarded, so later
     * Started events are dropped; stop and destroy clear it so the next session forwards Started
     * again.
     */
    public boolean receivedAllReadyMessage = false;
    /**
     * Volatile because RTC callbacks read it on their own threads; initRtc sets it and destroy
     * nulls it.
     */
    public volatile TYRtcManager rtcManager;//可选，RTC音视频传输
    /**
     * When true and RTC audio is external, playback frames also go to onSynthesizedSpeech instead
     * of the silence check.
     */
    public boolean isTTSPlayBack = false;

    /**
     * Bytes of quiet audio counted at the start of successive playback frames; a frame that opens
     * loud resets it to 0, and counting stops once it reaches 9600 bytes (48 * 2 * 100, i.e. 100
     * ms at 48000 Hz).
     */
    public int ttsPlayBackedOverSilenceCount = 0;

    /**
     * Static, so it counts RTC sendAudioData calls across all instances, including calls made
     * before the dialog starts; every 50th push is logged.
     */
    public static long sendAudioCount = 0;
    private boolean rtcStatsReport = true;
    /**
     * Stored by switchChatType and invoked later from RTCSwitchChatTypeResult.
     */
    public IVideoChatSwitchCallback videoChatSwitchCallback = null;
    public final String url;
    public final Constant.ChainMode chainMode;
    public String modelPath;
    public String debugPath;
    public final String appId;
    public final String workspaceId;

    /**
     * Read when each SpeechTimeoutTimer is built, so a new value only affects timers started
     * afterwards.
     */
    public long dialogTimeout = 60 * 1000; // 对话停留超时时间,默认60秒
    /**
     * Checked by audio sending, speech actions, interrupt and the RTC frame callbacks; stop clears
     * it at once on the caller's thread, before its queued work runs.
     */
    public boolean voiceChatStarted = false;
    /**
     * FIFO of cloned buffers, accessed only while holding the instance lock, which sendAudioData
     * holds as a synchronized method and connectVoiceChat and stop take explicitly.
     */
    public final LinkedList<byte[]> cachedAudioData = new LinkedList<>(); // 缓存的语音数据

    /**
     * Replaced on the main thread by TimeoutTimerTask and cancelled from enableTimeoutTimer and
     * cancelTimeoutTimer.
     */
    public CountDownTimer timeoutTimer;
    /**
     * Counts enables minus cancels; TimeoutTimerTask builds a timer only while it is positive, so
     * each enable needs its own cancel. For example two enables and one cancel leave 1, and a
     * timer still starts.
     */
    public final SafeCounter timeoutCounter = new SafeCounter();

    public final ConversationCallbackHandler conversationListener;
    /**
     * Single thread, so a stop queued before a start's connect runs first, and interrupt runs only
     * after both.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Replaced by the constructor argument; KWS later overrides the mode sent in the connect
     * params.
     */
    public Constant.DialogMode dialogMode = Constant.DialogMode.TAP2TALK;
    public IDialogCallback callback;
    public NativeConversation conversation;
    public MultiModalRequestParam requestParam;
    /**
     * Sent as nls_params Start_model, and suffixed for the RTC auth request, so the default
     * becomes "multimodal-dialog-rtc".
     */
    public String model = "multimodal-dialog";

    /**
     * Empty or null ids are left out of both the connect params and the auth request.
     */
    public String dialogId = "";
    public String taskId = "";

    /*
    以下是kws能力相关的全局变量。
     */
    public boolean kwsEnabled = false;
    /**
     * Sent as independent_kws_mode in the KWS attributes, and only when kwsEnabled is set.
     */
    public boolean independentKwsMode = false;
    /**
     * Sent as word_list only when non-null and non-empty.
     */
    public JSONArray wordList;

    // 用于语音翻译: a translation command sets both; the next LISTENING enables monologue mode, the one after disables it
    public boolean sessionActive = false;
    public boolean awaitingResponse = false;

    /**
     * 当前对话状态
     */
    public ConvConstants.DialogState dialogState = ConvConstants.DialogState.DIALOG_IDLE;

    public ConvConstants.DialogState getDialogState() {
        return dialogState;
    }

    /**
     * Returns NETWORK_UNKNOWN when there is no RTC manager, which holds on the WebSocket chain and
     * after destroy.
     */
    @Override
    public int getNetworkQuality() {
        if (rtcManager != null) {
            return rtcManager.getNetworkQuality();
        }
        return Constant.NetworkQuality.NETWORK_UNKNOWN;
    }

    public TYRtcConfig getRtcConfig() {
        return rtcConfig;
    }

    public void setRtcConfig(TYRtcConfig rtcConfig) {
        this.rtcConfig = rtcConfig;
    }

    // Rtc使用SDK内部音频引擎还是外部音频引擎，默认使用内部引擎
    private static boolean rtcUseInternalAudio = true;

    public static boolean isRtcUseInternalAudio() {
        return rtcUseInternalAudio;
    }

    /**
     * Static and also forwarded to TYRtcEngine; instances built later read it in their
     * constructor, and createConversation reads it again for the RTC chain.
     */
    public static void setRtcUseInternalAudio(boolean rtcUseInternalAudio) {
        MultiModalDialog.rtcUseInternalAudio = rtcUseInternalAudio;
        TYRtcEngine.setUseInternalAudio(rtcUseInternalAudio);
    }

    // Rtc使用SDK内部视频引擎还是外部视频引擎，默认使用内部引擎
    private static boolean rtcUseInternalVideo = true;

    public static boolean isRtcUseInternalVideo() {
        return rtcUseInternalVideo;
    }

    /**
     * Read only by initVideoChat, which runs when an RTC start succeeds, so it must be set before
     * start.
     */
    public static void setRtcUseInternalVideo(boolean rtcUseInternalVideo) {
        MultiModalDialog.rtcUseInternalVideo = rtcUseInternalVideo;
    }

    /**
     * Does no native or network work; the RTC config gets the current static internal-audio flag
     * and volume detection off.
     */
    public MultiModalDialog(@NonNull Context context, String url, Constant.ChainMode chainMode, String workspaceId, String appID, Constant.DialogMode dialogMode) {
        contextRef = new WeakReference<>(context);
        conversationListener = new ConversationCallbackHandler(this);
      
        this.url = url;
        this.chainMode = chainMode;
        this.workspaceId = workspaceId;
        this.appId = appID;
        this.dialogMode = dialogMode;
        rtcConfig = new TYRtcConfig();
        rtcConfig.setUseRtcInternalAudio(rtcUseInternalAudio);
        rtcConfig.setEnableVolumeDetection(false);
    }

    /**
     * 创建Conversation，内部会自动执行初始化模型拷贝解压。
     * <p>
     * Create a Conv object. The model will be decompressed for initialization
     *
     * @param param          生成对话所需要的参数配置 <br> param setting for generating conversations
     * @param dialogCallback 对话的回调 <br> callback for listening to the dialog
     */
    @Override
    public void createConversation(@NonNull MultiModalRequestParam param, @NonNull IDialogCallback dialogCallback) {
        ConvLog.d(TAG, "createConversation begin");

        this.callback = dialogCallback;
        this.requestParam = param;

        // With the context gone nothing is created and conversation stays null.
        Context context = contextRef.get();
        if (context != null) {
            // A copy failure is reported through onStartResult with code 50, while a native create
            // failure below goes to onErrorReceived instead.
            boolean ret = ConvUtils.copyAssetsData(context);
            if (ret) {
                ConvLog.d(TAG, "copy assets data done");
                conversation = new NativeConversation();
                modelPath = ConvUtils.getModelPath(context);
                // When no external cache dir exists debugPath stays null, and genDialogParams then
                // drops debug_path, since org.json's put with a null value removes the key.
                if (context.getExternalCacheDir() != null){
                    debugPath = context.getExternalCacheDir().getAbsolutePath();
                    FileUtil.createDir(debugPath);
                }

                int result = conversation.createConversation(conversationListener);
                ConvLog.d(TAG, "initSDK workspace = " + modelPath + ";debugPath = " + debugPath);
                ConvLog.d(TAG, "initSDK result = " + result);

                if (result != 0) {
                    ConvLog.e(TAG, "initSDK failed...");
                    callback.onErrorReceived(new TYError(result, null));
                }
            } else {
                ConvLog.e(TAG, "copy assets failed");
                callback.onStartResult(false, new TYError(50, null));
            }
        }
        ConvLog.i(TAG, "init voice chat end");

        // 默认Rtc的SDK已经创建完毕，这里可以进行配置
        // 设置是否使用内部音视频，如果不使用，则需要传入对应的采样率、声道
        if (chainMode == Constant.ChainMode.RTC) {
            ConvLog.i(TAG, "initRtc begin");
            initRtc();
            rtcConfig.setUseRtcInternalAudio(isRtcUseInternalAudio());
            TYRtcManager.getInstance().setRtcConfig(rtcConfig);
            ConvLog.i(TAG, "initRtc end");
        }
    }


    /**
     * 设置模型
     * <p>
     * Set model
     *
     * @param model 模型 <br> model
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Acts on the shared TYRtcManager singleton, so it applies to every dialog that uses it.
     */
    public void enableStatsReport(boolean enable){
        TYRtcManager.getInstance().enableStatsReport(enable);
    }

    /**
     * 和服务端建立连接
     * <p>
     * Establish a connection with the server.
     *
     * @param token 生成对话所需要的token <br> token required to generate a conversation
     */
    public void  start(@NonNull String token,@NonNull String dialogId){
       // A null taskId is left out of the connect params.
       start(token,dialogId,null);
    }

    @Override
    public void start(@NonNull String apiKey, @NonNull String dialogId,@NonNull String taskId) {
        ConvLog.w(TAG, "connect begin with sdk:" + VersionUtil.getVersion() + "; compile time:" + VersionUtil.getCompileTime());
        // stop only queues its teardown on the executor, so that teardown runs before the connect
        // queued below.
        if (voiceChatStarted) {
            ConvLog.w(TAG, "---> Protected logic: Unexpected voiceChatStarted, should disconnect first");
            stop();
        }
        if (kwsEnabled) {
            kwsWakeupPending = false;
        }

        this.taskId = taskId;
        this.dialogId = dialogId;
        // On the RTC chain the auth request runs on the executor; onStartResult(true) comes later
        // from RTCJoinChannelResult, not from here.
        if (chainMode == Constant.ChainMode.RTC) {
            executor.submit(() -> {
                JSONObject responseObject = getAuthInfo(apiKey);
                ConvLog.d(TAG, "getAuthInfo result:" + responseObject);
                try {
                    if (null == responseObject) {
                        TYError tyError = new TYError(1001, "RTC Auth failed, no response");
                        ConvLog.e(TAG, tyError.toString());
                        callback.onStartResult(false, tyError);
                    } else if (responseObject.has("success") && !responseObject.getBoolean("success")) {
                        int statusCode = responseObject.getInt("status_code");
                        callback.onStartResult(false, new TYError(1001, String.valueOf(statusCode)));
                    } else if (responseObject.has("error_code")) {
                        int errorCode = responseObject.getInt("error_code");
                        String errorMsg = responseObject.getString("error_message");
                        errorMsg = errorCode + errorMsg;
                        callback.onStartResult(false, new TYError(1001, errorMsg));
                    } else {
                        // request_id must exist at the top level, before output is unwrapped; any
                        // missing field throws and lands in the catch as a 1001 start failure.
                        String requestId = responseObject.getString("request_id");
                        // Credentials may sit inside an "output" object or at the top level; both
                        // shapes are accepted.
                        if (responseObject.has("output") && responseObject.get("output") instanceof JSONObject) {
                            responseObject = responseObject.getJSONObject("output");
                        }
                        String appid = responseObject.getString("app_id");
                        String channel = responseObject.getString("channel");
                        String nonce = responseObject.getString("nonce");
                        String gslb = responseObject.getString("gslb");
                        long timestamp = responseObject.getLong("timestamp");
                        String token = responseObject.getString("token");
                        String userIdClient = responseObject.getString("user_id_client");
                        String userIdRemote = responseObject.getString("user_id_voicechat");
                        // The channel info must be stored before joinRtcChannel, whose result
                        // arrives in RTCJoinChannelResult.
                        TYRtcManager.getInstance().setRtcChannelInfo(appid,
                                channel, userIdClient, nonce, timestamp, token, new String[]{gslb}, userIdRemote);
                        TYRtcManager.getInstance().joinRtcChannel();

                        // Video chat is set up and started only after the join request has been
                        // issued.
                        videoConfig = new TYVideoConfig(640, 1080, 24);
                        initVideoChat(videoConfig);
                        VideoChatManager.getInstance().start();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onStartResult(false, new TYError(1001, ex.getLocalizedMessage()));
                }
            });
            return;
        }
        // On the WebSocket chain connection needs no auth round trip; connectVoiceChat runs on the
        // executor.
        executor.submit(()->{
            connectVoiceChat(apiKey);
        });
    }

    public final void connectVoiceChat(String token) {
        synchronized (this) {
            // Audio buffered before this point is dropped, so nothing from an earlier session
            // reaches the new connection.
            cachedAudioData.clear();
        }
        ConvLog.d(TAG, "VoiceChat mode connect begin");
        // The native return code is only logged; connection progress is reported through
        // conversationListener.
        int ret = conversation.connect(genDialogParams(token));
        ConvLog.d(TAG, "VoiceChat mode connect result:" + ret);
    }

    /**
     * Builds the connect parameters of either chain (chain_mode "ws" or "rtc"); the request
     * params are merged last, so they win over the defaults.
     */
    public String genDialogParams(String token) {
        JSONObject wbVoiceChatDcParams = new JSONObject();
        try {
            wbVoiceChatDcParams.put("apikey", token);
            wbVoiceChatDcParams.put("workspace", modelPath);
            // On the WebSocket chain this flag is the inverse: the external AEC module is enabled
            // exactly when internal AEC is off. The RTC chain always enables it.
            wbVoiceChatDcParams.put("enable_external_aec_module", chainMode == Constant.ChainMode.RTC || !wsUseInternalAEC);
            wbVoiceChatDcParams.put("url", url);
            // Versions and the 20 s heartbeat interval are fixed for both chains.
            wbVoiceChatDcParams.put("ws_version", 3);
            wbVoiceChatDcParams.put("rtc_version", 3);
            wbVoiceChatDcParams.put("heart_beat_interval_ms", 20 * 1000); // 心跳间隔,单位：毫秒
            if (this.chainMode == Constant.ChainMode.WEBSOCKET) {
                ConvLog.w("select AUDIO mode, setting ws params");
                wbVoiceChatDcParams.put("chain_mode", "ws");
            } else {
                ConvLog.w("select VIDEO mode, setting rtc params");
                wbVoiceChatDcParams.put("chain_mode", "rtc");
            }

            wbVoiceChatDcParams.put("app_id", appId);
            wbVoiceChatDcParams.put("workspace_id", workspaceId);

            // dialog_id is left out when empty, as on the first turn of a new dialog.
            if (dialogId != null && !dialogId.isEmpty()) {
                wbVoiceChatDcParams.put("dialog_id", dialogId);
            }
            if (taskId != null && !taskId.isEmpty()) {
                wbVoiceChatDcParams.put("task_id", taskId);
            }
            // Set from dialogMode here and overwritten with "kws_duplex" further down when KWS is
            // enabled.
            wbVoiceChatDcParams.put("mode", dialogMode.getValue());

            // A null debugPath removes this key rather than sending null.
            wbVoiceChatDcParams.put("debug_path", debugPath);
            wbVoiceChatDcParams.put("ping_interval_ms", 2000);
            // Maps the SDK log level to the native level name; any other level falls back to
            // "debug".
            switch (ConvLog.getLogLevel()){
                case ConvLog.VERBOSE:
                    wbVoiceChatDcParams.put("log_level", "verbose");
                    break;
                case ConvLog.DEBUG:
                    wbVoiceChatDcParams.put("log_level", "debug");
                    break;
                case ConvLog.INFO:
                    wbVoiceChatDcParams.put("log_level", "info");
                    break;
                case ConvLog.WARN:
                    wbVoiceChatDcParams.put("log_level", "warn");
                    break;
                case ConvLog.ERROR:
                    wbVoiceChatDcParams.put("log_level", "error");
                    break;
                default:
                    wbVoiceChatDcParams.put("log_level", "debug");
                    break;
            }
            // Native audio dumps and logs are saved only at VERBOSE level or when saveDebugFiles
            // is set.
            if (ConvLog.getLogLevel() == ConvLog.VERBOSE || saveDebugFiles){
                wbVoiceChatDcParams.put("save_wav", true);
                wbVoiceChatDcParams.put("save_log", true);
            }else {
                wbVoiceChatDcParams.put("save_wav", false);
                wbVoiceChatDcParams.put("save_log", false);
            }

            if (model != null && !model.isEmpty()){
                JSONObject nlsParams = new JSONObject();
                nlsParams.put("Start_model",model);
                wbVoiceChatDcParams.put("nls_params",nlsParams);
            }

            // Both VAD switches are turned off only on the WebSocket chain with internal VAD
            // disabled.
            if (chainMode == Constant.ChainMode.WEBSOCKET && !wsUseInternalVAD){
                JSONObject vadAttributes = new JSONObject();
                vadAttributes.put("enable_external_vad_module",false);
                vadAttributes.put("enable_vad_module",false);
                wbVoiceChatDcParams.put("voice_activity_detection_attributes",vadAttributes);
            }

            // KWS replaces the mode whatever dialogMode is; vad_awake_front_timeout uses
            // AwakenTimeout, 10000 ms by default.
            if(kwsEnabled) {

                JSONObject kwsAttributes = new JSONObject();
                kwsAttributes.put("independent_kws_mode", independentKwsMode);
                kwsAttributes.put("vad_awake_front_timeout", AwakenTimeout);
                if(wordList != null && wordList.length() > 0){
                    kwsAttributes.put("word_list", wordList);
                }
                wbVoiceChatDcParams.put("key_words_spotting_attributes", kwsAttributes);

                wbVoiceChatDcParams.put("mode", "kws_duplex");
            }

            wbVoiceChatDcParams.put("channel_select", 1);
            // 追加请求参数中的扩展字段
            JSONObject paramsExtend = requestParam.getParametersAsJson();
            Iterator<String> it = paramsExtend.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = paramsExtend.get(key);
                wbVoiceChatDcParams.put(key, value);
            }
        } catch (Exception e) {
            ConvLog.e(TAG, "genDialogParams occurred error:" + e.getMessage());
            e.printStackTrace();
        }
        // Serialized before apikey is removed, so the returned string keeps the key while the log
        // line below lacks it.
        String paramsString = wbVoiceChatDcParams.toString();
        // 日志中不输出 apikey
        wbVoiceChatDcParams.remove("apikey");
        ConvLog.i(TAG, "genDialogParams:" + wbVoiceChatDcParams);
        return paramsString;
    }


    /**
     * 开启孤立kws模式
     * <p>
     * Enable kws mode
     *
     * @param kwsEnabled      是否开启kws <br> enable KWS or not
     * @param independentMode 独立kws模式
     */
    public void enableKWS(boolean kwsEnabled, boolean independentMode) {
        this.kwsEnabled = kwsEnabled;
        this.kwsWakeupPending = false;
        this.independentKwsMode = independentMode;
    }

    /**
     * 开启自定义唤醒词模式
     * <p>
     * Enable customize key word mode
     *
     * @param kwsEnabled      是否开启自定义唤醒词 <br> enable customize key words or not
     * @param independentMode 独立kws模式
     * @param wordList        自定义唤醒词 <br> words that activate the kws logic
     */
    public void enableKWS(boolean kwsEnabled, boolean independentMode, JSONArray wordList) {
        this.kwsEnabled = kwsEnabled;
        this.kwsWakeupPending = false;
        this.independentKwsMode = independentMode;
        this.wordList = wordList;
    }

    /**
     * 打断当前交互
     * break current interaction
     */
    @Override
    public void interrupt() {
        // Queued behind any pending start or stop, and skipped if the dialog is not started when
        // the task runs.
        executor.submit(()->{
            long startTime = System.currentTimeMillis();
            ConvLog.d(TAG, "interrupt begin");

            if (voiceChatStarted) {
                conversation.interrupt();
            }
            long spendTime = System.currentTimeMillis() - startTime;
            ConvLog.d(TAG, "interrupt end:spendTime:" + spendTime);
        });
    }

    /**
     * 结束会话，释放资源，调用后即不再进行会话。
     * <p>destroy Conv object</p>
     */
    @Override
    public void destroy() {
        // Tears down RTC before the native conversation, then video, and lets the executor end
        // after its queued tasks. rtcManager is cleared so later RTC callbacks, such as the
        // first-frame callback, bail out.
        ConvLog.i(TAG, "call exit:rtcManager:" + rtcManager + ";conversation:" + conversation);
        receivedAllReadyMessage = false;
        // RTC is torn down first, so RTC callbacks arriving during native teardown find rtcManager
        // null.
        if (null != rtcManager) {
            rtcManager.leaveRTCChannel();
            rtcManager.releaseRtc(true);
            rtcManager = null;
        }
        ConvLog.d(TAG, "call exit convInstance:" + conversation);
        if (conversation != null) {
            conversation.destroyConversation();
        }
        ConvLog.d(TAG, "call exit VideoChatManager");
        VideoChatManager.getInstance().release();
        // Later start, stop or interrupt calls submit to a shut-down executor, which rejects them,
        // so the instance cannot be restarted.
        executor.shutdown();
        ConvLog.i("Multimodal dialog destroy done"  );
    }

    /**
     * 断开通话，挂断
     * <p>disconnect，then no conversation life</p>
     */
    @Override
    public void stop() {
        // Cleared before queuing so audio and speech actions stop at once, while disconnect waits
        // for earlier executor tasks.
        voiceChatStarted = false;
        executor.submit(()->{
            ConvLog.d(TAG, "enter disconnect");
            receivedAllReadyMessage = false;
            if (conversation != null) {
                conversation.disconnect();
            }
            // The RTC manager is kept after leaving the channel so a later start can join again.
            if (null != rtcManager) {
                rtcManager.leaveRTCChannel();
            }
            if (chainMode == Constant.ChainMode.RTC) {
                VideoChatManager.getInstance().release();
            }
            // Inside the lambda this is still the dialog, so this takes the same lock as
            // sendAudioData.
            synchronized (this) {
                cachedAudioData.clear();
            }
            ConvLog.i(TAG, "disconnect!!!");
        });
    }

    /**
     * 设置对话的空闲超时时间
     * <p>set dialog timeout</p>
     *
     * @param timeout timeout length, unit: ms 毫秒
     */
    @Override
    public void setDialogTimeout(long timeout) {
        dialogTimeout = timeout;
    }

    /**
     * 在主线程开启对话超时计时
     */
    public final void enableTimeoutTimer() {
        // Cancels the current timer on the caller's thread, then posts a task to the main looper
        // so the new timer is built and runs on the main thread.
        ConvLog.d(TAG, "enter enableTimeoutTimer");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutCounter.increment();
        new Handler(Looper.getMainLooper()).post(new TimeoutTimerTask(this));
    }

    /**
     * 取消对话超时计时
     */
    public void cancelTimeoutTimer() {
        // The counter is only decremented while positive, so repeated cancels never push it below
        // zero. It is decremented even before the posted task has built the timer, so that task
        // then skips it.
        if (timeoutCounter.getCount() > 0) {
            ConvLog.i(TAG, "cancelTimeoutTimer");
            timeoutCounter.decrement();
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        }
    }

    /**
     * 用户说话开始
     */
    @Override
    public void startSpeech() {
        // Runs on a pool thread and is dropped if the dialog is not started when it runs;
        // stopSpeech and cancelSpeech follow the same pattern.
        ThreadPoolUtil.runOnSubThread(() -> {
            if (voiceChatStarted) {
                conversation.setAction(ConvConstants.ConvAppAction.START_HUMAN_SPEECH);
            }
        });
    }

    /**
     * 用户说话结束
     */
    @Override
    public void stopSpeech() {
        ThreadPoolUtil.runOnSubThread(() -> {
            if (voiceChatStarted) {
                conversation.setAction(ConvConstants.ConvAppAction.STOP_HUMAN_SPEECH);
            }

        });
    }

    /**
     * 取消用户说话
     */
    @Override
    public void cancelSpeech() {
        ThreadPoolUtil.runOnSubThread(() -> {
            if (voiceChatStarted) {
                conversation.setAction(ConvConstants.ConvAppAction.CANCEL_HUMAN_SPEECH);
            }

        });
    }

    /**
     * 发送指令到服务端
     *
     * @param type       指令名称 <br> directive name
     * @param text       指令具体内容 <br> directive parameter
     * @param parameters 指令携带的参数 <br> directive parameter
     */
    @Override
    public void requestToRespond(@NonNull String type, @NonNull String text, JSONObject parameters) {
        // conversation must already exist; a null parameters object removes the "parameters" key
        // instead of sending null.
        String TAG2 = "requestToResponse:";
        try {
            JSONObject updateMessage = new JSONObject();
            updateMessage.put("type", type);
            updateMessage.put("text", text);
            updateMessage.put("parameters", parameters);
            ConvLog.d(TAG, TAG2 + updateMessage);
            conversation.sendResponseData(updateMessage.toString());
        } catch (JSONException e) {
            ConvLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 告诉conv，APP播放结束
     * <p>customize message</p>
     */
    @Override
    public void sendResponseEnded() {
        if (conversation != null) {
            ConvLog.d(TAG, "sendResponseEnded msg-> PLAYER_STOPPED");
            // Each call starts its own thread, so back-to-back started and ended calls have no
            // fixed order of reaching the conversation.
            new Thread(() -> conversation.setAction(ConvConstants.ConvAppAction.PLAYER_STOPPED)).start();
        }
    }

    /**
     * 告诉conv，APP播放开始
     * <p>customize message</p>
     */
    @Override
    public void sendResponseStarted() {
        if (conversation != null) {
            ConvLog.d(TAG, "sendResponseEnded msg-> PLAYER_STARTED");
            new Thread(() -> conversation.setAction(ConvConstants.ConvAppAction.PLAYER_STARTED)).start();
        }
    }

    public void beginInteraction() {
        if (conversation != null) {
            ConvLog.d(TAG, "beginInteraction");
            new Thread(() -> conversation.setAction(ConvConstants.ConvAppAction.CONTINUE)).start();
        }
    }

    /**
     * Reset by start when KWS is on and by both enableKWS forms.
     */
    public boolean kwsWakeupPending = false;


    /**
     * 向会话送入录音数据，对话未开始且未开启kws时先缓存
     * <p>send recorded audio data to the conversation</p>
     *
     * @param data 音频数据 <br> audio data
     */
    @Override
    public synchronized void sendAudioData(byte[] data) {
        if (data == null) {
            return;
        }
        byte[] cachedData = data.clone();
        // The RTC chain needs rtcManager; before start its frames are dropped rather than cached.
        if (chainMode == Constant.ChainMode.RTC) {
            if (null != rtcManager) {
                sendAudioCount++;
                if (!voiceChatStarted) {
                    return;
                }
                cachedAudioData.addLast(cachedData);
                if (!cachedAudioData.isEmpty()) {
                    int cacheSize = cachedAudioData.size();
                    // After appending, at most three frames are pushed per call, oldest first;
                    // with four queued, three go out and one waits for the next call.
                    int runTime = Math.min(cacheSize, 3);

                    for (int i = 0; i < runTime; i++) {

                        byte[] audioDataC = cachedAudioData.pollFirst();
                        if (audioDataC == null) {
                            return;
                        }
                        int flag = audioDataC[0];
                        // Pushed as one channel at the configured external stream sample rate.
                        int pushBackFlag = rtcManager.pushExternalAudioFrame(audioDataC, rtcConfig.getExternalAudioStreamConfig().sampleRate, 1);
                        if (0 != pushBackFlag) {//if push failed ,back to  the cacheList
                            // A failed push puts the frame back at the front and ends the call,
                            // keeping order for the retry.
                            cachedAudioData.addFirst(audioDataC);
                            ConvLog.w(TAG, "=========>send audio data failed,  " + pushBackFlag + flag + " cached to wait retry");
                            return;
                        }
                        if (sendAudioCount % 50 == 0) {
                            ConvLog.d(TAG, "=========>send 50 audio data packages ,every " + audioDataC.length);
                        }
                    }
                }
            }
        } else if (conversation != null) {
            ConvLog.v(TAG, "send  AudioData , voiceChatStarted : " + voiceChatStarted + ", current state : " + dialogState);
            // On the WebSocket chain audio is buffered until the dialog starts, unless KWS is on;
            // the buffer has no size limit.
            if (!(voiceChatStarted || kwsEnabled)) {
                cachedAudioData.addLast(cachedData);
            } else {
                if (!cachedAudioData.isEmpty()) {
                    // 先送出缓存的语音数据
                    int cacheSize = cachedAudioData.size();
                    ConvLog.i(TAG, "send Cached AudioData with " + cacheSize + "packages");
                    // The whole backlog is flushed before the current frame so the server receives
                    // audio in capture order.
                    for (int i = 0; i < cacheSize; i++) {
                        byte[] temp = cachedAudioData.pollFirst();
                        if (temp == null) {
                            return;
                        }
                        conversation.sendAudioData(temp, temp.length);
                    }
                }

                // 下面是当前语音数据往conversation丢
                int ret = conversation.sendAudioData(data, data.length);
                ConvLog.v(TAG, "send  AudioData length : " + data.length + ", ret : " + ret);
            }
        }
    }

    /**
     * Forwards straight to the native conversation with no caching or start check, under the same
     * lock as sendAudioData.
     */
    public synchronized void sendRefData(byte[] refData) {
        conversation.sendRefData(refData, refData.length);
    }

    @Override
    public void ossUploadImg(@NonNull Context context, @NonNull OssParam ossParam, @NonNull OssUploadCallBack ossUploadCallBack) {
        OssImageUploader.getInstance().uploadImage(context, ossParam, ossUploadCallBack);
    }

    /**
     * 用于给服务端更新信息
     *
     * @param parameters 发送到服务端的信息
     */
    public void updateInfo(JSONObject parameters) {
        String TAG2 = "updateMessage:: ";
        try {
            JSONObject updateMessage = new JSONObject();
            updateMessage.put("type", "update_info");
            updateMessage.put("parameters", parameters);
            ConvLog.i(TAG, TAG2 + updateMessage);
            String messageString = updateMessage.toString();
            conversation.updateMessage(messageString);
        } catch (JSONException e) {
            ConvLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 向服务端发送心跳消息
     */
    public void sendHearBeat() {
        String TAG2 = "updateMessage:: ";
        try {
            JSONObject updateMessage = new JSONObject();
            updateMessage.put("type", "update_custom_message");
            JSONObject header = new JSONObject();
            header.put("action", "continue-task");
            JSONObject payload = new JSONObject();
            JSONObject input = new JSONObject();
            input.put("directive", "HeartBeat");
            payload.put("input", input);
            updateMessage.put("header", header);
            updateMessage.put("payload", payload);
            ConvLog.i(TAG, TAG2 + updateMessage);
            String messageString = updateMessage.toString();
            conversation.updateMessage(messageString);
        } catch (JSONException e) {
            ConvLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 是否为按键说话模式
     * <p>check if push 2 talk mode</p>
     * @return true: push 2 talk mode
     */
    public boolean isPush2TalkMode() {
        return Objects.equals(dialogMode, Constant.DialogMode.PUSH2TALK);
    }

    /**
     * 是否为tap2talk模式
     * <p>check if tap 2 talk mode</p>
     * @return true: tap 2 talk mode
     */
    public boolean isTap2TalkMode() {
        return Objects.equals(dialogMode, Constant.DialogMode.TAP2TALK);
    }

    /**
     * 判断连接状态
     * <p>check dialog connection state</p>
     * @deprecated
     * @return true: 是
     */
    @Deprecated
    public boolean isConversationConnected() {
        // Used by the playback volume callback to ignore levels while not connected.
        return conversation != null
                && conversation.getState(ConvConstants.ConvStateType.CONNECTION_STATE)
                == ConvConstants.ConnectionState.DIALOG_CONNECTED.getCode();
    }

    /**
     * 是否为全双工模式
     * <p>check isDuplexMode</p>
     *
     * @return true:是
     */
    @Override
    public boolean isDuplexMode() {
        return dialogMode == Constant.DialogMode.DUPLEX;
    }

    /**
     * Registers track, event and external-media callbacks on the shared TYRtcManager; they fire on
     * RTC threads and read this dialog's fields.
     */
    private void initRtc() {
        long initStart = System.currentTimeMillis();
        rtcManager = TYRtcManager.getInstance();

        rtcManager.initRTC(contextRef.get(), new IRTCTrackCallback() {
            @Override
            public void onConvEventTrackCallback(int level, String message) {
                // INFO and ERROR keep their level; any other level is logged as debug.
                switch (level) {
                    case Log.INFO:
                        ConvLog.i(TAG + "_RTC", message);
                        break;
                    case Log.ERROR:
                        ConvLog.e(TAG + "_RTC", message);
                        break;
                    default:
                        ConvLog.d(TAG + "_RTC", message);
                }
            }
        }, new IRTCEventCallback() {
            @Override
            public void RTCErrorCallback(String msg, int RTCInternalErrCode, String info) {
                ConvLog.e(TAG, "RTCErrorCallback:msg:" + msg + ";errorCode:" + RTCInternalErrCode);
                // networkQuality and AliRtcStats events are passed on as debug info with level 3;
                // only other messages become errors.
                if (msg.equals("networkQuality")) {
                    callback.onDebugInfoTrack(3, Constant.TYDebugInfoType.NETWORK_MONITOR, String.valueOf(RTCInternalErrCode));
                } else if (msg.equals("AliRtcStats")) {
                    callback.onDebugInfoTrack(3, Constant.TYDebugInfoType.NETWORK_STATISTICS, info);
                } else {
                    callback.onErrorReceived(new TYError(RTCInternalErrCode, msg));
                }
            }

            @Override
            public void RTCSEICallback(long avatarStatus, long sequenceId) {
                ConvLog.d(TAG, "[VoiceChatRTC] Recv SEI Metainfo, status:" + avatarStatus + " , sid: " + sequenceId + ", last: " + lastAvatarStatus + ", " + lastAvatarSequentialId);
                // A report counts only if no sequence id has been seen or its id is newer, and
                // only a status change is forwarded. From (2, -1), (1, 5) is forwarded and stored;
                // (1, 6) changes nothing, so the id stays 5; (0, 4) is then ignored because 4 is
                // not above 5.
                if (lastAvatarSequentialId == -1 || lastAvatarSequentialId < sequenceId) {
                    if (lastAvatarStatus != avatarStatus) {
                        String stateChangeParams = genAvatarStateChangeParams(lastAvatarStatus, avatarStatus, sequenceId);
                        // The new state is stored even when the dialog is not started and nothing
                        // is forwarded.
                        if (null != stateChangeParams && voiceChatStarted) {
                            conversation.getResponse(stateChangeParams);
                        }
                        lastAvatarStatus = avatarStatus;
                        lastAvatarSequentialId = sequenceId;
                    }
                }
            }

            @Override
            public void RTCDataChannelCallback(String message) {
                ConvLog.i(TAG, "[VoiceChatRTC] Recv dataChannelMessage:" + message);

                try {
                    JSONObject jsonObject = new JSONObject(message);
                    // Only messages carrying payload.output.event are forwarded; anything else,
                    // including unparsable text, is dropped without logging.
                    if (jsonObject.has("payload")) {
                        JSONObject payload = jsonObject.getJSONObject("payload");
                        if (payload.has("output")) {
                            JSONObject output = payload.getJSONObject("output");
                            if (output.has("event")) {
                                String eventName = output.getString("event");
                                if ("Started".equals(eventName)) {
                                    // Started 信息只转发一次
                                    if (!receivedAllReadyMessage) {
                                        conversation.getResponse(message); // 收到 started 响应
                                        receivedAllReadyMessage = true;
                                        ConvLog.d(TAG, "[VoiceChatRTC] is ready message:" + receivedAllReadyMessage);
                                    }
                                } else {
                                    // 其他信息直接做数据转发
                                    if (null != conversation) {
                                        conversation.getResponse(message);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, new IRTCExternalCallback() {
            @Override
            public void RTCCapturedAudioFrameCallback(IRTCExternalCallback.RTCAudioFrame frame) {
                // In external-audio mode captured frames go straight to the native conversation
                // while the dialog is started.
                if (voiceChatStarted) {
                    conversation.sendAudioData(frame.data, frame.data.length);
                }
            }

            @Override
            public void RTCPlaybackAudioFrameCallback(IRTCExternalCallback.RTCAudioFrame frame) {
                if (voiceChatStarted) {
                    // Every playback frame still reaches onPlaybackAudioData below; this branch
                    // only updates the silence count.
                    if (isTTSPlayBack && !isRtcUseInternalAudio()) {
                        callback.onSynthesizedSpeech(frame.data);
                    } else if (ttsPlayBackedOverSilenceCount < (TTS_SAMPLE_RATE / 1000) * 2 * 100) {
                        // 连续检测100ms，如果检测到正常音频信号，将ttsPlayBackedOverSilenceCount置零
                        int threshold = 5;
                        byte[] chunk = frame.data.clone();
                        // The whole frame is one chunk; a 1000-byte frame gives 1000/48/2 = 10 ms,
                        // so chunks of 960 bytes and a 40-byte remainder.
                        int ele_ms = bytesToMs(chunk.length, TTS_SAMPLE_RATE);
                        int tempSilenceBytes = calculateSilenceBytes(chunk, TTS_SAMPLE_RATE, threshold, ele_ms);
                        if (tempSilenceBytes > 0) {
                            ttsPlayBackedOverSilenceCount += tempSilenceBytes;
                        } else {
                            ttsPlayBackedOverSilenceCount = 0;
                        }
                    }
                    callback.onPlaybackAudioData(frame.data);
                }
            }

            @Override
            public void RTCPlaybackAudioVolumeCallback(int audioVolume) {
                if (!isConversationConnected()) {
                    return;
                }
                // Maps the 0 to 255 volume onto 0.0 to 1.0; 128 gives about 0.502.
                float normalizedLevel = audioVolume / 255.0F;
                callback.onConvSoundLevelCallback(normalizedLevel, Constant.TYVolumeSourceType.PLAYER);
            }

            @Override
            public void RTCVideoFrameCallback(IRTCExternalCallback.RTCVideoFrame frame) {
            }

            @Override
            public void RTCFirstFrameCallback(int timeCost) {
                ConvLog.d(TAG, "RTCFirstFrameCallback time cost:" + timeCost);
                // destroy nulls rtcManager, so a first frame arriving after destroy is ignored.
                if (null == rtcManager) {
                    ConvLog.e(TAG, "rtcManager is destroyed");
                    return;
                }
                callback.onGotRenderView(rtcManager.getSurfaceView());
            }

            @Override
            public void RTCJoinChannelResult(int result) {
                ConvLog.i(TAG, "RTCJoinChannelResult:" + result);
                // Failure is reported with code 1002; on success the conversation is reconnected
                // with RTC params and an empty apikey.
                if (result != 0) {
                    callback.onStartResult(false, new TYError(1002, "RTCJoinChannel Failed with code:" + result));
                } else {
                    callback.onStartResult(true, null);
                    conversation.disconnect();
                    int ret = conversation.connect(genDialogParams(""));
                    ConvLog.d(TAG, " and connect result:" + ret);
                }
            }

            @Override
            public void RTCSwitchChatTypeResult(boolean result)  {
                // Dropped when switchChatType has never been called.
                if (videoChatSwitchCallback != null) {
                    ConvLog.i(TAG, "switchChatType result:" + result);
                    videoChatSwitchCallback.onSwitchChatTypeResult(result, "");
                }
            }
        });
        long initEnd = System.currentTimeMillis();
        ConvLog.d(TAG, "initRtc cost :" + (initEnd - initStart));
    }

    private void initVideoChat(TYVideoConfig videoConfig) {
        // Video errors are only logged and never reach the dialog callback.
        VideoChatManager.getInstance().init(contextRef.get(), new IVideoChatCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg){
                        ConvLog.e(TAG, "onError: " + errorCode + " " + errorMsg);
                    }
             });
        VideoChatManager.getInstance().set(videoConfig);
        VideoChatManager.getInstance().setUseInternalVideo(isRtcUseInternalVideo());
    }

    private String genIsReadyParams() {
        JSONObject object = new JSONObject();
        try {
            UUID uuid = UUID.randomUUID();
            // The UUID without hyphens gives a 32-character request id.
            String requestId = uuid.toString().replace("-", "");
            JSONObject headerObject = new JSONObject();
            headerObject.put("namespace", "VoiceChat");
            headerObject.put("name", "IsReady");
            headerObject.put("request_id", requestId);
            object.put("header", headerObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String params = object.toString();
        ConvLog.d(TAG, "genIsReadyParams:" + params);
        return params;
    }

    /**
     * 切换对话类型：音视频时发布本地视频，纯音频时停止发布
     * <p>switch the chat type by publishing or unpublishing local video; the result goes to switchCallback</p>
     */
    public void switchChatType(Constant.TYChatType chatType, IVideoChatSwitchCallback switchCallback) {
        // The callback is stored first so an asynchronous result can reach it; a nonzero publish
        // code is reported here at once.
        videoChatSwitchCallback = switchCallback;
        int ret = VideoChatManager.getInstance().publishLocalVideo(chatType == Constant.TYChatType.AUDIO_AND_VIDEO);
        if (ret != 0) {
            switchCallback.onSwitchChatTypeResult(false, "publishLocalVideo failed:" + ret);
        }
    }

    public void setVideoContainer(ViewGroup videoContainer, Handler uiHandler) {
        VideoChatManager.getInstance().setVideoContainer(videoContainer, uiHandler);
    }

    @Override
    public void sendVideoFrame(TYVideoFrame videoFrame, IVideoChatPushFrameCallback callback) {
        VideoChatManager.getInstance().sendVideoFrame(videoFrame, callback);
    }

    /**
     * Posts the auth request with a Bearer header; on exception it reports a 1001 start failure
     * and returns null.
     */
    private JSONObject getAuthInfo(String apiKey) {

        try {
            Log.i(TAG, "getAuthInfo begin");
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + apiKey);
            headers.put("Content-Type", "application/json");

            JSONObject requestObject = new JSONObject();
            requestObject.put("task_group", "aigc");
            requestObject.put("task", "multimodal-generation");
            requestObject.put("function", "generation");
            requestObject.put("model", model + "-rtc");
            JSONObject inputs = new JSONObject();
            inputs.put("app_id", appId);
            inputs.put("workspace_id", workspaceId);
            if (null != dialogId && !dialogId.isEmpty()) {//first turn, dialog_id is empty
                inputs.put("dialog_id", dialogId);
            }
            requestObject.put("input", inputs);
            requestObject.put("parameters", requestParam.getParametersAsJson());

            return ApiCaller.getInstance().callApi(url, "POST"
                    , requestObject.toString(), headers);
        } catch (Exception ex) {
            ConvLog.e(TAG, Log.getStackTraceString(ex));
            callback.onStartResult(false, new TYError(1001, ex.getLocalizedMessage()));
        }

        return null;
    }

    /**
     * Starting SEI state; resetSEIStatus restores these values so the next report with a different
     * status is forwarded.
     */
    private long lastAvatarStatus = 2;
    private long lastAvatarSequentialId = -1;

    public void resetSEIStatus() {
        lastAvatarStatus = 2;
        lastAvatarSequentialId = -1;
    }

    /**
     * Returns null on failure, and RTCSEICallback then forwards nothing.
     */
    private String genAvatarStateChangeParams(long fromState, long toState, long sequenceId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "rtc");
            jsonObject.put("from_state", fromState);
            jsonObject.put("to_state", toState);
            jsonObject.put("seq_id", sequenceId);
            String params = jsonObject.toString();

            ConvLog.d(TAG, "genAvatarStateChangeParams:" + params);
            return params;
        } catch (Exception ex) {
            ex.printStackTrace();
            ConvLog.e(TAG, "genAvatarStateChangeParams failed:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Assumes 2 bytes per sample and truncates; 960 bytes at 48000 Hz is 960/48/2 = 10 ms.
     */
    private static int bytesToMs(int bytes, int sr) {
        return bytes / (sr / 1000) / 2;
    }

    /**
     * Inverse of bytesToMs; 10 ms at 48000 Hz gives 48 * 2 * 10 = 960 bytes.
     */
    private static int msToBytes(int ms, int sr) {
        return (sr / 1000) * 2 * ms;
    }

    /**
     * Returns the bytes of quiet chunks before the first loud one, or 0 when the frame is shorter
     * than one chunk.
     */
    private int calculateSilenceBytes(byte[] audioData, int tts_sr, int threshold, int ele_ms) {
        int ele_size = msToBytes(ele_ms, tts_sr);
        int data_length = audioData.length;

        if (data_length >= ele_size) {
            int silence_bytes = 0;
            // The extra pass gives an empty chunk when the length divides evenly; an empty chunk
            // scores 100 and stops the loop without adding bytes.
            int total_chunks = (data_length / ele_size) + 1;
            for (int i = 0; i < total_chunks; i++) {
                int start = i * ele_size;
                int end = Math.min(start + ele_size, data_length);
                byte[] chunk = new byte[end - start];
                System.arraycopy(audioData, start, chunk, 0, chunk.length);
                int level = calculateRMSLevel(chunk);
                if (level >= threshold) {
                    break;
                }
                silence_bytes += chunk.length;

            }
            return silence_bytes;
        } else {
            return 0;
        }
    }

    private int calculateRMSLevel(byte[] audioData) {
        // Reads little-endian 16-bit samples; an odd trailing byte is ignored.
        short[] shorts = new short[audioData.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((audioData[i * 2] & 0xFF) | (audioData[i * 2 + 1] << 8));
        }

        // The mean absolute sample plus 1/n, so all-zero input still has a finite logarithm.
        double rms = 1.0;
        for (short value : shorts) {
            rms += Math.abs(value);
        }
        rms /= shorts.length;

        // 将 RMS 转换为分贝
        double db = 20 * Math.log10(rms);

        // 线性映射到 [-160, 0] dB
        db = (db * 160.0 / 90.0) - 160.0;

        // 限制 dB 范围在 [-160, 0] 之间
        if (db > 0) {
            db = 0;
        } else if (db < -160) {
            db = -160;
        }

        // 将 [-160, 0] dB 的范围映射到 [0, 100]
        return (int) (((db + 160) * 100) / 160);
    }
}
