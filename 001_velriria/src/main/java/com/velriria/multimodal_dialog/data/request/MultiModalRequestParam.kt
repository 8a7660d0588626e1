package com.velriria.multimodal_dialog.data.request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 多模态交互请求体的封装
 */
class MultiModalRequestParam {
    var upStream: UpStream? = null
    var downStream: DownStream? = null
    var dialogAttributes: DialogAttributes? = null
    var clientInfo: ClientInfo? = null
    var bizParams: BizParams? = null
    var customInput: CustomInput? = null
    /**
     * Elements are typed Any; only Maps and Lists among them get converted to JSON structures.
     */
    var images: List<Any>? = null

    class Builder {
        private var upStream: UpStream? = null
        private var downStream: DownStream? = null
        private var dialogAttributes: DialogAttributes? = null
        private var clientInfo: ClientInfo? = null
        private var bizParams: BizParams? = null
        private var customInput: CustomInput? = null
        private var images: List<Any>? = null

        fun upStream(upStream: UpStream?) = apply { this.upStream = upStream }

        fun downStream(downStream: DownStream?) = apply { this.downStream = downStream }

        fun dialogAttributes(dialogAttributes: DialogAttributes?) =
            apply { this.dialogAttributes = dialogAttributes }

        fun clientInfo(clientInfo: ClientInfo?) = apply { this.clientInfo = clientInfo }

        fun bizParams(bizParams: BizParams?) = apply { this.bizParams = bizParams }

        fun customInput(customInput: CustomInput?) = apply { this.customInput = customInput }

        fun images(images: List<Any>?) = apply { this.images = images }

        fun build(): MultiModalRequestParam {
            val multiModalRequestParam = MultiModalRequestParam()
            multiModalRequestParam.upStream = upStream
            multiModalRequestParam.downStream = downStream
            multiModalRequestParam.dialogAttributes = dialogAttributes
            multiModalRequestParam.clientInfo = clientInfo
            multiModalRequestParam.bizParams = bizParams
            multiModalRequestParam.customInput = customInput
            multiModalRequestParam.images = images
            return multiModalRequestParam
        }
    }

    /**
     * 客户自定义的一些参数体
     */
    data class CustomInput(
        val workspaceId: String? = null,
        val appId: String? = null,
        val directive: String = "Start",
        val dialogId: String? = null,
        val text: String? = null,
        val type: String? = null
    ) {

        class Builder {
            private var workspaceId: String? = null
            private var appId: String? = null
            private var directive: String = "Start"
            private var dialogId: String? = null
            private var text: String? = null
            private var type: String? = null

            fun workspaceId(workspaceId: String?) = apply { this.workspaceId = workspaceId }
            fun appId(appId: String?) = apply { this.appId = appId }
            fun directive(directive: String) = apply { this.directive = directive }
            fun dialogId(dialogId: String?) = apply { this.dialogId = dialogId }
            fun text(text: String?) = apply { this.text = text }
            fun type(type: String?) = apply { this.type = type }

            fun build(): CustomInput {
                // directive defaults to "Start" in both the builder and the constructor; keep
                // these defaults in step when changing either.
                return CustomInput(
                    workspaceId = workspaceId,
                    appId = appId,
                    directive = directive,
                    dialogId = dialogId,
                    text = text,
                    type = type
                )
            }
        }

        companion object {
            @JvmStatic
            fun builder(): Builder {
                return Builder()
            }
        }
    }

