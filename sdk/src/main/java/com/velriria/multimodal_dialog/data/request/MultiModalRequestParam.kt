/*
 * Collects the settings of one multimodal dialog request and turns them into key-value maps. Each
 * section is an optional field that can be set directly or through a chained builder: upstream
 * audio, downstream speech, client info, business params, custom input, images, and an empty
 * dialog attributes marker. getParameters walks the non-null sections and writes them as nested
 * HashMaps under snake_case keys, merging any pass-through maps flat into their own section.
 * getParametersAsJson then runs that map tree through convertValueToJsonCompatible, which turns
 * maps, lists and other objects into JSONObject or JSONArray values. getInputs reads only the
 * custom input section into a flat map of strings, and clearParameters empties every section.
 */
package com.velriria.multimodal_dialog.data.request

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * Request parameters for a multimodal dialog.
 */
class MultiModalRequestParam {

    // region Core Parameters

    var upStream: UpStream? = null
    /**
     * Each section field is nullable and independent. A null section is left out of getParameters
     * entirely. A non-null section is written even when all of its own optional fields are null;
     * for example, a bare DownStream() still yields its full set of default keys.
     */
    var downStream: DownStream? = null
    var dialogAttributes: DialogAttributes? = null
    var clientInfo: ClientInfo? = null
    /**
     * The userCustomParams entries of this section are spread into the biz_params map itself
     * rather than nested under a key of their own, so they share one key space with the fixed biz
     * fields.
     */
    var bizParams: BizParams? = null
    /**
     * Only getInputs reads this section. getParameters never looks at it, so text, app_id,
     * dialog_id and the rest never appear in the parameter map.
     */
    var customInput: CustomInput? = null
    /**
     * The list is handed through getParameters unchanged; only getParametersAsJson converts its
     * elements. A String element stays a string, while any other object is turned into a
     * JSONObject by reflecting over its fields.
     */
    var images: List<Any?>? = null

    // endregion

