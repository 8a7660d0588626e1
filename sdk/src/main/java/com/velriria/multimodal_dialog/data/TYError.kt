/*
 * Pairs an Int key from Constant.TYErrorKey with an optional message; the key defaults to
 * ERROR_CODE_SUCCESS, which is 0.
 */
package com.velriria.multimodal_dialog.data

import com.velriria.multimodal_dialog.Constant

class TYError(
    var key: Int = Constant.TYErrorKey.ERROR_CODE_SUCCESS,
    var message: String? = null,
) {
    override fun toString(): String {
        return "TYError(key=$key, message=$message)"
    }
}