    companion object {
        // 音频频格式
        const val CONST_AUDIO_FORMAT_PCM = "pcm"

        // 参数key的名称
        const val CONST_NAME_UP_STREAM = "upstream"
        const val CONST_NAME_DOWN_STREAM = "downstream"
        const val CONST_NAME_DIALOG_ATTRIBUTES = "dialog_attributes"
        const val CONST_NAME_CLIENT_INFO = "client_info"
        const val CONST_NAME_BIZ_PARAMS = "biz_params"
        const val CONST_NAME_IMAGES = "images"

        const val CONST_NAME_UP_STREAM_AUDIO_FORMAT = "audio_format"
        const val CONST_NAME_UP_STREAM_TYPE = "type"
        const val CONST_NAME_UP_STREAM_MODE = "mode"

        const val CONST_NAME_DOWN_STREAM_VOICE = "voice"
        const val CONST_NAME_DOWN_STREAM_SAMPLE_RATE = "sample_rate"
        const val CONST_NAME_DOWN_STREAM_INTERMEDIATE_TEXT = "intermediate_text"
        const val CONST_NAME_DOWN_STREAM_DEBUG = "debug"
        const val CONST_NAME_DOWN_STREAM_TYPE = "type"
        const val CONST_NAME_DOWN_STREAM_AUDIO_FORMAT = "audio_format"
        const val CONST_NAME_DOWN_STREAM_VOLUME = "volume"
        const val CONST_NAME_DOWN_STREAM_SPEECH_RATE = "speech_rate"
        const val CONST_NAME_DOWN_STREAM_PITCH_RATE = "pitch_rate"

        const val CONST_NAME_DIALOG_ATTRIBUTES_AGENT_ID = "agent_id"
        const val CONST_NAME_DIALOG_ATTRIBUTES_PROMPT = "prompt"
        const val CONST_NAME_DIALOG_ATTRIBUTES_VOCABULARY_ID = "vocabulary_id"

        const val CONST_NAME_CLIENT_INFO_USER_ID = "user_id"
        const val CONST_NAME_CLIENT_INFO_DEVICE = "device"
        const val CONST_NAME_CLIENT_INFO_DEVICE_UUID = "uuid"
        const val CONST_NAME_CLIENT_INFO_NETWORK = "network"
        const val CONST_NAME_CLIENT_INFO_NETWORK_IP = "ip"
        const val CONST_NAME_CLIENT_INFO_LOCATION = "location"
        const val CONST_NAME_CLIENT_INFO_STATUS = "status"
        const val CONST_NAME_CLIENT_INFO_LOCATION_LATITUDE = "latitude"
        const val CONST_NAME_CLIENT_INFO_LOCATION_LONGITUDE = "longitude"
        const val CONST_NAME_CLIENT_INFO_LOCATION_CITY_NAME = "city_name"
        const val CONST_NAME_CLIENT_INFO_ACTIVE_FOREGROUND_APP = "active_foreground_app"

        const val CONST_NAME_BIZ_PARAMS_USER_DEFINED_PARAMS = "user_defined_params"
        const val CONST_NAME_BIZ_PARAMS_USER_DEFINED_TOKENS = "user_defined_tokens"
        const val CONST_NAME_BIZ_PARAMS_TOOL_PROMPTS = "tool_prompts"
        const val CONST_NAME_BIZ_PARAMS_VIDEOS = "videos"
        const val CONST_NAME_BIZ_PARAMS_USER_QUERY_PARAMS = "user_query_params"
        const val CONST_NAME_BIZ_PARAMS_USER_PROMPT_PARAMS = "user_prompt_params"

        const val CONST_NAME_APP_ID = "app_id"
        const val CONST_NAME_DIRECTIVE = "directive"
        const val CONST_NAME_DIALOG_ID = "dialog_id"
        const val CONST_NAME_TEXT = "text"
        const val CONST_NAME_TYPE = "type"
        const val CONST_NAME_WORKSPACE_ID = "workspace_id"


        @JvmStatic
        fun builder() = Builder()
    }


    /**
     * 获取 CustomInput 的实际信息
     */
    fun getInputs(): MutableMap<String, Any> {
        // A fresh HashMap is returned on every call, so callers may mutate it without affecting
        // this request.
        val map = HashMap<String, Any>()
        customInput?.apply {
            // Unlike getParameters, null fields here are sent as empty strings rather than
            // dropped, so every key is present whenever customInput is set. With customInput null
            // the map is empty.
            map[CONST_NAME_TEXT] = text?:""
            map[CONST_NAME_APP_ID] = appId?:""
            // directive is non-null and defaults to "Start", so it is never replaced by an empty
            // string.
            map[CONST_NAME_DIRECTIVE] = directive
            map[CONST_NAME_DIALOG_ID] = dialogId?:""
            map[CONST_NAME_TYPE] = type?:""
            map[CONST_NAME_WORKSPACE_ID] = workspaceId?:""
        }
        return map
    }

