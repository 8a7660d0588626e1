/*
 * Groups the SDK's shared constants into nested objects and enums: network quality levels, dialog
 * and chain modes, message, chat, debug, keyword and volume-source kinds, the initialize endpoint
 * and the error codes. Enums that carry a value field pair each constant with a fixed string.
 */
package com.velriria.multimodal_dialog

object Constant {

    object NetworkQuality {
        //未定义
        const val NETWORK_UNKNOWN = 0

        //网络质量很好
        const val NETWORK_GOOD = 1

        //网络质量一般
        const val NETWORK_POOR = 2

        //网络质量差
        const val NETWORK_BAD = 3

        //网络未连接
        const val NETWORK_DISCONNECT = 4
    }

    /**
     * DUPLEX's value is full_duplex, which differs from its constant name, so name and value are
     * not interchangeable.
     */
    enum class DialogMode(val value: String) {
        TAP2TALK("tap2talk"),//tap to talk
        PUSH2TALK("push2talk"),//push to talk
        DUPLEX("full_duplex"),//全双工模式
    }

    private const val BASE_URL = "https://nlp.aliyuncs.com"
    /**
     * Built from the private BASE_URL at compile time, so editing BASE_URL also moves this
     * endpoint.
     */
    const val VOICE_INITIALIZED_URL = "${BASE_URL}/v2/api/videochat/initialize"

    //应用相关
    const val REFERER_HEADER_PRE = "https://pre-web.example"
    enum class ChatMessageType() {
        SPEAKING,
        RESPONDING;
    }


    enum class TYChatType {
        AUDIO,
        AUDIO_AND_VIDEO
    }

    enum class TYDebugInfoType {
        PERFORMANCE_MONITOR,
        NETWORK_MONITOR,
        NETWORK_STATISTICS,
        WS_NETWORK_MONITOR,
        COMMON
    }

    /**
     * value holds the string form of each keyword kind.
     */
    enum class KeyWordsType(val value: String) {
        MAIN("main_keyword"),
        OTHER("other_keyword")
    }

    enum class TYVolumeSourceType() {
        MIC,
        PLAYER
    }

    /**
     * 错误码
     */
    object TYErrorKey {
        /**
         * There are two success codes: 200 for the HTTP status and 0 as the SDK-level code, which
         * TYError uses as its default key.
         */
        const val HTTP_ERROR_CODE_SUCCESS = 200
        const val ERROR_CODE_SUCCESS = 0


        /**
         * Gateway codes lie in the HTTP status range, while VoiceChat codes are eight-digit
         * numbers; all are plain Int values.
         */
        object Gateway {
            const val ERROR_UNAUTHORIZED_USER = 401
            const val ERROR_INITIALIZED_LIMIT = 422
            const val ERROR_QUOTA_EXCEEDED = 431
        }

        object System {
            const val ERROR_CODE_UNKNOWN = 9999
        }

        object VoiceChat {
            const val ERROR_CODE_CONNECT_FAILED = 40000004
            const val ERROR_CODE_CONVERSATION_IDLE_TOO_LONG = 40030000
            const val ERROR_CODE_GREEN_NET_FAILED = 40020000
        }

    }

    /**
     * 链路模式
     */
    enum class ChainMode {
        WEBSOCKET,
        RTC
    }
}
