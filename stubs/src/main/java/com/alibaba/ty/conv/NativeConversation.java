// Stand-in for the native dialog engine (com.alibaba.ty.conv), kept in stubs/. Not part of the SDK.
package com.alibaba.ty.conv;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * One conversation with the dialog engine. It does not talk to any service: it keeps what the app
 * hands it (read back through the getters) and reports connection, state and interrupt events on
 * a single thread of its own, so they arrive in order. What the service itself would send
 * (keywords, responses, failures, synthesized audio) is delivered by a test through
 * {@link #getCallback()}.
 */
public class NativeConversation {

    /**
     * What {@link #createConversation} returns. 0 means the engine started; a run sets it to a
     * non-zero value to play an engine that fails to init.
     */
    public static int initResult = 0;

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_SELECT = 1;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "native-conversation");
        thread.setDaemon(true);
        return thread;
    });

    private volatile INativeConvCallback callback;
    private volatile String parameters;
    private volatile ConvConstants.ConnectionState connectionState =
            ConvConstants.ConnectionState.DIALOG_DISCONNECTED;
    private volatile ConvConstants.DialogState dialogState = ConvConstants.DialogState.DIALOG_IDLE;

    private final List<byte[]> audio = new CopyOnWriteArrayList<>();
    private final List<byte[]> refAudio = new CopyOnWriteArrayList<>();
    private final List<ConvConstants.ConvAppAction> actions = new CopyOnWriteArrayList<>();
    private final List<String> responseData = new CopyOnWriteArrayList<>();
    private final List<String> updateMessages = new CopyOnWriteArrayList<>();
    private final List<String> responses = new CopyOnWriteArrayList<>();

    /** Keeps the callback and returns {@link #initResult}. */
    public int createConversation(INativeConvCallback callback) {
        this.callback = callback;
        return initResult;
    }

    /**
     * Connects with the given JSON parameters. Returns -1 and reports nothing when they are not
     * valid JSON. Otherwise reports CONNECTED, EVENT_CONVERSATION_CONNECTED and
     * EVENT_CONVERSATION_STARTED, and then DIALOG_LISTENING when "chain_mode" is "ws" (on "rtc"
     * the engine raises no listening state by itself).
     */
    public synchronized int connect(String params) {
        JSONObject json;
        try {
            json = new JSONObject(params);
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
        parameters = params;
        String dialogId = json.optString("dialog_id", "");
        if (dialogId.isEmpty()) {
            dialogId = UUID.randomUUID().toString();
        }
        String taskId = json.optString("task_id", "");
        boolean listens = "ws".equals(json.optString("chain_mode"));

        connectionState = ConvConstants.ConnectionState.DIALOG_CONNECTED;
        report(cb -> cb.onConvConnectionChangedCallback(
                ConvConstants.ConnectionState.DIALOG_CONNECTED.getCode()));
        report(cb -> cb.onConvEventCallback(new ConvEvent(false,
                ConvConstants.ConvEventType.EVENT_CONVERSATION_CONNECTED.getCode(), 0, "", "", "", "")));
        String startedDialogId = dialogId;
        report(cb -> cb.onConvEventCallback(new ConvEvent(false,
                ConvConstants.ConvEventType.EVENT_CONVERSATION_STARTED.getCode(), 0,
                startedDialogId, "", "", taskId)));
        if (listens) {
            dialogState = ConvConstants.DialogState.DIALOG_LISTENING;
            report(cb -> cb.onConvStateChangedCallback(
                    ConvConstants.DialogState.DIALOG_LISTENING.getCode()));
        }
        return 0;
    }

    /** Disconnects. When it was connected, reports DISCONNECTED and DIALOG_IDLE. */
    public synchronized int disconnect() {
        if (connectionState != ConvConstants.ConnectionState.DIALOG_CONNECTED) {
            return 0;
        }
        connectionState = ConvConstants.ConnectionState.DIALOG_DISCONNECTED;
        dialogState = ConvConstants.DialogState.DIALOG_IDLE;
        report(cb -> cb.onConvConnectionChangedCallback(
                ConvConstants.ConnectionState.DIALOG_DISCONNECTED.getCode()));
        report(cb -> cb.onConvStateChangedCallback(ConvConstants.DialogState.DIALOG_IDLE.getCode()));
        return 0;
    }

    /** Disconnects if needed, then drops the callback. */
    public synchronized int destroyConversation() {
        disconnect();
        callback = null;
        return 0;
    }

    /** Returns the current connection state code or dialog state code, or -1 for no type. */
    public int getState(ConvConstants.ConvStateType type) {
        if (type == ConvConstants.ConvStateType.CONNECTION_STATE) {
            return connectionState.getCode();
        }
        if (type == ConvConstants.ConvStateType.DIALOG_STATE) {
            return dialogState.getCode();
        }
        return -1;
    }

    /** Reports EVENT_INTERRUPT_ACCEPTED when connected, otherwise EVENT_INTERRUPT_DENIED. */
    public synchronized int interrupt() {
        if (connectionState == ConvConstants.ConnectionState.DIALOG_CONNECTED) {
            report(cb -> cb.onConvEventCallback(new ConvEvent(false,
                    ConvConstants.ConvEventType.EVENT_INTERRUPT_ACCEPTED.getCode(), 0, "", "", "", "")));
            return 0;
        }
        report(cb -> cb.onConvEventCallback(new ConvEvent(false,
                ConvConstants.ConvEventType.EVENT_INTERRUPT_DENIED.getCode(), -1, "",
                "interrupt denied: not connected", "", "")));
        return -1;
    }

    /**
     * Keeps a copy of the first len bytes and reports them with their level (0..100), read as
     * 16-bit little-endian PCM. Returns -1 when data is null or len is out of range.
     */
    public int sendAudioData(byte[] data, int len) {
        if (data == null || len < 0 || len > data.length) {
            return -1;
        }
        byte[] copy = Arrays.copyOf(data, len);
        audio.add(copy);
        int level = level(copy);
        byte[] sent = copy.clone();
        report(cb -> cb.onConvDataSendCallback(sent, SAMPLE_RATE, level, CHANNEL_SELECT));
        return 0;
    }

    /** Keeps a copy of the first len bytes of reference audio. Returns -1 when len is bad. */
    public int sendRefData(byte[] data, int len) {
        if (data == null || len < 0 || len > data.length) {
            return -1;
        }
        refAudio.add(Arrays.copyOf(data, len));
        return 0;
    }

    public int setAction(ConvConstants.ConvAppAction action) {
        actions.add(action);
        return 0;
    }

    public int sendResponseData(String data) {
        responseData.add(data);
        return 0;
    }

    public int updateMessage(String message) {
        updateMessages.add(message);
        return 0;
    }

    public int getResponse(String message) {
        responses.add(message);
        return 0;
    }

    public INativeConvCallback getCallback() {
        return callback;
    }

    /** Returns the parameters of the last successful connect, or null. */
    public String getParameters() {
        return parameters;
    }

    public List<byte[]> getAudio() {
        return new ArrayList<>(audio);
    }

    public List<byte[]> getRefAudio() {
        return new ArrayList<>(refAudio);
    }

    public List<ConvConstants.ConvAppAction> getActions() {
        return new ArrayList<>(actions);
    }

    public List<String> getResponseData() {
        return new ArrayList<>(responseData);
    }

    public List<String> getUpdateMessages() {
        return new ArrayList<>(updateMessages);
    }

    public List<String> getResponses() {
        return new ArrayList<>(responses);
    }

    /** Runs the report on the engine thread, with the callback held when it was queued. */
    private void report(Consumer<INativeConvCallback> event) {
        INativeConvCallback cb = callback;
        if (cb != null) {
            executor.execute(() -> event.accept(cb));
        }
    }

    /**
     * Mean absolute amplitude of the 16-bit little-endian samples, put on a 60 dB scale below full
     * scale and mapped to 0..100. Silence gives 0.
     */
    private static int level(byte[] pcm) {
        int samples = pcm.length / 2;
        if (samples == 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += Math.abs(sample);
        }
        double mean = (double) sum / samples;
        if (mean < 1) {
            return 0;
        }
        double db = 20 * Math.log10(mean / 32768.0);
        int level = (int) Math.round((db + 60) / 60 * 100);
        return Math.max(0, Math.min(100, level));
    }
}