    /**
     * 上行参数的封装，
     * upStream数据的封装
     */
    data class UpStream(
        val type: String = "AudioOnly",
        val mode: String? = null,
        val audioFormat: String = CONST_AUDIO_FORMAT_PCM,
        var passThroughParams: Map<String, Any>? = null
    ) {

        class Builder {
            private var type: String = "AudioOnly"
            private var mode: String? = null
            private var audioFormat: String = CONST_AUDIO_FORMAT_PCM
            private var passThroughParams: Map<String, Any>? = null

            fun type(type: String) = apply { this.type = type }

            fun mode(mode: String?) = apply { this.mode = mode }

            fun audioFormat(audioFormat: String) = apply { this.audioFormat = audioFormat }

            fun passThroughParams(passThroughParams: Map<String, Any>?) =
                apply { this.passThroughParams = passThroughParams }


            fun build(): UpStream {
                // passThroughParams is passed positionally as the fourth argument, so it relies on
                // staying the last constructor parameter.
                return UpStream(
                    type = type, mode = mode,
                    audioFormat = audioFormat, passThroughParams
                )
            }
        }

        companion object {
            @JvmStatic
            fun builder(): Builder {
                return Builder()
            }
        }
    }

    /**
     * 下行参数的封装，
     * downStream数据的封装
     */
    data class DownStream(
        val voice: String? = null,
        val sampleRate: Int = 24000,
        val intermediateText: String = "transcript",
        val debug: Boolean = false,
        val type: String = "Audio",
        val audioFormat: String = CONST_AUDIO_FORMAT_PCM,
        var volume: Int = 50,
        var speechRate: Int = 100,
        var pitchRate: Int = 100,
        var passThroughParams: Map<String, Any>? = null
    ) {
        class Builder {
            private var voice: String? = null
            private var sampleRate: Int = 24000
            private var intermediateText: String = "transcript"
            private var debug: Boolean = false
            private var type: String = "Audio"
            private var audioFormat: String = CONST_AUDIO_FORMAT_PCM
            private var volume: Int = 50
            private var speechRate: Int = 100
            private var pitchRate: Int = 100
            private var passThroughParams: Map<String, Any>? = null

            fun voice(voice: String?) = apply { this.voice = voice }

            fun sampleRate(sampleRate: Int) = apply { this.sampleRate = sampleRate }

            fun intermediateText(intermediateText: String) =
                apply { this.intermediateText = intermediateText }

            fun debug(debug: Boolean) = apply { this.debug = debug }

            fun type(type: String) =
                apply { this.type = type }

            fun audioFormat(audioFormat: String) =
                apply { this.audioFormat = audioFormat }

            fun volume(volume: Int) =
                apply { this.volume = volume }

            fun speechRate(speechRate: Int) =
                apply { this.speechRate = speechRate }

            fun pitchRate(pitchRate: Int) =
                apply { this.pitchRate = pitchRate }

            fun passThroughParams(passThroughParams: Map<String, Any>?) =
                apply { this.passThroughParams = passThroughParams }


            fun build(): DownStream {
                // Builder defaults mirror the constructor defaults, so an untouched builder gives
                // the same result as DownStream().
                return DownStream(
                    voice = voice,
                    sampleRate = sampleRate,
                    intermediateText = intermediateText,
                    debug = debug,
                    type = type,
                    audioFormat = audioFormat,
                    volume = volume,
                    speechRate = speechRate,
                    pitchRate = pitchRate,
                    passThroughParams = passThroughParams
                )
            }
        }

        companion object {
            @JvmStatic
            fun builder(): Builder {
                return Builder()
            }
        }
    }

