/*
 * Receives every callback from the native conversation engine and turns each one into calls on the
 * owning MultiModalDialog's listener and changes to its state. Outgoing microphone audio becomes a
 * volume level and, unless RTC captures audio itself, is pushed into the RTC manager; synthesized
 * audio goes straight to the listener. Conversation events update fields shared with the dialog
 * (the started flag and dialog id, the TTS playback flag, the keyword wake-up flag and the two
 * flags behind monologue mode), and most events are then forwarded unchanged. A change to the
 * listening state arms the timeout timer and switches monologue mode, so a translation command
 * found in a responding-detail event takes effect on the following listening states.
 */
package com.velriria.multimodal_dialog;

import android.util.Log;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvEvent;
import com.alibaba.ty.conv.INativeConvCallback;
import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.TYError;
import com.velriria.multimodal_dialog.util.ConvLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对话引擎回调处理器
 *
 * <p>实现 INativeConvCallback 接口，负责接收所有来自对话引擎的回调事件：
 * <ul>
 *   <li>音频数据的接收与发送</li>
 *   <li>对话事件的处理</li>
 *   <li>网络状态监测</li>
 *   <li>声音水平监测</li>
 *   <li>状态变化通知</li>
 * </ul>
 *
 * <p>对回调消息进行过滤和处理，转发给上层应用
 *
 */
public final class ConversationCallbackHandler implements INativeConvCallback {
    /**
     * The dialog whose listener, RTC configuration, RTC manager and flags every callback reads or
     * writes; the handler keeps no state of its own, so all session state lives there.
     */
    public final MultiModalDialog dialog;