    /**
     * Upstream request parameters.
     */
    data class UpStream(
        val type: String = "AudioOnly",
        var mode: String? = null,
        val audioFormat: String = "pcm",
        var vocabularyId: String? = null,
        var asrPostProcessing: List<ReplaceWord>? = null,
        var passThroughParams: Map<String, Any?>? = null
    ) {

        // region Builder Pattern

        class Builder {
            /**
             * These defaults repeat the UpStream constructor defaults. If one changes without the
             * other, builder-built and directly constructed objects differ.
             */
            private var type: String = "AudioOnly"
            private var mode: String? = null
            private var audioFormat: String = "pcm"
            private var passThroughParams: Map<String, Any?>? = null
            private var vocabularyId: String? = null
            private var asrPostProcessing: List<ReplaceWord>? = null

            /**
             * Each setter overwrites the previous value and returns the same Builder, so calls
             * chain and the last call for a field wins. Nothing is validated at this stage, and
             * the same holds for every builder in this file.
             */
            fun type(type: String): Builder {
                this.type = type
                return this
            }

            fun mode(mode: String?): Builder {
                this.mode = mode
                return this
            }

            fun audioFormat(audioFormat: String): Builder {
                this.audioFormat = audioFormat
                return this
            }

            fun passThroughParams(passThroughParams: Map<String, Any?>?): Builder {
                this.passThroughParams = passThroughParams
                return this
            }

            fun vocabularyId(vocabularyId: String?): Builder {
                this.vocabularyId = vocabularyId
                return this
            }

            fun asrPostProcessing(asrPostProcessing: List<ReplaceWord>?): Builder {
                this.asrPostProcessing = asrPostProcessing
                return this
            }

            /**
             * Arguments are passed by position in constructor order, which differs from the order
             * the fields are declared in this builder: vocabularyId and asrPostProcessing come
             * before passThroughParams. Each call creates a new UpStream, so the builder can be
             * reused afterwards.
             */
            fun build(): UpStream {
                return UpStream(
                    type,
                    mode,
                    audioFormat,
                    vocabularyId,
                    asrPostProcessing,
                    passThroughParams
                )
            }
        }

        // endregion

        /**
         * Replace word data class.
         */
        data class ReplaceWord(
            var source: String? = null,
            var target: String? = null,
            var matchMode: String? = null
        ) {


            /**
             * All three values stay nullable. A ReplaceWord with a null source or target is still
             * built and carried into asr_post_processing as is; after JSON conversion its null
             * fields simply vanish.
             */
            class Builder {
                private var source: String? = null
                private var target: String? = null
                private var matchMode: String? = null


                fun source(source: String?): Builder {
                    this.source = source
                    return this
                }


                fun target(target: String?): Builder {
                    this.target = target
                    return this
                }


                fun matchMode(matchMode: String?): Builder {
                    this.matchMode = matchMode
                    return this
                }


                fun build(): ReplaceWord {
                    return ReplaceWord(
                        source,
                        target,
                        matchMode
                    )
                }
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
     * DownStream数据类
     */
    data class DownStream(
        val voice: String? = null,
        val sampleRate: Int = 24000,
        val intermediateText: String = "transcript",
        val debug: Boolean = false,
        val type: String = "Audio",
        val audioFormat: String = "pcm",
        var volume: Int = 50,
        var speechRate: Int = 100,
        var pitchRate: Int = 100,
        var passThroughParams: Map<String, Any?>? = null
    ) {


        /**
         * The starting values below copy the DownStream constructor defaults (24000, transcript,
         * false, Audio, pcm, 50, 100, 100). Changing either side alone makes builder-built and
         * directly constructed objects send different downstream settings.
         */
        class Builder {
            private var voice: String? = null
            private var sampleRate: Int = 24000
            private var intermediateText: String = "transcript"
            private var debug: Boolean = false
            private var type: String = "Audio"
            private var audioFormat: String = "pcm"
            private var volume: Int = 50
            private var speechRate: Int = 100
            private var pitchRate: Int = 100
            private var passThroughParams: Map<String, Any?>? = null


            fun voice(voice: String?): Builder {
                this.voice = voice
                return this
            }


            fun sampleRate(sampleRate: Int): Builder {
                this.sampleRate = sampleRate
                return this
            }


            fun intermediateText(intermediateText: String): Builder {
                this.intermediateText = intermediateText
                return this
            }


            fun debug(debug: Boolean): Builder {
                this.debug = debug
                return this
            }


            fun type(type: String): Builder {
                this.type = type
                return this
            }


            fun audioFormat(audioFormat: String): Builder {
                this.audioFormat = audioFormat
                return this
            }


            fun volume(volume: Int): Builder {
                this.volume = volume
                return this
            }


            fun speechRate(speechRate: Int): Builder {
                this.speechRate = speechRate
                return this
            }


            fun pitchRate(pitchRate: Int): Builder {
                this.pitchRate = pitchRate
                return this
            }


            fun passThroughParams(passThroughParams: Map<String, Any?>?): Builder {
                this.passThroughParams = passThroughParams
                return this
            }


            /**
             * Arguments must keep the constructor's positional order. sampleRate, volume,
             * speechRate and pitchRate are all Int, so swapping two of them would still compile
             * and silently send wrong values, e.g. a volume of 24000.
             */
            fun build(): DownStream {
                return DownStream(
                    voice,
                    sampleRate,
                    intermediateText,
                    debug,
                    type,
                    audioFormat,
                    volume,
                    speechRate,
                    pitchRate,
                    passThroughParams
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
     * DialogAttributes数据类
     */
    class DialogAttributes {


        companion object {


            @JvmStatic
            fun builder(): Builder {
                return Builder()
            }
        }


        /**
         * DialogAttributes carries no data, so every instance behaves the same. Its only effect is
         * that a non-null one makes getParameters emit an empty dialog_attributes object.
         */
        class Builder {


            fun build(): DialogAttributes {
                return DialogAttributes()
            }
        }
    }

    /**
     * ClientInfo数据类
     */
    data class ClientInfo(
        val userId: String? = null,
        val device: Device? = null,
        val network: Network? = null,
        val location: Locations? = null,
        val status: Any? = null,
        var activeForegroundApp: String? = null, // 全局app画像
        var passThroughParams: Map<String, Any?>? = null // 全局透传画像
    ) {
        /**
         * Device数据类
         */
        data class Device(
            val uuid: String? = null
        ) {


            /**
             * A Device whose uuid stays null still makes getParameters write an empty device map
             * under client_info, because the map is added whenever the Device itself is non-null.
             */
            class Builder {
                private var uuid: String? = null


                fun uuid(uuid: String?): Builder {
                    this.uuid = uuid
                    return this
                }


                fun build(): Device {
                    return Device(uuid)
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
         * Network数据类
         */
        data class Network(
            val ip: String? = null
        ) {


            /**
             * The same rule as for Device applies here: a non-null Network with no ip becomes an
             * empty network map rather than being left out.
             */
            class Builder {
                private var ip: String? = null


                fun ip(ip: String?): Builder {
                    this.ip = ip
                    return this
                }


                fun build(): Network {
                    return Network(ip)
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
         * Locations数据类
         */
        data class Locations(
            val cityName: String? = null,
            val latitude: String? = null,
            val longitude: String? = null
        ) {


            /**
             * Latitude and longitude are kept and written as strings. Nothing parses or
             * range-checks them, so "31.2" goes out as the string "31.2", not as a number.
             */
            class Builder {
                private var cityName: String? = null
                private var latitude: String? = null
                private var longitude: String? = null


                fun cityName(cityName: String?): Builder {
                    this.cityName = cityName
                    return this
                }


                fun latitude(latitude: String?): Builder {
                    this.latitude = latitude
                    return this
                }


                fun longitude(longitude: String?): Builder {
                    this.longitude = longitude
                    return this
                }


                fun build(): Locations {
                    return Locations(
                        cityName,
                        latitude,
                        longitude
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
         * status is typed Any? and is placed into client_info exactly as given.
         * getParametersAsJson later reflects over it unless it is a Map, List, string, number,
         * boolean, JSONObject or JSONArray.
         */
        class Builder {
            private var userId: String? = null
            private var device: Device? = null
            private var network: Network? = null
            private var location: Locations? = null
            private var status: Any? = null
            private var activeForegroundApp: String? = null
            private var passThroughParams: Map<String, Any?>? = null


            fun userId(userId: String?): Builder {
                this.userId = userId
                return this
            }


            fun device(device: Device?): Builder {
                this.device = device
                return this
            }


            fun network(network: Network?): Builder {
                this.network = network
                return this
            }


            fun location(location: Locations?): Builder {
                this.location = location
                return this
            }


            fun status(status: Any?): Builder {
                this.status = status
                return this
            }


            fun activeForegroundApp(activeForegroundApp: String?): Builder {
                this.activeForegroundApp = activeForegroundApp
                return this
            }


            fun passThroughParams(passThroughParams: Map<String, Any?>?): Builder {
                this.passThroughParams = passThroughParams
                return this
            }


            fun build(): ClientInfo {
                return ClientInfo(
                    userId,
                    device,
                    network,
                    location,
                    status,
                    activeForegroundApp,
                    passThroughParams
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
     * BizParams数据类
     */
    data class BizParams(
        val userDefinedParams: Any? = null,
        val userDefinedTokens: Any? = null,
        val toolPrompts: Any? = null,
        var videos: Any? = null,
        val userQueryParams: Any? = null,
        val userPromptParams: Any? = null,
        var userCustomParams: Map<String, Any?>? = null,
        var commandResults: Any? = null // 工具调用结果
    ) {


        /**
         * Every field except userCustomParams is Any?, so anything can be stored. getParameters
         * puts each non-null value into biz_params unchanged, and only getParametersAsJson
         * converts it.
         */
        class Builder {
            private var userDefinedParams: Any? = null
            private var userDefinedTokens: Any? = null
            private var toolPrompts: Any? = null
            private var videos: Any? = null
            private var userQueryParams: Any? = null
            private var userPromptParams: Any? = null
            private var userCustomParams: Map<String, Any?>? = null
            private var commandResults: Any? = null


            fun userDefinedParams(userDefinedParams: Any?): Builder {
                this.userDefinedParams = userDefinedParams
                return this
            }


            fun userDefinedTokens(userDefinedTokens: Any?): Builder {
                this.userDefinedTokens = userDefinedTokens
                return this
            }


            fun toolPrompts(toolPrompts: Any?): Builder {
                this.toolPrompts = toolPrompts
                return this
            }


            fun videos(videos: Any?): Builder {
                this.videos = videos
                return this
            }


            fun userQueryParams(userQueryParams: Any?): Builder {
                this.userQueryParams = userQueryParams
                return this
            }


            fun userPromptParams(userPromptParams: Any?): Builder {
                this.userPromptParams = userPromptParams
                return this
            }


            fun userCustomParams(userCustomParams: Map<String, Any?>?): Builder {
                this.userCustomParams = userCustomParams
                return this
            }


            fun commandResults(commandResults: Any?): Builder {
                this.commandResults = commandResults
                return this
            }


            /**
             * Argument order must match the constructor: videos is fourth and userCustomParams
             * seventh. Since most parameters are Any?, the compiler cannot catch two of them being
             * swapped.
             */
            fun build(): BizParams {
                return BizParams(
                    userDefinedParams,
                    userDefinedTokens,
                    toolPrompts,
                    videos,
                    userQueryParams,
                    userPromptParams,
                    userCustomParams,
                    commandResults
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
     * CustomInput数据类
     */
    data class CustomInput(
        val workspaceId: String? = null,
        val appId: String? = null,
        val directive: String = "Start",
        val dialogId: String? = null,
        val text: String? = null,
        val type: String? = null
    ) {


        /**
         * directive starts as Start, like the constructor default, and its setter takes a non-null
         * String. So getInputs always has a real directive, while the other five inputs may be
         * null and are then sent as empty strings.
         */
        class Builder {
            private var workspaceId: String? = null
            private var appId: String? = null
            private var directive: String = "Start"
            private var dialogId: String? = null
            private var text: String? = null
            private var type: String? = null


            fun workspaceId(workspaceId: String?): Builder {
                this.workspaceId = workspaceId
                return this
            }


            fun appId(appId: String?): Builder {
                this.appId = appId
                return this
            }


            fun directive(directive: String): Builder {
                this.directive = directive
                return this
            }


            fun dialogId(dialogId: String?): Builder {
                this.dialogId = dialogId
                return this
            }


            fun text(text: String?): Builder {
                this.text = text
                return this
            }


            fun type(type: String?): Builder {
                this.type = type
                return this
            }


            fun build(): CustomInput {
                return CustomInput(
                    workspaceId,
                    appId,
                    directive,
                    dialogId,
                    text,
                    type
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
     * Builder for MultiModalRequestParam
     */
    class Builder {
        /**
         * Sections never set here stay null and are therefore null on the built object, which
         * keeps them out of getParameters.
         */
        private var upStream: UpStream? = null
        private var downStream: DownStream? = null
        private var dialogAttributes: DialogAttributes? = null
        private var clientInfo: ClientInfo? = null
        private var bizParams: BizParams? = null
        private var customInput: CustomInput? = null
        private var images: List<Any?>? = null


        fun upStream(upStream: UpStream?): Builder {
            this.upStream = upStream
            return this
        }


        fun downStream(downStream: DownStream?): Builder {
            this.downStream = downStream
            return this
        }


        fun dialogAttributes(dialogAttributes: DialogAttributes?): Builder {
            this.dialogAttributes = dialogAttributes
            return this
        }


        fun clientInfo(clientInfo: ClientInfo?): Builder {
            this.clientInfo = clientInfo
            return this
        }


        fun bizParams(bizParams: BizParams?): Builder {
            this.bizParams = bizParams
            return this
        }


        fun customInput(customInput: CustomInput?): Builder {
            this.customInput = customInput
            return this
        }


        fun images(images: List<Any?>?): Builder {
            this.images = images
            return this
        }


        /**
         * Each section reference and the images list are assigned to the new object, not copied.
         * Mutating a var field of a shared section after build, such as UpStream.mode, therefore
         * changes what getParameters later produces.
         */
        fun build(): MultiModalRequestParam {
            val param = MultiModalRequestParam()
            param.upStream = this.upStream
            param.downStream = this.downStream
            param.dialogAttributes = this.dialogAttributes
            param.clientInfo = this.clientInfo
            param.bizParams = this.bizParams
            param.customInput = this.customInput
            param.images = this.images
            return param
        }
    }

    /**
     * UpdateParams数据类 - 用于update方法的参数更新
     */
    data class UpdateParams(
        val images: List<Any?>? = null,
        val bizParams: BizParams? = null,
        val clientInfo: ClientInfo? = null
    ) {


        /**
         * UpdateParams has slots only for images, bizParams and clientInfo; upstream, downstream,
         * dialog attributes and custom input cannot be expressed through it.
         */
        class Builder {
            private var images: List<Any?>? = null
            private var bizParams: BizParams? = null
            private var clientInfo: ClientInfo? = null


            fun images(images: List<Any?>?): Builder {
                this.images = images
                return this
            }


            fun bizParams(bizParams: BizParams?): Builder {
                this.bizParams = bizParams
                return this
            }


            fun clientInfo(clientInfo: ClientInfo?): Builder {
                this.clientInfo = clientInfo
                return this
            }


            fun build(): UpdateParams {
                return UpdateParams(images, bizParams, clientInfo)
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
     * 清除所有参数
     */
    fun clearParameters() {
        // Nulls all seven sections, dialogAttributes included. Until fields are set again,
        // getParameters and getInputs both return empty maps.
        upStream = null
        downStream = null
        clientInfo = null
        bizParams = null
        customInput = null
        images = null
        dialogAttributes =null
    }

    /**
     * 获取输入参数映射
     */
    fun getInputs(): Map<String, Any?> {
        // A new map is built on each call. If customInput is null, the map comes back empty.
        // Otherwise it always holds all six keys, with null values replaced by an empty string;
        // for example, CustomInput(text = "hi") gives text hi, directive Start, and app_id,
        // dialog_id, type and workspace_id as empty strings.
        val inputs = HashMap<String, Any?>()

        // 处理 CustomInput 字段
        customInput?.let { input ->
            inputs["text"] = input.text ?: ""
            // These keys are literal strings that equal CONST_NAME_APP_ID, CONST_NAME_TEXT and the
            // other companion constants. Changing one without the other makes the two disagree.
            inputs["app_id"] = input.appId ?: ""
            inputs["directive"] = input.directive
            inputs["dialog_id"] = input.dialogId ?: ""
            inputs["type"] = input.type ?: ""
            inputs["workspace_id"] = input.workspaceId ?: ""
        }

        return inputs
    }

    /**
     * 将对象或集合中的嵌套POJO递归转换为JSON兼容对象（JSONObject/JSONArray）。
     */
    private fun convertValueToJsonCompatible(input: Any?): Any? {
        // A null input yields null. Inside a map, that null makes JSONObject.put remove the key;
        // inside a list, it is appended as a null element.
        if (input == null) return null

        // Branch order matters. Map and List are tested before the leaf types, and a JSONObject or
        // JSONArray is returned untouched, so values that are already JSON are not rebuilt.
        return when (input) {
            is Map<*, *> -> {
                val json = JSONObject()
                // Keys are turned into strings with toString, so an Int key 1 becomes "1". An
                // entry with a null key is skipped. Two keys with the same string form collapse
                // into one, and the entry that comes later in iteration wins.
                input.forEach { (k, v) ->
                    val key = k?.toString() ?: return@forEach
                    json.put(key, convertValueToJsonCompatible(v))
                }
                json
            }
            is List<*> -> {
                // Element order and count are kept, null elements included, and each element is
                // converted by the same rules recursively.
                val array = JSONArray()
                input.forEach { item ->
                    array.put(convertValueToJsonCompatible(item))
                }
                array
            }
            // 基本类型与已经是JSON对象的类型可直接返回
            is JSONObject, is JSONArray, is Number, is Boolean, is String -> input
            else -> {
                // 无序列化器的情况下，退化为反射遍历字段，构建JSON对象
                val json = JSONObject()
                // Everything not matched above goes through reflection, including a Set, an array,
                // a Char or an enum. Only instance fields declared on the runtime class are read,
                // not inherited or static ones, so an enum constant or a singleton does not recurse
                // into itself. An array has no declared fields and comes out as an empty object.
                val fields = input.javaClass.declaredFields
                for (field in fields) {
                    // Static fields are skipped. A Kotlin companion object is held in a static
                    // field, so it is never serialized as part of its outer object.
                    if (Modifier.isStatic(field.modifiers)) continue
                    try {
                        // Kotlin properties compile to private fields, so access must be opened
                        // before reading them. If that or the read throws, the catch below drops
                        // only that field and the rest are still written.
                        field.isAccessible = true
                        val value = field.get(input)
                        // The JSON key is the Java field name, not a snake_case name. A
                        // ReplaceWord("a", "b", null), for example, becomes
                        // {"source":"a","target":"b"}, keeping camelCase for matchMode when it is
                        // set.
                        json.put(field.name, convertValueToJsonCompatible(value))
                    } catch (_: Exception) {
                        // 忽略无法访问的字段
                    }
                }
                json
            }
        }
    }

    /**
     * 获取参数映射
     */
    fun getParameters(): Map<String, Any?> {
        // A fresh map is built from the current fields on each call, and only non-null sections
        // get a key; an object with just downStream set yields a single downstream entry. Object
        // values such as status, videos or ReplaceWord items are placed as they are, without
        // conversion.
        val params = HashMap<String, Any?>()

        // 处理 UpStream
        upStream?.let { stream ->
            val upStreamMap = HashMap<String, Any?>()
            // type and audio_format are always written, taking the constructor defaults when
            // nothing was set. UpStream() alone gives {type: AudioOnly, audio_format: pcm}. These
            // inner keys are literals that equal the CONST_NAME_UP_STREAM_* values.
            upStreamMap["type"] = stream.type
            stream.mode?.let { upStreamMap["mode"] = it }
            upStreamMap["audio_format"] = stream.audioFormat
            // Pass-through entries are merged flat into the upstream map after type, mode and
            // audio_format, so a pass-through key named type replaces the fixed value.
            // vocabulary_id and asr_post_processing are written afterwards and win over
            // pass-through keys with the same name.
            stream.passThroughParams?.let { upStreamMap.putAll(it) }
            stream.vocabularyId?.let { upStreamMap[CONST_NAME_UP_STREAM_VOCABULARY_ID] = it }
            // The ReplaceWord list is wrapped one level deeper, as asr_post_processing:
            // {replace_words: [...]}. An empty list is still written, because only a null list is
            // skipped.
            stream.asrPostProcessing?.let {
                val asrPostProcessingMap = HashMap<String, Any?>()
                asrPostProcessingMap[CONST_NAME_UP_STREAM_REPLACE_WORDS] = it
                upStreamMap[CONST_NAME_UP_STREAM_ASR_POST_PROCESSING] = asrPostProcessingMap
            }
            params[MultiModalRequestParam.CONST_NAME_UP_STREAM] = upStreamMap
        }

        // 处理 DownStream
        downStream?.let { stream ->
            val downStreamMap = HashMap<String, Any?>()
            stream.voice?.let { downStreamMap["voice"] = it }
            // Every DownStream field except voice is non-null, so these keys are always present.
            // DownStream() yields sample_rate 24000, intermediate_text transcript, debug false,
            // type Audio, audio_format pcm, volume 50, speech_rate 100 and pitch_rate 100.
            downStreamMap["sample_rate"] = stream.sampleRate
            downStreamMap["intermediate_text"] = stream.intermediateText
            downStreamMap["debug"] = stream.debug
            downStreamMap["type"] = stream.type
            downStreamMap["audio_format"] = stream.audioFormat
            downStreamMap["volume"] = stream.volume
            downStreamMap["speech_rate"] = stream.speechRate
            downStreamMap["pitch_rate"] = stream.pitchRate
            // These entries are merged last, so a pass-through entry overrides any fixed
            // downstream key; for example, a pass-through volume of 80 replaces the volume field's
            // 50.
            stream.passThroughParams?.let { downStreamMap.putAll(it) }
            params[MultiModalRequestParam.CONST_NAME_DOWN_STREAM] = downStreamMap
        }

        // 处理 DialogAttributes
        dialogAttributes?.let {
            // DialogAttributes 没有字段，但需要在参数中占位
            params[CONST_NAME_DIALOG_ATTRIBUTES] = HashMap<String, Any?>()
        }

        // 处理 ClientInfo
        clientInfo?.let { info ->
            val clientInfoMap = HashMap<String, Any?>()
            // A null user_id is left out rather than written as null; the same holds for every
            // optional client field below.
            info.userId?.let { clientInfoMap[CONST_NAME_CLIENT_INFO_USER_ID] = it }

            info.device?.let { device ->
                val deviceMap = HashMap<String, Any?>()
                device.uuid?.let { deviceMap[CONST_NAME_CLIENT_INFO_DEVICE_UUID] = it }
                clientInfoMap[CONST_NAME_CLIENT_INFO_DEVICE] = deviceMap
            }

            info.network?.let { network ->
                val networkMap = HashMap<String, Any?>()
                network.ip?.let { networkMap[CONST_NAME_CLIENT_INFO_NETWORK_IP] = it }
                clientInfoMap[CONST_NAME_CLIENT_INFO_NETWORK] = networkMap
            }

            info.location?.let { location ->
                val locationMap = HashMap<String, Any?>()
                location.cityName?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_CITY_NAME] = it }
                location.latitude?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_LATITUDE] = it }
                location.longitude?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_LONGITUDE] = it }
                clientInfoMap[CONST_NAME_CLIENT_INFO_LOCATION] = locationMap
            }

            info.activeForegroundApp?.let { clientInfoMap[CONST_NAME_CLIENT_INFO_ACTIVE_FOREGROUND_APP] = it }
            // Pass-through entries go in after every fixed key except status. They can therefore
            // replace user_id, device, network, location or active_foreground_app, but a non-null
            // status is put afterwards and wins.
            info.passThroughParams?.let { clientInfoMap.putAll(it) }
            info.status?.let { clientInfoMap[CONST_NAME_CLIENT_INFO_STATUS] = it }

            params[CONST_NAME_CLIENT_INFO] = clientInfoMap
        }

        // 处理 BizParams
        bizParams?.let { biz ->
            val bizParamsMap = HashMap<String, Any?>()
            biz.userDefinedParams?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_DEFINED_PARAMS] = it }
            biz.userDefinedTokens?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_DEFINED_TOKENS] = it }
            biz.toolPrompts?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_TOOL_PROMPTS] = it }
            biz.videos?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_VIDEOS] = it }
            biz.userQueryParams?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_QUERY_PARAMS] = it }
            biz.userPromptParams?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_PROMPT_PARAMS] = it }
            // Custom entries are spread into biz_params itself. They override any of the six keys
            // written above, and are themselves overridden by command_results, which is put
            // afterwards. An empty map adds nothing.
            biz.userCustomParams?.let { if (it.isNotEmpty()) bizParamsMap.putAll(it) }
            biz.commandResults?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_COMMAND_RESULTS] = it }

            params[CONST_NAME_BIZ_PARAMS] = bizParamsMap
        }

        // 处理 Images
        images?.let {
            // The list is stored by reference without conversion; getParametersAsJson converts it
            // when JSON is requested.
            params[MultiModalRequestParam.CONST_NAME_IMAGES] = it
        }

        // The result is a HashMap, so its iteration order is not insertion order, and callers must
        // not rely on key order.
        return params
    }

    /**
     * 获取参数映射（JSON兼容版本）。
     * 会将嵌套的Map/List及自定义POJO转换为JSONObject/JSONArray结构。
     */
    fun getParametersAsJson(): JSONObject {
        // Each top-level value goes through convertValueToJsonCompatible. Section maps become
        // JSONObjects, images becomes a JSONArray, and nested objects such as ReplaceWord items
        // become JSONObjects keyed by their field names.
        val raw = getParameters()
        val json = JSONObject()
        raw.forEach { (k, v) ->
            json.put(k, convertValueToJsonCompatible(v))
        }
        return json
    }

    /**
     * The key constants mirror the literal strings used in getParameters and getInputs. Some of
     * them, such as the dialog_attributes agent_id and prompt names, name keys that no field in
     * this class fills.
     */
    companion object {
        // region Constants

        const val CONST_AUDIO_FORMAT_PCM = "pcm"
        const val CONST_NAME_UP_STREAM = "upstream"
        const val CONST_NAME_DOWN_STREAM = "downstream"
        const val CONST_NAME_DIALOG_ATTRIBUTES = "dialog_attributes"
        const val CONST_NAME_CLIENT_INFO = "client_info"
        const val CONST_NAME_BIZ_PARAMS = "biz_params"
        const val CONST_NAME_IMAGES = "images"
        const val CONST_NAME_UP_STREAM_AUDIO_FORMAT = "audio_format"
        const val CONST_NAME_UP_STREAM_TYPE = "type"
        const val CONST_NAME_UP_STREAM_MODE = "mode"
        const val CONST_NAME_UP_STREAM_VOCABULARY_ID = "vocabulary_id"
        const val CONST_NAME_UP_STREAM_REPLACE_WORDS = "replace_words"
        const val CONST_NAME_UP_STREAM_ASR_POST_PROCESSING = "asr_post_processing"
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
        const val CONST_NAME_BIZ_PARAMS_COMMAND_RESULTS = "command_results"
        const val CONST_NAME_APP_ID = "app_id"
        const val CONST_NAME_DIRECTIVE = "directive"
        const val CONST_NAME_DIALOG_ID = "dialog_id"
        const val CONST_NAME_TEXT = "text"
        const val CONST_NAME_TYPE = "type"
        const val CONST_NAME_WORKSPACE_ID = "workspace_id"

        // endregion


        @JvmStatic
        fun builder(): Builder {
            // The @JvmStatic annotation lets Java call MultiModalRequestParam.builder() directly.
            // Each call returns a new Builder with every section null.
            return Builder()
        }
    }
}