    /**
     * 会话级属性的封装，
     * 预留字段
     */
    class DialogAttributes {
        class Builder {
            fun build(): DialogAttributes {
                return DialogAttributes()
            }
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    /**
     * 客户端信息，包括用户、设备、网络、位置、状态及前台应用等。
     */
    data class ClientInfo(
        val userId: String? = null,
        val device: Device? = null,
        val network: Network? = null,
        val location: Locations? = null,
        val status: Any? = null,
        var activeForegroundApp: String? = null,
        var passThroughParams: Map<String, Any>? = null
    ) {
        class Builder {
            private var userId: String? = null
            private var device: Device? = null
            private var network: Network? = null
            private var location: Locations? = null
            private var status: Any? = null
            private var activeForegroundApp: String? = null
            private var passThroughParams: Map<String, Any>? = null

            fun userId(userId: String?) = apply { this.userId = userId }
            fun device(device: Device?) = apply { this.device = device }
            fun network(network: Network?) = apply { this.network = network }
            fun location(location: Locations?) = apply { this.location = location }
            fun status(status: Any?) = apply { this.status = status }
            fun activeForegroundApp(activeForegroundApp: String?) =
                apply { this.activeForegroundApp = activeForegroundApp }

            fun passThroughParams(passThroughParams: Map<String, Any>?) =
                apply { this.passThroughParams = passThroughParams }


            fun build(): ClientInfo {
                // passThroughParams is passed positionally after named arguments, which depends on
                // it remaining the final constructor parameter.
                return ClientInfo(
                    userId = userId, device = device, network = network,
                    location = location, status = status,
                    activeForegroundApp = activeForegroundApp, passThroughParams
                )
            }
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }

        data class Device(val uuid: String? = null) {
            class Builder {
                private var uuid: String? = null

                fun uuid(uuid: String?) = apply { this.uuid = uuid }

                fun build(): Device {
                    return Device(uuid)
                }
            }

            companion object {
                @JvmStatic
                fun builder() = Builder()
            }
        }

        data class Network(val ip: String? = null) {
            class Builder {
                private var ip: String? = null

                fun ip(ip: String?) = apply { this.ip = ip }

                fun build(): Network {
                    return Network(ip)
                }
            }

            companion object {
                @JvmStatic
                fun builder() = Builder()
            }
        }

        data class Locations(
            val cityName: String? = null,
            val latitude: String? = null,
            val longitude: String? = null
        ) {
            class Builder {
                private var cityName: String? = null
                private var latitude: String? = null
                private var longitude: String? = null

                fun cityName(cityName: String?) = apply { this.cityName = cityName }
                fun latitude(latitude: String?) = apply { this.latitude = latitude }
                fun longitude(longitude: String?) = apply { this.longitude = longitude }

                fun build(): Locations {
                    return Locations(cityName, latitude, longitude)
                }
            }

            companion object {
                @JvmStatic
                fun builder() = Builder()
            }
        }
    }

