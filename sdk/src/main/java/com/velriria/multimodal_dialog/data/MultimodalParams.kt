/*
 * Holds a dialog session's settings as mutable, nullable properties and implements Serializable so
 * the whole set can be passed along as one object.
 */
package com.velriria.multimodal_dialog.data

import com.velriria.multimodal_dialog.Constant
import java.io.Serializable

class MultimodalParams : Serializable {
    var chainMode: Constant.ChainMode? = null
    /**
     * modelId defaults to an empty string, while the other strings default to null, so an unset
     * check must treat both as missing.
     */
    var modelId: String? = ""
    var url: String? = null
    var workspaceId: String? = null
    var apiKey: String? = null
    var appid: String? = null
    var vqaImageLink: String? = null

    var dialogMode: Constant.DialogMode? = null
    var enableDebug: Boolean? = false
    var pingInterval: Int? = 2000


    override fun toString(): String {
        return "MultimodalParams(chainMode=$chainMode, modelId=$modelId, url=$url, workspaceId=$workspaceId, apiKey=$apiKey, appid=$appid, vqaImageLink=$vqaImageLink, enableDebug=$enableDebug, pingInterval=$pingInterval"
    }


}
