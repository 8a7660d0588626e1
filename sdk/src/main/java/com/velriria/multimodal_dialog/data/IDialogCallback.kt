/*
 * Defines the listener that a multimodal dialog session reports to. It receives start and
 * interrupt results with an optional TYError, state and event changes, sound levels tagged by
 * source, timeouts, a render view, raw audio bytes, keyword hits and debug traces.
 */
package com.velriria.multimodal_dialog.data

import android.view.SurfaceView
import com.alibaba.ty.conv.ConvConstants.DialogState
import com.alibaba.ty.conv.ConvEvent
import com.velriria.multimodal_dialog.Constant

/**
 *
 * 多模态会话callback
 */
interface IDialogCallback {

    /**
     * errorInfo is nullable, so a handler has to allow for null.
     */
    fun onStartResult(isSuccess: Boolean, errorInfo: TYError?)

    fun onInterruptResult(isSuccess: Boolean, errorInfo: TYError?)

    fun onReadyToSpeech(dialogId: String)

    fun onConvStateChangedCallback(state: DialogState)

    fun onConvSoundLevelCallback(audioLevel: Float, audioType: Constant.TYVolumeSourceType)

    fun onSpeechTimeout(timeout: Long)

    fun onGotRenderView(renderView: SurfaceView)

    fun onPlaybackAudioData(bytes: ByteArray)

    fun onErrorReceived(errorInfo: TYError)

    fun onConvEventCallback(event: ConvEvent?)

    fun onDebugInfoTrack(level: Int, type: Constant.TYDebugInfoType, debugInfo: String)

    fun onSynthesizedSpeech(bytes: ByteArray)

    fun onKeyWordSpotted(word: String, type: Constant.KeyWordsType)
}
