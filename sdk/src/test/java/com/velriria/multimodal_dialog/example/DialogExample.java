/*
 * Runs MultiModalDialog end to end under Robolectric in two independent tests, printing each step
 * and each recorded callback. webSocketSession creates a duplex dialog on the WebSocket chain,
 * feeds microphone packets and plays the service's replies by calling the engine callback the
 * dialog registered. It then interrupts, stops, and restarts with a wake word and a speech
 * timeout, and finally hands the same instance to upload for an image round trip. rtcSession does
 * the same over the RTC chain against a local auth server, pushing audio and video frames and
 * playing far-side events through the RTC engine's listeners. Waits go through
 * RecordingCallback.await and waitUntil, so reports made on other threads land before the next
 * step reads them.
 */
package com.velriria.multimodal_dialog.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.ty.conv.ConvConstants.ConvEventType;
import com.alibaba.ty.conv.ConvEvent;
import com.alibaba.ty.conv.INativeConvCallback;
import com.alivc.rtc.AliRtcEngine;
import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.MultiModalDialog;
import com.velriria.multimodal_dialog.RecordingCallback;
import com.velriria.multimodal_dialog.data.TYError;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam;
import com.velriria.multimodal_dialog.oss.OssParam;
import com.velriria.multimodal_dialog.oss.OssUploadCallBack;
import com.velriria.multimodal_dialog.video.TYVideoFrame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import loopback.ImageStore;
import loopback.RtcAuthServer;

