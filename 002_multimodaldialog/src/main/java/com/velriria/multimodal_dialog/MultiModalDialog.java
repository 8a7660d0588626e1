package com.velriria.multimodal_dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvUtils;
import com.alibaba.ty.conv.NativeConversation;
import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.TYError;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;
import com.velriria.multimodal_dialog.oss.OssImageUploader;
import com.velriria.multimodal_dialog.oss.OssParam;
import com.velriria.multimodal_dialog.oss.OssUploadCallBack;
import com.velriria.multimodal_dialog.util.ConvLog;
import com.velriria.multimodal_dialog.util.FileUtil;
import com.velriria.multimodal_dialog.util.SafeCounter;
import com.velriria.multimodal_dialog.util.ThreadPoolUtil;
import com.velriria.multimodal_dialog.util.VersionUtil;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one NativeConversation. Connect, interrupt and disconnect go through a single-thread
 * executor, so they run one at a time and in the order they were called.
 */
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

    public final WeakReference<Context> contextRef;
    public final String url;
    public String modelPath;
    public String debugPath;
    public final String appId;
    public final String workspaceId;

    /**
     * This value is read only when the posted timeout task runs on the main thread. A change
     * applies to the next timer, not to one already running.
     */
    public long dialogTimeout = 60 * 1000; // 对话停留超时时间,默认60秒
    public boolean voiceChatStarted = false;
    /**
     * Holds audio that arrives while neither voiceChatStarted nor kwsEnabled is set. It is flushed
     * before live audio once either flag is true, and cleared on connect and on stop.
     */
    public final LinkedList<byte[]> cachedAudioData = new LinkedList<>(); // 缓存的语音数据

    public CountDownTimer timeoutTimer;
    /**
     * enableTimeoutTimer increments this and cancelTimeoutTimer decrements it. TimeoutTimerTask
     * builds no timer while the count is 0 or less, so a cancel that lands before the posted task
     * runs prevents the timer.
     */
    public final SafeCounter timeoutCounter = new SafeCounter();

    public final ConversationCallbackHandler conversationListener;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Constant.DialogMode dialogMode = Constant.DialogMode.TAP2TALK;
    public IDialogCallback callback;
    public NativeConversation conversation;
    public MultiModalRequestParam requestParam;
    public String model = "multimodal-dialog";

    public String dialogId = "";
    public String taskId = "";

    /*
    以下是kws能力相关的全局变量。
     */
    public boolean kwsEnabled = false;
    public boolean independentKwsMode = false;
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

    @Override
    public int getNetworkQuality() {
        // Always 0.
        return 0;
    }

    public MultiModalDialog(@NonNull Context context, String url, Constant.ChainMode chainMode, String workspaceId, String appID, Constant.DialogMode dialogMode) {
        contextRef = new WeakReference<>(context);
        conversationListener = new ConversationCallbackHandler(this);
      
        this.url = url;
        this.workspaceId = workspaceId;
        this.appId = appID;
        this.dialogMode = dialogMode;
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

        Context context = contextRef.get();
        // If the Context has been collected, nothing is created and no callback fires.
        if (context != null) {
            boolean ret = ConvUtils.copyAssetsData(context);
            if (ret) {
                ConvLog.d(TAG, "copy assets data done");
                conversation = new NativeConversation();
                modelPath = ConvUtils.getModelPath(context);
                // The external cache dir can be null. debugPath then stays null, and org.json
                // drops the "debug_path" key when it is put with a null value.
                if (context.getExternalCacheDir() != null){
                    debugPath = context.getExternalCacheDir().getAbsolutePath();
                    FileUtil.createDir(debugPath);
                }

                int result;
                result = conversation.createConversation(conversationListener);
                ConvLog.d(TAG, "initSDK workspace = " + modelPath + ";debugPath = " + debugPath);
                ConvLog.d(TAG, "initSDK result = " + result);

                if (result != 0) {
                    ConvLog.e(TAG, "initSDK failed...");
                    // A native init failure goes to onErrorReceived with the native code. A failed
                    // asset copy goes to onStartResult(false) with code 50 instead.
                    callback.onErrorReceived(new TYError(result, null));
                }
            } else {
                ConvLog.e(TAG, "copy assets failed");
                callback.onStartResult(false, new TYError(50, null));
            }
        }
        ConvLog.i(TAG, "init voice chat end");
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
     * 和服务端建立连接
     * <p>
     * Establish a connection with the server.
     *
     * @param token 生成对话所需要的token <br> token required to generate a conversation
     */
    public void  start(@NonNull String token,@NonNull String dialogId){
       start(token,dialogId,null);
    }

    @Override
    public void start(@NonNull String token, @NonNull String dialogId,@NonNull String taskId) {
        ConvLog.w(TAG, "connect begin with sdk:" + VersionUtil.getVersion() + "; compile time:" + VersionUtil.getCompileTime());
        if (voiceChatStarted) {
            ConvLog.w(TAG, "---> Protected logic: Unexpected voiceChatStarted, should disconnect first");
            // stop() clears voiceChatStarted at once and queues its disconnect on the same
            // executor ahead of the connect below. The old session is therefore disconnected
            // before the new one connects.
            stop();
        }
        if (kwsEnabled) {
            kwsWakeupPending = false;
        }

        this.taskId = taskId;
        this.dialogId = dialogId;
        // The connect runs later on the executor. dialogId and taskId are set first, so the task
        // reads the new values.
        executor.submit(()->{
            connectVoiceChat(token);
        });
    }

    public final void connectVoiceChat(String token) {
        NativeConversation convInstance;
        convInstance = conversation;
        cachedAudioData.clear();
        ConvLog.d(TAG, "VoiceChat mode connect begin");
        JSONObject wbVoiceChatDcParams = new JSONObject();
        try {
            wbVoiceChatDcParams.put("apikey", token);
            wbVoiceChatDcParams.put("workspace", modelPath);
            // This flag is the inverse: the external AEC module is enabled exactly when internal
            // AEC is off.
            wbVoiceChatDcParams.put("enable_external_aec_module", !wsUseInternalAEC);
            wbVoiceChatDcParams.put("url", url);
            wbVoiceChatDcParams.put("ws_version", 3);
            wbVoiceChatDcParams.put("rtc_version", 3);
            // 20 * 1000 = 20000 ms between heartbeats.
            wbVoiceChatDcParams.put("heart_beat_interval_ms", 20 * 1000); // 心跳间隔,单位：毫秒
            ConvLog.w("select AUDIO mode, setting ws params");
            wbVoiceChatDcParams.put("chain_mode", "ws");

            wbVoiceChatDcParams.put("app_id", appId);
            wbVoiceChatDcParams.put("workspace_id", workspaceId);

            if (dialogId != null && !dialogId.isEmpty()) {
                wbVoiceChatDcParams.put("dialog_id", dialogId);
            }
            if (taskId != null && !taskId.isEmpty()) {
                wbVoiceChatDcParams.put("task_id", taskId);
            }
            // When kwsEnabled is set, this is overwritten with "kws_duplex" further down.
            wbVoiceChatDcParams.put("mode", dialogMode.getValue());

            wbVoiceChatDcParams.put("debug_path", debugPath);
            wbVoiceChatDcParams.put("ping_interval_ms", 2000);
            // Maps ConvLog levels 1..5 to verbose, debug, info, warn and error. Any other level
            // falls back to "debug".
            switch (ConvLog.getLogLevel()){
                case 1:
                    wbVoiceChatDcParams.put("log_level", "verbose");
                    break;
                case 2:
                    wbVoiceChatDcParams.put("log_level", "debug");
                    break;
                case 3:
                    wbVoiceChatDcParams.put("log_level", "info");
                    break;
                case 4:
                    wbVoiceChatDcParams.put("log_level", "warn");
                    break;
                case 5:
                    wbVoiceChatDcParams.put("log_level", "error");
                    break;
                default:
                    wbVoiceChatDcParams.put("log_level", "debug");
                    break;
            }
            // WAV and log files are saved at level 1 (verbose) or whenever saveDebugFiles is set.
            if (ConvLog.getLogLevel() == 1 || saveDebugFiles){
                wbVoiceChatDcParams.put("save_wav", true);
                wbVoiceChatDcParams.put("save_log", true);
            }else {
                wbVoiceChatDcParams.put("save_wav", false);
                wbVoiceChatDcParams.put("save_log", false);
            }

            // A null or empty model omits nls_params entirely.
            if (model != null && !model.isEmpty()){
                JSONObject nlsParams = new JSONObject();
                nlsParams.put("Start_model",model);
                wbVoiceChatDcParams.put("nls_params",nlsParams);
            }

            // With internal VAD off, both the external and the built-in VAD modules are disabled.
            if (!wsUseInternalVAD){
                JSONObject vadAttributes = new JSONObject();
                vadAttributes.put("enable_external_vad_module",false);
                vadAttributes.put("enable_vad_module",false);
                wbVoiceChatDcParams.put("voice_activity_detection_attributes",vadAttributes);
            }

            if(kwsEnabled) {

                JSONObject kwsAttributes = new JSONObject();
                kwsAttributes.put("independent_kws_mode", independentKwsMode);
                kwsAttributes.put("vad_awake_front_timeout", AwakenTimeout);
                // An empty or null word list is not sent.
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
        String paramsString = wbVoiceChatDcParams.toString();
        ConvLog.i(TAG, "genDialogParams:" + paramsString);
        // The result is only logged. Connection outcome reaches the app through
        // conversationListener.
        int ret = convInstance.connect(paramsString);
        ConvLog.d(TAG, "VoiceChat mode connect result:" + ret);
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
        // Switching KWS on or off always clears any pending wakeup.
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
        // Only this overload sets wordList. The two-argument form leaves the previous list in
        // place.
        this.wordList = wordList;
    }

    /**
     * 打断当前交互
     * break current interaction
     */
    @Override
    public void interrupt() {
        executor.submit(()->{
            long startTime = System.currentTimeMillis();
            ConvLog.d(TAG, "interrupt begin");

            // voiceChatStarted is checked when the task runs, not when interrupt() is called.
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
        ConvLog.i(TAG, "call exit:convInstance:" + conversation);
        ConvLog.d(TAG, "call exit convInstance:" + conversation);
        if (conversation != null) {
            conversation.destroyConversation();
        }
        ConvLog.i("Multimodal dialog destroy done"  );
    }

    /**
     * 断开通话，挂断
     * <p>disconnect，then no conversation life</p>
     */
    @Override
    public void stop() {
        // Cleared synchronously, so sendAudioData starts caching right away, before the queued
        // disconnect runs.
        voiceChatStarted = false;
        executor.submit(()->{
            ConvLog.d(TAG, "enter disconnect");
            if (conversation != null) {
                conversation.disconnect();
            }
            cachedAudioData.clear();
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
        ConvLog.d(TAG, "enter enableTimeoutTimer");
        // Any previous timer is cancelled before the counter is raised for the new one.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutCounter.increment();
        // The CountDownTimer is created on the main looper, so onFinish is delivered on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new TimeoutTimerTask(this));
    }

    /**
     * 取消对话超时计时
     */
    public void cancelTimeoutTimer() {
        // The counter is only decremented while positive, so repeated cancels never push it below
        // zero.
        if (timeoutTimer != null && timeoutCounter.getCount() > 0) {
            ConvLog.i(TAG, "cancelTimeoutTimer");
            timeoutCounter.decrement();
            timeoutTimer.cancel();
        }
    }

    /**
     * 用户说话开始
     */
    @Override
    public void startSpeech() {
        // The started flag is read on the worker thread at run time. If the chat has stopped by
        // then, the action is dropped.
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
        String TAG2 = "requestToResponse:";
        try {
            JSONObject updateMessage = new JSONObject();
            updateMessage.put("type", type);
            updateMessage.put("text", text);
            // A null parameters object is omitted from the message, because org.json removes a key
            // put with null.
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
            // Each call starts its own thread, so the order of successive player actions is not
            // fixed by this code.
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
     * Every assignment in this class sets it to false: on start() and in both enableKWS overloads.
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
        // Only the copy is cached, so the caller may reuse its buffer. The live send below uses
        // data itself.
        byte[] cachedData = data.clone();
        // With no conversation, the packet is dropped rather than cached.
        if (conversation != null) {
            ConvLog.v(TAG, "send  AudioData , voiceChatStarted : " + voiceChatStarted + ", current state : " + dialogState);
            if (!(voiceChatStarted || kwsEnabled)) {
                cachedAudioData.addLast(cachedData);
            } else {
                int ret;
                if (!cachedAudioData.isEmpty()) {
                    // 先送出缓存的语音数据
                    int cacheSize = cachedAudioData.size();
                    ConvLog.i(TAG, "send Cached AudioData with " + cacheSize + "packages");
                    for (int i = 0; i < cacheSize; i++) {
                        byte[] temp = cachedAudioData.pollFirst();
                        if (temp == null) {
                            return;
                        }
                        conversation.sendAudioData(temp, temp.length);
                    }
                }

                // 下面是当前语音数据往conversation丢
                ret = conversation.sendAudioData(data, data.length);
                ConvLog.v(TAG, "send  AudioData length : " + data.length + ", ret : " + ret);
            }
        }
    }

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
        // Objects.equals gives false, not an exception, when dialogMode is null.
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
        // True only when a conversation exists and its connection state code equals
        // DIALOG_CONNECTED.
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

}