    /**
     * 构造回调处理器
     *
     * @param dialog MultiModalDialog 实例，用于访问会话状态和触发回调
     */
    public ConversationCallbackHandler(MultiModalDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * 处理音频合成数据回调
     *
     * <p>对话引擎调用此方法传递播放的音频数据（如 TTS 合成语音）。
     * 音频数据会转发给 {@link IDialogCallback#onSynthesizedSpeech}。
     *
     * @param data 音频数据字节数组
     * @return 返回码：0 表示成功
     */
    @Override
    public final int onConvDataReceivedCallback(byte[] data) {
        // Synthesized audio is passed through as it is, with no chain-mode check, and 0 is
        // returned whatever the listener does.
        dialog.callback.onSynthesizedSpeech(data);
        return 0;
    }

    /**
     * 处理音频发送数据回调
     *
     * <p>对话引擎发送麦克风音频数据时调用此方法。
     * 根据传入的数值计算声音大小并回调给上层，用于实现音量可视化。
     *
     * @param buffer       待发送的音频数据缓冲区
     * @param bufferType   缓冲区类型标识
     * @param dataLength   用于计算声音大小的数值
     * @param requiredSize 需要发送的数据大小
     * @return 返回码：0 表示成功
     */
    @Override
    public final int onConvDataSendCallback(byte[] buffer, int bufferType, int dataLength, int requiredSize) {
        // The reported level is dataLength / 100, for example 45 gives 0.45f. The buffer is only
        // pushed to the RTC chain's external audio stream.
        dialog.callback.onConvSoundLevelCallback(dataLength / 100.0f, Constant.TYVolumeSourceType.MIC);
        // With internal RTC audio, the RTC engine captures on its own, so nothing is pushed.
        if (dialog.rtcConfig.isUseRtcInternalAudio()) {
            return 0;
        }
        // Channels and sample rate come from the external stream config, not from the engine's
        // arguments; bufferType and requiredSize are not used.
        int targetChannels = dialog.rtcConfig.getExternalAudioStreamConfig().channels;
        // Without an RTC manager the frame is dropped, yet 0 is still returned, so the engine
        // carries on.
        if (null != dialog.rtcManager) {
            dialog.rtcManager.pushExternalAudioFrame(buffer, dialog.rtcConfig.getExternalAudioStreamConfig().sampleRate, targetChannels);
        }
        return 0;
    }

    /**
     * 处理对话事件回调
     *
     * <p>对话引擎的核心事件处理方法，根据不同的事件类型进行相应的处理：
     * <ul>
     *   <li>对话连接成功/开始：触发开始成功或准备说话回调</li>
     *   <li>中断确认：结束当前响应并通知中断结果</li>
     *   <li>对话失败：通知错误信息，重置 KWS 唤醒状态</li>
     *   <li>唤醒词命中：启动超时计时器并通知上层</li>
     *   <li>其他事件：转发给上层应用的 onConvEventCallback</li>
     * </ul>
     *
     * @param event 对话事件对象，包含事件类型、错误码、响应内容等信息
     */
    @Override
    public final void onConvEventCallback(ConvEvent event) {
        ConvLog.i("MultiModalDialog", "onConvEventCallback:" +
                "type:" + event.getEventType() + ";" +
                "response:" + event.getResponse() + ";" +
                "dialogId:" + event.getDialogId() + ";" +
                "statusCode:" + event.getStatusCode());
        switch (event.getEventType()) {
            case EVENT_CONVERSATION_CONNECTED:
                this.dialog.callback.onStartResult(true, new TYError(Constant.TYErrorKey.ERROR_CODE_SUCCESS, null));
                break;
            case EVENT_CONVERSATION_STARTED:
                // Only the first started event of a session is handled; the flag is set below, and
                // the early return also skips the final forward at the end of the method.
                if (dialog.voiceChatStarted) {
                    // 已开始过的会话不再转发该事件
                    return;
                } else {
                    // The id is stored before onReadyToSpeech so the listener can read it from the
                    // dialog during that call.
                    dialog.dialogId = event.getDialogId();
                    dialog.voiceChatStarted = true;
                    dialog.resetSEIStatus();
                    dialog.callback.onReadyToSpeech(dialog.dialogId);
                    // On the RTC chain the listening state is raised here directly, which runs the
                    // listening handling (timeout timer, monologue switch) and updates dialogState
                    // just as an engine state change would.
                    if (dialog.chainMode == Constant.ChainMode.RTC) {
                        onConvStateChangedCallback(ConvConstants.DialogState.DIALOG_LISTENING.getCode());
                    }
                }
                break;
            case EVENT_INTERRUPT_ACCEPTED:
                // A text interrupt first ends the current response on the dialog and then reports
                // success; the voice variant in the next case only reports.
                this.dialog.sendResponseEnded();
                this.dialog.callback.onInterruptResult(true, null);
                break;
            case EVENT_VOICE_INTERRUPT_ACCEPTED:
                this.dialog.callback.onInterruptResult(true, null);
                break;
            case EVENT_INTERRUPT_DENIED:
            case EVENT_VOICE_INTERRUPT_DENIED:
                // Both kinds of denial report failure with the event's status code and error
                // message.
                this.dialog.callback.onInterruptResult(false, new TYError(event.getStatusCode(), event.getErrorMessage()));
                break;
            case EVENT_DATA_OUTPUT_STARTED:
                // Playback frames count as synthesized speech until the output completes.
                this.dialog.isTTSPlayBack = true;
                // fall through: output has started
            case EVENT_SENTENCE_BEGIN:
            case EVENT_SENTENCE_END:
                // Each of these three events means output is flowing, so a pending timeout is
                // cancelled.
                this.dialog.cancelTimeoutTimer();
                break;
            case EVENT_DATA_OUTPUT_COMPLETED:
                ConvLog.d("MultiModalDialog", "onConvEventCallback:EVENT_DATA_OUTPUT_COMPLETED");
                try {
                    JSONObject jsonObject = new JSONObject(event.getResponse());
                    // Only the payload string of the response is tracked; a missing payload or bad
                    // JSON is logged, and completion handling still goes on.
                    dialog.callback.onDebugInfoTrack(3, Constant.TYDebugInfoType.PERFORMANCE_MONITOR, jsonObject.getString("payload"));
                } catch (Exception e) {
                    ConvLog.e("MultiModalDialog", Log.getStackTraceString(e));
                }
                // In RTC mode, forwarding is delayed 100 ms so trailing playback frames still count
                // as TTS, and the original event is sent then.
                if (dialog.chainMode == Constant.ChainMode.RTC) {
                    // A new single-thread scheduler is created for each completion and the task
                    // runs on its thread, so the listener receives this event off the engine's
                    // callback thread; the captured event is the one received, with its full
                    // response.
                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            ConvLog.d("MultiModalDialog", "==========>>>> isTTSPlayBack = false");
                            // The silence counter is cleared at the same moment the playback flag
                            // drops.
                            dialog.ttsPlayBackedOverSilenceCount = 0;
                            dialog.isTTSPlayBack = false;
                            dialog.callback.onConvEventCallback(event);
                        }
                    }, 100, TimeUnit.MILLISECONDS);
                    break;
                }
                // The WebSocket chain forwards a new event that carries only the completion type
                // code and empty strings, so the listener does not get the response payload; the
                // flag is cleared after that call.
                ConvEvent convEvent = new ConvEvent(false, ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED.getCode(), 0, "", "", "", "");
                this.dialog.callback.onConvEventCallback(convEvent);
                dialog.isTTSPlayBack = false;
                break;
            case EVENT_CONVERSATION_FAILED:
                // Terminating failures and status 40020000 report the error message. Any other
                // failure is a warning, reported with the raw response text as the message on the
                // WebSocket chain only.
                if (event.getTerminate()) {
                    this.dialog.callback.onErrorReceived(new TYError(event.getStatusCode(), event.getErrorMessage()));
                } else if (event.getStatusCode() == Constant.TYErrorKey.VoiceChat.ERROR_CODE_GREEN_NET_FAILED) {
                    this.dialog.callback.onErrorReceived(new TYError(event.getStatusCode(), event.getErrorMessage()));
                } else if (dialog.chainMode == Constant.ChainMode.WEBSOCKET) { // 出现Warning情况
                    this.dialog.callback.onErrorReceived(new TYError(event.getStatusCode(), event.getResponse()));
                }
                // With keyword spotting on, any failure drops the pending wake-up, so later
                // listening states do not arm the timeout timer until a keyword is spotted again.
                if (this.dialog.kwsEnabled) {
                    this.dialog.kwsWakeupPending = false;
                }
                break;
            case EVENT_KEYWORD_SPOTTED:
                // A keyword is reported only when the response has payload.output; optString
                // yields an empty string for a missing keyword_str, and a missing or different
                // keyword_tag gives OTHER, so only "main_keyword" maps to MAIN.
                if (event.getResponse() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(event.getResponse());
                        if (jsonObject.has("payload")) {
                            JSONObject payload = jsonObject.getJSONObject("payload");
                            if (payload.has("output")) {
                                JSONObject output = payload.getJSONObject("output");


                                String keyword = output.optString("keyword_str");


                                String keywordTag = output.optString("keyword_tag");
                                Constant.KeyWordsType keyWordsType;
                                if ("main_keyword".equals(keywordTag)) {
                                    keyWordsType = Constant.KeyWordsType.MAIN;
                                } else {
                                    keyWordsType = Constant.KeyWordsType.OTHER;
                                }

                                // The wake-up is marked pending before the timer is armed and
                                // before the listener hears of it, so a listening state raised
                                // during that callback already sees the wake-up.
                                dialog.kwsWakeupPending = true;

                                dialog.enableTimeoutTimer();


                                dialog.callback.onKeyWordSpotted(keyword, keyWordsType);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("MultiModalDialog", "JSONException: " + e.getMessage());
                    }
                    ConvLog.d("MultiModalDialog", "EVENT_KEYWORD_SPOTTED ");

                }

                break;
            case EVENT_RESPONDING_DETAIL:
                // Only the translation check runs here; the event itself is still forwarded at the
                // end of the method.
                handleTranslationResult(event.getResponse());
                break;
            case EVENT_OTHER_MESSAGE:
                if (event.getResponse() != null) {
                    // Messages other than task-started and abnormal closes go on to the RTC data channel.
                    boolean relayToRtc = true;
                    try {
                        JSONObject jsonObject = new JSONObject(event.getResponse());
                        if (jsonObject.has("header")) {
                            JSONObject header = jsonObject.getJSONObject("header");

                            // getJSONObject throws when a header is present but the payload is
                            // not; the JSONException is caught below with relayToRtc still true,
                            // so such a message is still relayed.
                            JSONObject payloadObject = jsonObject.getJSONObject("payload");

                            // The closecode branch is reached only when the header has no event
                            // field; a header event other than task-started is relayed untouched.
                            if (header.has("event")) {
                                String eventType = header.getString("event");
                                if ("task-started".equals(eventType)) {
                                    // A task-started message becomes a synthetic started event for
                                    // the listener only; it does not pass through the started case
                                    // above, so voiceChatStarted and dialogId are not set from it.
                                    this.dialog.callback.onConvEventCallback(new ConvEvent(false,
                                            ConvConstants.ConvEventType.EVENT_CONVERSATION_STARTED.getCode(),
                                            0, "", "", "", ""));
                                    relayToRtc = false;
                                }
                            } else if (payloadObject.has("closecode")) {
                                int closecode = payloadObject.getInt("closecode");

                                String status = "";
                                if (payloadObject.has("status")) {
                                    status = payloadObject.getString("status");
                                }

                                // A close code of 1000 is only logged and clears a pending
                                // wake-up; any other value becomes a synthetic failure event
                                // carrying the close code and the status text, which is empty when
                                // absent.
                                if (closecode == 1000) {
                                    ConvLog.w("MultiModalDialog", "EVENT_OTHER_MESSAGE: " + event.getResponse());
                                    if (this.dialog.kwsEnabled) {
                                        this.dialog.kwsWakeupPending = false;
                                    }
                                } else {
                                    this.dialog.callback.onConvEventCallback(new ConvEvent(false,
                                            ConvConstants.ConvEventType.EVENT_CONVERSATION_FAILED.getCode(),
                                            closecode, "", status, "", ""));
                                    relayToRtc = false;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("MultiModalDialog", "JSONException: " + e.getMessage());
                    }
                    // Messages with no header, or ones that fail to parse, are relayed too; the
                    // raw response goes out on the RTC data channel only when an RTC manager
                    // exists.
                    if (relayToRtc && null != dialog.rtcManager) {
                        ConvLog.d("MultiModalDialog", "EVENT_OTHER_MESSAGE: " + event.getResponse());
                        dialog.rtcManager.sendDataChannelMessage(event.getResponse());//发送消息给rtc
                    }
                }
                break;
        }
        // The raw EVENT_DATA_OUTPUT_COMPLETED is not forwarded here: the WebSocket chain already
        // sent the stripped copy at the case, and the RTC chain sends it 100 ms later. Every other
        // event, including ones handled above, is forwarded as received. The only exception is a repeated EVENT_CONVERSATION_STARTED, which returns
        // early.
        if (event.getEventType() != ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED) {
            this.dialog.callback.onConvEventCallback(event);
        }
    }

    /**
     * 处理翻译结果内容
     * <p>解析 EVENT_RESPONDING_DETAIL 返回的JSON，检查是否为翻译命令；
     * 若是，则标记在下次进入监听状态时开启独白模式。
     *
     * @param response 事件响应的JSON字符串，包含 NLU 解析结果
     */
    private void handleTranslationResult(String response) {
        // The flag starts false and is set only on a match, so any parse failure or missing key
        // leaves the dialog's flags untouched.
        boolean isTranslationCommand = false;

        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject payload = jsonResponse.getJSONObject("payload");

            if (payload.has("output")) {
                JSONObject output = payload.getJSONObject("output");


                if (output.has("extra_info") && !output.isNull("extra_info")) {
                    // extra_info and agent_info hold JSON encoded as strings, so each is read as a
                    // string and parsed again rather than read as an object.
                    JSONObject extraInfo = new JSONObject(output.getString("extra_info"));


                    if (extraInfo.has("agent_info")) {
                        JSONObject agentInfo = new JSONObject(extraInfo.getString("agent_info"));


                        if (agentInfo.has("intent_infos")) {
                            JSONArray intentInfos = agentInfo.getJSONArray("intent_infos");

                            // Scanning stops at the first entry whose domain is voice_translate
                            // and whose intent is open_voice_translate; an entry lacking either
                            // key throws and ends the whole check with no match.
                            for (int i = 0; i < intentInfos.length(); i++) {
                                JSONObject intentInfo = intentInfos.getJSONObject(i);
                                String domain = intentInfo.getString("domain");
                                String intent = intentInfo.getString("intent");

                                if ("voice_translate".equals(domain) && "open_voice_translate".equals(intent)) {
                                    isTranslationCommand = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MultiModalDialog", "解析命令失败", e);
        }

        if (isTranslationCommand) {

            ConvLog.d("MultiModalDialog", "==== Handle TranslationResult");

            // With both flags set, the next listening state enables monologue mode and the one
            // after it disables it again.
            dialog.sessionActive = true;
            dialog.awaitingResponse = true;
        }
    }

    /**
     * 处理请求回调
     *
     * <p>记录日志；RTC 链路上转发到数据通道。
     *
     * @param event 请求事件对象
     */
    @Override
    public final void onConvRequestCallback(ConvEvent event) {
        ConvLog.d("MultiModalDialog", "onConvRequestCallback:" + event.getResponse());
        // Request events are relayed on the RTC data channel whenever an RTC manager exists;
        // nothing goes to the listener.
        if (null != dialog.rtcManager) {
            dialog.rtcManager.sendDataChannelMessage(event.getResponse());
        }
    }

    /**
     * 处理网络事件回调
     *
     * <p>记录网络延迟信息并转发网络监控日志给上层应用。
     *
     * @param event    网络事件对象
     * @param unused   未使用的参数
     * @param latencyMs 网络延迟（毫秒）
     */
    @Override
    public final void onConvNetworkEventCallback(ConvEvent event, int unused, int latencyMs) {
        String response = event.getResponse();

        // The latency value goes only to logcat; the listener receives just the raw response text.
        Log.i("MultiModalDialog", "get network latency: " + latencyMs + "ms. all response: " + response);
        this.dialog.callback.onDebugInfoTrack(3, Constant.TYDebugInfoType.WS_NETWORK_MONITOR, response);
    }

    /**
     * 处理声音水平回调
     *
     * <p>当前为空实现。
     *
     * @param index 声音源索引
     * @param level 声音水平
     */
    @Override
    public final void onConvSoundLevelCallback(int index, float level) {

    }

    /**
     * 处理事件跟踪回调
     *
     * <p>按日志级别记录对话引擎内部事件和日志信息。
     *
     * @param level   日志级别
     * @param message 日志内容
     */
    @Override
    public final void onConvEventTrackCallback(int level, String message) {
        // Android's INFO and ERROR levels map to ConvLog.i and ConvLog.e; every other level,
        // warnings included, is logged at debug.
        switch (level) {
            case Log.INFO:
                ConvLog.i("MultiModalDialog_SDK", message);
                return;
            case Log.ERROR:
                ConvLog.e("MultiModalDialog_SDK", message);
                return;
            default:
                ConvLog.d("MultiModalDialog_SDK", message);
                return;
        }
    }

    /**
     * 处理连接状态变化回调
     *
     * <p>记录网络连接状态的变化日志。
     *
     * @param state 连接状态代码
     */
    @Override
    public final void onConvConnectionChangedCallback(int state) {
        // The state is only converted and logged; neither the dialog nor the listener is told.
        ConvConstants.ConnectionState connectState = ConvConstants.ConnectionState.fromInt(state);
        ConvLog.d("MultiModalDialog", "onConvConnectionChangedCallback:state:" + connectState);
    }

    /**
     * 处理对话状态变化回调
     *
     * <p>响应对话状态变化（监听、处理、播放等）：
     * <ul>
     *   <li>记录状态变化日志</li>
     *   <li>进入监听状态时启动超时计时器，并按需开启或关闭独白模式</li>
     *   <li>回调状态结果</li>
     * </ul>
     *
     * @param state 对话状态代码
     */
    @Override
    public final void onConvStateChangedCallback(int state) {
        ConvLog.d("MultiModalDialog", "onConvStateChangedCallback:state:" + state);
        if (state == ConvConstants.DialogState.DIALOG_LISTENING.getCode()) {
            // With keyword spotting on, the timer is armed only after a wake-up is pending; with
            // keyword spotting off, it is armed on every listening state.
            if (dialog.kwsEnabled && !dialog.kwsWakeupPending) {
                ConvLog.i("kws enable but not wakUp, skip timeout timer");
            } else {

                dialog.enableTimeoutTimer();
            }

            // Trace after a translation command: the first listening state, with sessionActive and
            // awaitingResponse both true, enables monologue mode and clears awaitingResponse; the
            // next listening state disables it and clears sessionActive, after which this block
            // does nothing.
            if (dialog.sessionActive) {
                if (dialog.awaitingResponse) {
                    dialog.conversation.setAction(ConvConstants.ConvAppAction.ENABLE_MONOLOGUE_MODE);
                    dialog.awaitingResponse = false;
                } else {
                    dialog.conversation.setAction(ConvConstants.ConvAppAction.DISABLE_MONOLOGUE_MODE);
                    dialog.sessionActive = false;
                }
            }
        }
        // dialogState is updated for every state code, listening or not, after the listening
        // handling, and the listener receives the converted value.
        this.dialog.dialogState = ConvConstants.DialogState.fromInt(state);
        this.dialog.callback.onConvStateChangedCallback(this.dialog.dialogState);

    }
}