    /**
     * 业务参数，包括 user_defined_params、user_defined_tokens、tool_prompts、videos、
     * user_query_params、user_prompt_params 以及自定义键值对。
     */
    data class BizParams(
        val userDefinedParams: Any? = null,
        val userDefinedTokens: Any? = null,
        val toolPrompts: Any? = null,
        var videos: Any? = null,
        val userQueryParams: Any? = null,
        val userPromptParams: Any? = null,
        var userCustomParams: Map<String, Any>? = null
    ) {
        class Builder {
            private var userDefinedParams: Any? = null
            private var userDefinedTokens: Any? = null
            private var toolPrompts: Any? = null
            private var videos: Any? = null
            private var userQueryParams: Any? = null
            private var userPromptParams: Any? = null
            private var userCustomParams: Map<String, Any>? = null

            fun userDefinedParams(userDefinedParams: Any?) =
                apply { this.userDefinedParams = userDefinedParams }

            fun userDefinedTokens(userDefinedTokens: Any?) =
                apply { this.userDefinedTokens = userDefinedTokens }

            fun toolPrompts(toolPrompts: Any?) = apply { this.toolPrompts = toolPrompts }
            fun videos(videos: Any?) = apply { this.videos = videos }
            fun userQueryParams(userQueryParams: Any?) =
                apply { this.userQueryParams = userQueryParams }

            fun userPromptParams(userPromptParams: Any?) =
                apply { this.userPromptParams = userPromptParams }

            fun userCustomParams(userCustomParams: Map<String, Any>?) =
                apply { this.userCustomParams = userCustomParams }


            fun build(): BizParams {
                return BizParams(
                    userDefinedParams = userDefinedParams,
                    userDefinedTokens = userDefinedTokens,
                    toolPrompts = toolPrompts,
                    videos = videos,
                    userQueryParams = userQueryParams,
                    userPromptParams = userPromptParams,
                    userCustomParams = userCustomParams
                )
            }
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    /**
     * 清空成员变量，在复用 MultiModalRequestParam 时候，需要清空和去除不用的变量
     */
    fun clearParameters() {
        // All seven sections are reset, so a reused instance produces an empty map from
        // getParameters until new values are assigned.
        upStream = null
        downStream = null
        clientInfo = null
        bizParams = null
        customInput = null
        images = null
        dialogAttributes = null
    }


    // 仅作为 Param 的传输载体，不参与 getParameters 的组装
    data class UpdateParams(
        val images: List<Any>? = null,
        val bizParams: BizParams? = null,
        val clientInfo: ClientInfo? = null
    ) {
        class Builder {
            private var images: List<Any>? = null
            private var bizParams: BizParams? = null
            private var clientInfo: ClientInfo? = null

            fun images(images: List<Any>?) = apply { this.images = images }
            fun bizParams(bizParams: BizParams?) = apply { this.bizParams = bizParams }

            fun clientInfo(clientInfo: ClientInfo?) = apply { this.clientInfo = clientInfo }


            fun build(): UpdateParams {
                // Arguments are positional and must follow the constructor order images,
                // bizParams, clientInfo.
                return UpdateParams(images, bizParams, clientInfo)
            }
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    /**
     * 将处理好的参数返回出去，并对某些参数进行转换，
     * 获取请求整个体的所有信息，包括 upStream、downStream、dialogAttributes、bizParams、clientInfo、images 的所有信息
     */
    fun getParameters(): Map<String, Any> {
        // Only sections whose property is non-null appear at the top level; an all-null request
        // yields an empty map.
        val params = HashMap<String, Any>()

        // 处理upStream
        upStream?.let { upStream ->
            val upStreamMap = HashMap<String, Any>()
            upStreamMap[CONST_NAME_UP_STREAM_TYPE] = upStream.type
            // mode is optional and omitted when null, while type and audio_format always have
            // values ("AudioOnly" and "pcm" by default).
            upStream.mode?.let { upStreamMap[CONST_NAME_UP_STREAM_MODE] = it }
            upStreamMap[CONST_NAME_UP_STREAM_AUDIO_FORMAT] = upStream.audioFormat
            // Pass-through entries are merged after the fixed keys, so a pass-through key such as
            // "type", "mode" or "audio_format" replaces the value just written from the UpStream
            // fields.
            upStream.passThroughParams?.let { upStreamMap.putAll(it) }
            params[CONST_NAME_UP_STREAM] = upStreamMap
        }

        // 处理downStream
        downStream?.let { downStream ->
            val downStreamMap = HashMap<String, Any>()
            // voice is dropped when null; every other downstream field is non-null and always
            // sent, e.g. defaults give sample_rate 24000, volume 50, speech_rate 100, pitch_rate
            // 100.
            downStream.voice?.let { downStreamMap[CONST_NAME_DOWN_STREAM_VOICE] = it }
            downStreamMap[CONST_NAME_DOWN_STREAM_SAMPLE_RATE] = downStream.sampleRate
            downStreamMap[CONST_NAME_DOWN_STREAM_INTERMEDIATE_TEXT] = downStream.intermediateText
            downStreamMap[CONST_NAME_DOWN_STREAM_DEBUG] = downStream.debug
            downStreamMap[CONST_NAME_DOWN_STREAM_TYPE] = downStream.type
            downStreamMap[CONST_NAME_DOWN_STREAM_AUDIO_FORMAT] = downStream.audioFormat
            downStreamMap[CONST_NAME_DOWN_STREAM_VOLUME] = downStream.volume
            downStreamMap[CONST_NAME_DOWN_STREAM_SPEECH_RATE] = downStream.speechRate
            downStreamMap[CONST_NAME_DOWN_STREAM_PITCH_RATE] = downStream.pitchRate
            // Merged last, so any pass-through key equal to a fixed downstream key (for example
            // "volume" or "sample_rate") overrides the typed field value.
            downStream.passThroughParams?.let { downStreamMap.putAll(it) }
            params[CONST_NAME_DOWN_STREAM] = downStreamMap
        }

        // 处理dialogAttributes
        dialogAttributes?.let {
            // DialogAttributes has no fields, so a non-null instance always serializes as an empty
            // "dialog_attributes" object; null omits the key entirely.
            val dialogAttributesMap = HashMap<String, Any>()
            params[CONST_NAME_DIALOG_ATTRIBUTES] = dialogAttributesMap
        }

        // 处理clientInfo
        clientInfo?.let { clientInfo ->
            val clientInfoMap = HashMap<String, Any>()

            // 处理userId
            clientInfo.userId?.let { clientInfoMap[CONST_NAME_CLIENT_INFO_USER_ID] = it }

            // 处理device
            clientInfo.device?.let { device ->
                val deviceMap = HashMap<String, Any>()
                device.uuid?.let { deviceMap[CONST_NAME_CLIENT_INFO_DEVICE_UUID] = it }
                // The device object is emitted even when uuid is null, giving "device": {} rather
                // than omitting the key; network and location behave the same way.
                clientInfoMap[CONST_NAME_CLIENT_INFO_DEVICE] = deviceMap
            }

            // 处理network
            clientInfo.network?.let { network ->
                val networkMap = HashMap<String, Any>()
                network.ip?.let { networkMap[CONST_NAME_CLIENT_INFO_NETWORK_IP] = it }
                clientInfoMap[CONST_NAME_CLIENT_INFO_NETWORK] = networkMap
            }

            // 处理location
            clientInfo.location?.let { location ->
                val locationMap = HashMap<String, Any>()
                location.cityName?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_CITY_NAME] = it }
                location.latitude?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_LATITUDE] = it }
                location.longitude?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_LONGITUDE] =
                    it
                }
                clientInfoMap[CONST_NAME_CLIENT_INFO_LOCATION] = locationMap
            }