/**
 * An app's part, with Robolectric as the host: a spoken dialog on the WebSocket chain, an image
 * upload, then a dialog with video on the RTC chain. The dialog and RTC engines, the image store and
 * the RTC auth endpoint are the stand-ins in stubs/; what the dialog service or the far side of the
 * RTC channel would send is played through the listeners the SDK registered. Each callback is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogExample {
    /**
     * Shared by both tests and by upload, for building dialogs and reaching the app's files
     * folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** 20 ms of 16 kHz PCM; every sample's low byte is the given value, to tell packets apart. */
    private static byte[] pcm(int value) {
        // 640 bytes are 320 16-bit samples, which is 20 ms at 16000 Hz.
        byte[] data = new byte[640];
        for (int i = 0; i < data.length; i += 2) {
            data[i] = (byte) value;
            // The high byte is value*8 so the sample is non-zero; for pcm(1) the sample is 0x0801
            // = 2049, while packet[0] still reads back as 1 in firstBytes.
            data[i + 1] = (byte) (value * 8);
        }
        return data;
    }

    private static void step(String what) {
        System.out.println("- " + what);
    }

    @Test
    public void webSocketSession() throws Exception {
        System.out.println("== WebSocket dialog");
        MultiModalDialog dialog = new MultiModalDialog(app, "wss://dialog.example/ws",
                Constant.ChainMode.WEBSOCKET, "workspace-1", "app-1", Constant.DialogMode.DUPLEX);
        RecordingCallback callback = new RecordingCallback(true) {
            @Override
            public void onStartResult(boolean isSuccess, TYError errorInfo) {
                super.onStartResult(isSuccess, errorInfo);
                if (isSuccess) {
                    step("connected: microphone audio starts");
                    dialog.sendAudioData(pcm(1));
                    dialog.sendAudioData(pcm(2));
                }
            }
        };
        // The downstream rate of 16000 matches the 16 kHz packets that pcm builds.
        MultiModalRequestParam param = MultiModalRequestParam.builder()
                .upStream(MultiModalRequestParam.UpStream.builder().mode("duplex").build())
                .downStream(MultiModalRequestParam.DownStream.builder().voice("longxiaochun").sampleRate(16000).build())
                .clientInfo(MultiModalRequestParam.ClientInfo.builder().userId("user-1").build())
                .build();

        step("createConversation");
        dialog.createConversation(param, callback);
        step("start (audio sent until the dialog has started is cached)");
        dialog.start("example-api-key", "dialog-1", "task-1");
        // Blocks until the callback has recorded this entry; the dialog id in it is the one given
        // to start.
        callback.await("onReadyToSpeech:dialog-1");
        dialog.sendAudioData(pcm(3));
        step("engine received audio packets, in order: " + firstBytes(dialog));

        dialog.startSpeech();
        dialog.stopSpeech();
        dialog.requestToRespond("prompt", "What is the weather like?", new JSONObject());
        // Polls for the two actions from startSpeech and stopSpeech rather than reading them at
        // once, so the read does not race the dialog's handoff to the engine.
        RecordingCallback.waitUntil(() -> dialog.conversation.getActions().size() == 2);
        step("engine got actions " + dialog.conversation.getActions() + " and request " + dialog.conversation.getResponseData());

        step("the service answers");
        // This is the INativeConvCallback the dialog gave the engine; calling it plays what the
        // service would send.
        INativeConvCallback service = dialog.conversation.getCallback();
        service.onConvEventCallback(event(ConvEventType.EVENT_DATA_OUTPUT_STARTED, ""));
        service.onConvDataReceivedCallback(pcm(9));
        // Output start, one chunk of playback audio, then completion with a payload carrying
        // first_package_ms of 320.
        service.onConvEventCallback(event(ConvEventType.EVENT_DATA_OUTPUT_COMPLETED, "{\"payload\":{\"first_package_ms\":320}}"));

        step("interrupt");
        dialog.interrupt();
        // While connected, the engine reports EVENT_INTERRUPT_ACCEPTED, which the callback records
        // as this entry.
        callback.await("onInterruptResult:true:-");
        step("stop");
        // The engine's disconnect reports DIALOG_IDLE, which is awaited before restarting.
        dialog.stop();
        callback.await("onConvStateChangedCallback:DIALOG_IDLE");

        step("start again with the wake word \"hello\" and a 1 s speech timeout");
        dialog.enableKWS(true, false, new JSONArray().put("hello"));
        dialog.setDialogTimeout(1000);
        // Drops the entries from the first session, so the awaits below cannot be satisfied by old
        // ones.
        callback.clear();
        dialog.start("example-api-key", "dialog-1", "task-2");
        callback.await("onReadyToSpeech:dialog-1");
        JSONObject output = new JSONObject().put("keyword_str", "hello").put("keyword_tag", "main_keyword");
        // Read again after the restart instead of reusing the earlier reference.
        service = dialog.conversation.getCallback();
        // The spotted keyword is "hello", matching the wake word enabled above.
        service.onConvEventCallback(event(ConvEventType.EVENT_KEYWORD_SPOTTED,
                new JSONObject().put("payload", new JSONObject().put("output", output)).toString()));
        // The main looper is paused under Robolectric: idle runs posted tasks, then idleFor moves
        // the clock 1100 ms, past the 1000 ms timeout, so a timeout posted with a delay on that
        // looper fires.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        callback.await("onSpeechTimeout:1000");

        step("stop and destroy");
        callback.clear();
        dialog.stop();
        callback.await("onConvStateChangedCallback:DIALOG_IDLE");
        dialog.destroy();

        // The upload runs after destroy, with the same instance.
        upload(dialog);
    }

    @Test
    public void rtcSession() throws Exception {
        System.out.println("== RTC dialog with video");
        // The local auth server is built with the key that start passes below; start returns its
        // base URL.
        RtcAuthServer auth = new RtcAuthServer("example-api-key");
        String authUrl = auth.start();
        try {
            // These switches are static, so the finally block turns them back on for later tests;
            // while off, frames go through sendAudioData and sendVideoFrame.
            MultiModalDialog.setRtcUseInternalAudio(false);
            MultiModalDialog.setRtcUseInternalVideo(false);
            MultiModalDialog dialog = new MultiModalDialog(app, authUrl, Constant.ChainMode.RTC,
                    "workspace-1", "app-1", Constant.DialogMode.DUPLEX);
            RecordingCallback callback = new RecordingCallback(true);
            step("createConversation");
            dialog.createConversation(MultiModalRequestParam.builder().build(), callback);
            step("start: auth, join the channel, connect");
            dialog.start("example-api-key", "dialog-2", "");
            callback.await("onReadyToSpeech:dialog-2");
            // lastRequest is the JSON body the dialog sent to the auth endpoint.
            step("auth endpoint was asked for model " + auth.lastRequest().getString("model"));

            // The RTC engine instance the dialog created; its listeners are used below to act as
            // the far side.
            AliRtcEngine far = AliRtcEngine.peekInstance();
            dialog.sendAudioData(pcm(1));
            dialog.sendAudioData(pcm(2));
            step("audio frames pushed to the RTC stream: " + far.getPushedAudioFrames().size());

            CompletableFuture<String> pushed = new CompletableFuture<>();
            // An I420 frame of 320x240 is 76800 luma bytes plus two 19200-byte chroma planes,
            // 115200 bytes in all.
            byte[] i420 = new byte[320 * 240 * 3 / 2];
            // Tries up to 50 frames 20 ms apart until a send reports success; pushed.get below
            // throws if none did within a further second.
            for (int i = 0; i < 50 && !pushed.isDone(); i++) {
                dialog.sendVideoFrame(new TYVideoFrame(i420, 320, 240), (success, code) -> {
                    if (success) {
                        pushed.complete(success + ":" + code);
                    }
                });
                Thread.sleep(20);
            }
            // The first pushed frame; its size shows whether the 320x240 input was scaled.
            AliRtcEngine.AliRtcRawDataFrame frame = far.getPushedVideoFrames().get(0);
            step("a 320x240 video frame went out as " + frame.width + "x" + frame.height + " (" + pushed.get(1, TimeUnit.SECONDS) + ")");

            CompletableFuture<Boolean> switched = new CompletableFuture<>();
            dialog.switchChatType(Constant.TYChatType.AUDIO_AND_VIDEO, (result, msg) -> switched.complete(result));
            step("switched to audio and video: " + switched.get(5, TimeUnit.SECONDS));

            step("the far side: first video frame, a data-channel message, a network-quality change");
            far.getRtcEngineNotify().onFirstVideoFrameReceived("agent", AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera, 85);
            AliRtcEngine.AliRtcDataChannelMsg message = new AliRtcEngine.AliRtcDataChannelMsg();
            message.data = "{\"payload\":{\"output\":{\"event\":\"SentenceBegin\"}}}".getBytes(StandardCharsets.UTF_8);
            // The message's JSON goes to the dialog, and getResponses shows what reached the
            // engine.
            far.getRtcEngineNotify().onDataChannelMessage("agent", message);
            step("the dialog engine got the message: " + dialog.conversation.getResponses());
            far.getRtcEngineEventListener().onNetworkQualityChanged("agent",
                    AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkGood, AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkPoor);
            step("network quality: " + dialog.getNetworkQuality());

            step("stop and destroy");
            dialog.stop();
            // Waits until the far side has left the channel before destroying the dialog.
            RecordingCallback.waitUntil(() -> !far.isJoined());
            dialog.destroy();
        } finally {
            MultiModalDialog.setRtcUseInternalAudio(true);
            MultiModalDialog.setRtcUseInternalVideo(true);
            auth.stop();
        }
    }

    private static String firstBytes(MultiModalDialog dialog) {
        StringBuilder sb = new StringBuilder();
        // Each packet's first byte is its pcm value, so three packets give "1 2 3".
        for (byte[] packet : dialog.conversation.getAudio()) {
            sb.append(packet[0]).append(' ');
        }
        return sb.toString().trim();
    }

    private static ConvEvent event(ConvEventType type, String response) {
        // A non-terminal event with status 0 for dialog-1; the type is carried as its code.
        return new ConvEvent(false, type.getCode(), 0, "dialog-1", "", response, "");
    }

    private void upload(MultiModalDialog dialog) throws Exception {
        System.out.println("== Image upload");
        ImageStore store = new ImageStore();
        String base = store.start();
        try {
            File image = new File(app.getFilesDir(), "photo.png");
            // The PNG signature followed by four zero bytes.
            byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};
            Files.write(image.toPath(), bytes);
            CompletableFuture<String> url = new CompletableFuture<>();
            dialog.ossUploadImg(app, new OssParam(image.getPath(), base + "/images/photo.png"), new OssUploadCallBack() {
                @Override
                public void onUploadSuccess(String imageUrl) {
                    System.out.println("  callback onUploadSuccess:" + imageUrl);
                    url.complete(imageUrl);
                }

                @Override
                public void onUploadFailed(TYError error) {
                    System.out.println("  callback onUploadFailed:" + error);
                    // Failing the future makes url.get throw, so a failed upload ends the test.
                    url.completeExceptionally(new AssertionError(error.toString()));
                }
            });
            // Reads the returned URL back and compares it with the bytes written.
            try (InputStream in = new URL(url.get(10, TimeUnit.SECONDS)).openStream()) {
                step("the URL serves back the same bytes: " + Arrays.equals(bytes, in.readAllBytes()));
            }
        } finally {
            store.stop();
        }
    }
}
