/*
 * An OkHttp EventListener that logs the connect, response-header, end and failure stages of a
 * call, each stamped with the milliseconds since callStart. The start time lives in one field, so
 * the offsets are right only while an instance serves one call at a time; an overlapping call
 * would overwrite the start.
 */
package com.velriria.multimodal_dialog.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Response;

/**
 * Logs the stages of each call of ApiCaller's debug client, with the milliseconds since the call started.
 */
public class OKEventListener extends EventListener {
    private static final String TAG = "OKEventListener";
    /**
     * Set by callStart and read by every later stage. It is zero before the first call.
     */
    private long callStartMs;

    private void log(String stage) {
        // For example, with callStart at 1000 ms and callEnd at 1250 ms, this logs "callEnd
        // +250ms".
        ConvLog.d(TAG, stage + " +" + (System.currentTimeMillis() - callStartMs) + "ms");
    }

    @Override
    public void callStart(Call call) {
        callStartMs = System.currentTimeMillis();
        ConvLog.d(TAG, "callStart " + call.request().url());
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        log("connectStart " + inetSocketAddress);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        log("connectEnd " + protocol);
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        log("responseHeadersEnd " + response.code());
    }

    @Override
    public void callEnd(Call call) {
        log("callEnd");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        log("callFailed " + ioe);
    }
}
