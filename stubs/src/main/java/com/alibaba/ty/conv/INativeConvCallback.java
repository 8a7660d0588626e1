// Stand-in for the native dialog engine (com.alibaba.ty.conv), kept in stubs/. Not part of the SDK.
package com.alibaba.ty.conv;

/** What the engine reports back to the app. */
public interface INativeConvCallback {

    /** Audio the engine hands to the app for playback, such as synthesized speech. */
    int onConvDataReceivedCallback(byte[] data);

    /** Microphone audio the engine has taken in, with its level on a 0..100 scale. */
    int onConvDataSendCallback(byte[] buffer, int sampleRate, int level, int channelSelect);

    void onConvEventCallback(ConvEvent event);

    void onConvRequestCallback(ConvEvent event);

    void onConvNetworkEventCallback(ConvEvent event, int eventType, int latencyMs);

    void onConvSoundLevelCallback(int index, float level);

    void onConvEventTrackCallback(int level, String message);

    /** Takes a {@link ConvConstants.ConnectionState} code. */
    void onConvConnectionChangedCallback(int state);

    /** Takes a {@link ConvConstants.DialogState} code. */
    void onConvStateChangedCallback(int state);
}
