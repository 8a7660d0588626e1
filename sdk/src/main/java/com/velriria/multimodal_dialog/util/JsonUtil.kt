/*
 * Adds merge, which copies every key of other into the receiver in place. Values already present
 * are overwritten, and the receiver is returned so calls can chain.
 */
package com.velriria.multimodal_dialog.util

import org.json.JSONObject

/**
 * 扩展函数merge,将keys合并操作，如果合并的key已存在，则替换为新的key的值
 */
fun JSONObject.merge(other: JSONObject): JSONObject {
    other.let {
        val keys = it.keys()
        while (keys.hasNext()) {
            //1.获取当前的key
            val key = keys.next()
            //2.获取对应key的值
            val value = it.get(key)
            //3.更新_this的value
            put(key, value)
        }
    }
    return this
}
