/*
 * Declares a multimodal dialog session: its lifecycle (start, stop, destroy), pushing microphone
 * audio and marking speech turns, requesting or interrupting responses, and sending video frames
 * and image uploads. Only signatures are declared here, so each implementation decides call order
 * and threading.
 */
package com.velriria.multimodal_dialog

import android.content.Context
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam
import com.velriria.multimodal_dialog.oss.OssParam
import com.velriria.multimodal_dialog.oss.OssUploadCallBack
import com.velriria.multimodal_dialog.video.IVideoChatPushFrameCallback
import com.velriria.multimodal_dialog.video.TYVideoFrame
import org.json.JSONObject

/**
 * A session gets its request params and result callback through createConversation.
 */
interface IDialog {
    fun start(apiKey: String, dialogId: String, taskId: String)
    fun destroy()
    fun isDuplexMode(): Boolean

    fun stop()
    /**
     * The buffer type is nullable, so every implementation has to handle a null audioData.
     */
    fun sendAudioData(audioData: ByteArray?)
    fun startSpeech()
    fun stopSpeech()
    fun cancelSpeech()
    fun interrupt()
    fun requestToRespond(type: String, text: String, params: JSONObject)
    fun setDialogTimeout(timeout: Long)
    fun getNetworkQuality(): Int
    /**
     * Upload results go to OssUploadCallBack, not to IDialogCallback.
     */
    fun ossUploadImg(context: Context, ossParam: OssParam, callBack: OssUploadCallBack)
    fun sendResponseStarted()
    fun sendResponseEnded()
    fun createConversation(params: MultiModalRequestParam, chatCallback: IDialogCallback)
    /**
     * Each video frame has its own push callback, apart from the session-wide IDialogCallback.
     */
    fun sendVideoFrame(videoFrame: TYVideoFrame, callback: IVideoChatPushFrameCallback)
}