            clientInfo.activeForegroundApp?.let {
                clientInfoMap[CONST_NAME_CLIENT_INFO_ACTIVE_FOREGROUND_APP] = it
            }

            // Pass-through entries override user_id, device, network, location and
            // active_foreground_app when keys collide, but "status" is written afterwards, so a
            // non-null status always wins over a pass-through "status" key.
            clientInfo.passThroughParams?.let { clientInfoMap.putAll(it) }

            clientInfo.status?.let {
                clientInfoMap[CONST_NAME_CLIENT_INFO_STATUS] = it
            }


            params[CONST_NAME_CLIENT_INFO] = clientInfoMap
        }

        // 处理bizParams
        bizParams?.let { bizParams ->
            val bizParamsMap = HashMap<String, Any>()

            bizParams.userDefinedParams?.let {
                bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_DEFINED_PARAMS] = it
            }

            bizParams.userDefinedTokens?.let {
                bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_DEFINED_TOKENS] = it
            }

            bizParams.toolPrompts?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_TOOL_PROMPTS] = it }

            bizParams.videos?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_VIDEOS] = it }

            bizParams.userQueryParams?.let {
                bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_QUERY_PARAMS] = it
            }

            bizParams.userPromptParams?.let {
                bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_PROMPT_PARAMS] = it
            }
            bizParams.userCustomParams?.let {
                if (it.isNotEmpty()) {
                    // Custom entries are merged after the named biz fields, so a custom key such
                    // as "videos" or "tool_prompts" replaces the typed value. The isNotEmpty check
                    // only skips a no-op putAll; an empty map still leaves biz_params as an empty
                    // object.
                    bizParamsMap.putAll(it)
                }
            }

            params[CONST_NAME_BIZ_PARAMS] = bizParamsMap
        }

        // 处理images
        images?.let { params[CONST_NAME_IMAGES] = it }

        return params
    }

    // 将参数转换为 JSONObject，支持嵌套的 Map 与 List
    fun getParametersAsJson(): JSONObject {
        // Conversion walks the result of getParameters, so key overrides from pass-through maps
        // are already applied here.
        val params = getParameters()
        val jsonObject = JSONObject()

        for ((key, value) in params) {
            // Each top-level value is converted recursively so nested HashMaps and Lists become
            // JSONObject and JSONArray instead of being stored as raw Kotlin objects.
            jsonObject.put(key, convertValueToJsonCompatible(value))
        }

        return jsonObject
    }

    // 辅助方法，将Kotlin对象转换为JSON兼容类型
    private fun convertValueToJsonCompatible(value: Any?): Any? {
        // Maps become JSONObject and Lists become JSONArray at any depth; all other values,
        // including arrays, Sets and data class instances, are returned unchanged and left to
        // JSONObject.put to handle.
        return when (value) {
            is Map<*, *> -> {
                val jsonObject = JSONObject()
                for ((k, v) in value) {
                    // Null keys are skipped, and non-null keys are stringified, so a map keyed by
                    // 1 and "1" collapses to a single JSON entry with the later iteration order
                    // winning.
                    if (k != null) {
                        // A null value passed to JSONObject.put removes the key, so map entries
                        // with null values do not appear in the output.
                        jsonObject.put(k.toString(), convertValueToJsonCompatible(v))
                    }
                }
                jsonObject
            }

            is List<*> -> {
                val jsonArray = JSONArray()
                for (item in value) {
                    // Null items are kept as positions in the array, so list length and indices
                    // are preserved.
                    jsonArray.put(convertValueToJsonCompatible(item))
                }
                jsonArray
            }

            else -> value
        }
    }


}
