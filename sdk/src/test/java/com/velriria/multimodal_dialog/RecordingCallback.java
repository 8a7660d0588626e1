/*
 * Test implementation of IDialogCallback that turns each callback into one "name:detail" string.
 * Errors appear as key:message, or as "-" when there is none. Tests can query, count or clear the
 * list. await and waitUntil poll by idling the Robolectric main looper and sleeping 5 ms until the
 * condition holds or five seconds pass, which gives work the SDK posts to the main thread a chance
 * to run. The list methods are synchronized, so events added from any thread and reads by the test
 * stay consistent.
 */
package com.velriria.multimodal_dialog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import com.alibaba.ty.conv.ConvConstants;
import com.alibaba.ty.conv.ConvEvent;
import com.velriria.multimodal_dialog.data.IDialogCallback;
import com.velriria.multimodal_dialog.data.TYError;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records each callback as one line ("name:detail"), prints it when asked, and waits for one by
 * running the main looper, where the SDK's timers live.
 */
public class RecordingCallback implements IDialogCallback {
    private final List<String> events = new ArrayList<>();
    private final boolean print;
    /**
     * Public so tests can check the view last delivered by onGotRenderView.
     */
    public SurfaceView renderView;

    public RecordingCallback(boolean print) {
        this.print = print;
    }

    /**
     * Holding the lock keeps the list add and its optional print together, so printed lines follow
     * the order of the list.
     */
    private synchronized void add(String event) {
        events.add(event);
        if (print) {
            System.out.println("  callback " + event);
        }
    }

    /**
     * Returns a copy, so callers can iterate it while new events keep arriving.
     */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** Forgets the events so far, so a later await waits for a new one. */
    public synchronized void clear() {
        events.clear();
    }

    public synchronized boolean has(String event) {
        return events.contains(event);
    }

    /** Runs the main looper until the event has come, for at most five seconds. */
    public void await(String event) {
        try {
            waitUntil(() -> has(event));
        } catch (AssertionError e) {
            // Rethrown with the awaited event and everything recorded so far, to show what came
            // instead.
            throw new AssertionError("no " + event + " in " + events());
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The condition is tested before the deadline on each round, so a condition that holds is
        // never reported as timed out.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs every task that is due on the main looper, where the SDK's timers and posted
            // work run under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets other threads, such as executors, make progress between
                // checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Counts exact matches, which separates repeated callbacks from a single one. For example, ten
     * 1920-byte playback frames give a count of 10 for "onPlaybackAudioData:1920".
     */
    public synchronized int count(String event) {
        int n = 0;
        for (String e : events) {
            if (e.equals(event)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Formats an error as key:message, for example "1001:401Invalid API key", or as "-" for null,
     * which is why a success is recorded as onStartResult:true:-.
     */
    private static String key(TYError error) {
        return error == null ? "-" : error.getKey() + ":" + error.getMessage();
    }

    @Override
    public void onStartResult(boolean isSuccess, TYError errorInfo) {
        add("onStartResult:" + isSuccess + ":" + key(errorInfo));
    }

    @Override
    public void onInterruptResult(boolean isSuccess, TYError errorInfo) {
        add("onInterruptResult:" + isSuccess + ":" + key(errorInfo));
    }

    @Override
    public void onReadyToSpeech(String dialogId) {
        add("onReadyToSpeech:" + dialogId);
    }

    @Override
    public void onConvStateChangedCallback(ConvConstants.DialogState state) {
        add("onConvStateChangedCallback:" + state);
    }

    @Override
    public void onConvSoundLevelCallback(float audioLevel, Constant.TYVolumeSourceType audioType) {
        add("onConvSoundLevelCallback:" + audioLevel + ":" + audioType);
    }

    @Override
    public void onSpeechTimeout(long timeout) {
        add("onSpeechTimeout:" + timeout);
    }

    @Override
    public void onGotRenderView(SurfaceView renderView) {
        this.renderView = renderView;
        add("onGotRenderView");
    }

    @Override
    public void onPlaybackAudioData(byte[] bytes) {
        // Only the length is kept, so frames of equal size but different content record the same
        // line.
        add("onPlaybackAudioData:" + bytes.length);
    }

    @Override
    public void onErrorReceived(TYError errorInfo) {
        add("onErrorReceived:" + key(errorInfo));
    }

    @Override
    public void onConvEventCallback(ConvEvent event) {
        add("onConvEventCallback:" + event.getEventType() + ":" + event.getStatusCode());
    }

    @Override
    public void onDebugInfoTrack(int level, Constant.TYDebugInfoType type, String debugInfo) {
        add("onDebugInfoTrack:" + type + ":" + debugInfo);
    }

    @Override
    public void onSynthesizedSpeech(byte[] bytes) {
        add("onSynthesizedSpeech:" + bytes.length);
    }

    @Override
    public void onKeyWordSpotted(String word, Constant.KeyWordsType type) {
        add("onKeyWordSpotted:" + word + ":" + type);
    }
}
