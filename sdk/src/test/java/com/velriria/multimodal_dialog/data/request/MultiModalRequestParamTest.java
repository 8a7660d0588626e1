/*
 * Checks how MultiModalRequestParam and its nested builders turn into the request JSON and the
 * input map. fullParam fills every section once, and each test reads back a different view: the
 * JSON sections, the serialisation of arbitrary objects, the inputs map, and the state after
 * clearParameters.
 */
package com.velriria.multimodal_dialog.data.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam.BizParams;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam.ClientInfo;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam.CustomInput;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam.DialogAttributes;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam.DownStream;
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam.UpStream;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

public class MultiModalRequestParamTest {

    /**
     * Fills every section, including pass-through maps on upstream and downstream, so the tests
     * can check that those keys are merged into the section objects.
     */
    private static MultiModalRequestParam fullParam() {
        return MultiModalRequestParam.builder()
                .upStream(UpStream.builder().mode("push2talk").vocabularyId("vocab-1")
                        .asrPostProcessing(List.of(new UpStream.ReplaceWord.Builder().source("a").target("b").build()))
                        .passThroughParams(Map.of("type", "AudioAndVideo")).build())
                .downStream(DownStream.builder().voice("v1").sampleRate(16000).passThroughParams(Map.of("volume", 80)).build())
                .dialogAttributes(DialogAttributes.builder().build())
                .clientInfo(ClientInfo.builder().userId("u1").device(ClientInfo.Device.builder().uuid("dev").build()).build())
                .bizParams(BizParams.builder().userDefinedParams(Map.of("k", "v")).userCustomParams(Map.of("extra", 1))
                        .commandResults(List.of("done")).build())
                .customInput(CustomInput.builder().text("hello").build())
                .images(List.of(Map.of("type", "url", "value", "http://img")))
                .build();
    }

    @Test
    public void builders_giveTheRequestSectionsAsJson() throws Exception {
        JSONObject json = fullParam().getParametersAsJson();

        JSONObject up = json.getJSONObject("upstream");
        // Upstream pass-through keys such as "type" are written beside "mode" in the upstream
        // object, not nested.
        assertEquals("AudioAndVideo", up.getString("type"));
        assertEquals("push2talk", up.getString("mode"));
        assertEquals("vocab-1", up.getString("vocabulary_id"));
        assertEquals("b", up.getJSONObject("asr_post_processing").getJSONArray("replace_words").getJSONObject(0).getString("target"));
        JSONObject down = json.getJSONObject("downstream");
        assertEquals(16000, down.getInt("sample_rate"));
        assertEquals(80, down.getInt("volume"));
        // Speech rate was never set, yet 100 is written, so the downstream builder supplies a
        // default.
        assertEquals(100, down.getInt("speech_rate"));
        // A builder with nothing set still produces the section, as an empty object.
        assertEquals(0, json.getJSONObject("dialog_attributes").length());
        assertEquals("dev", json.getJSONObject("client_info").getJSONObject("device").getString("uuid"));
        JSONObject biz = json.getJSONObject("biz_params");
        assertEquals("v", biz.getJSONObject("user_defined_params").getString("k"));
        // userCustomParams are flattened into biz_params itself, while userDefinedParams stay
        // nested under their own key.
        assertEquals(1, biz.getInt("extra"));
        assertEquals("done", biz.getJSONArray("command_results").getString(0));
        assertEquals("http://img", json.getJSONArray("images").getJSONObject(0).getString("value"));
    }

    /**
     * Enum and plain-object samples for objectValues; Picture's static KIND must not be
     * serialised.
     */
    enum Mood { CALM }

    static class Picture {
        static final String KIND = "image";
        final String url = "http://img";
    }

    @Test
    public void objectValues_writeTheirInstanceFieldsOnly() throws Exception {
        JSONObject json = MultiModalRequestParam.builder()
                .clientInfo(ClientInfo.builder().status(Mood.CALM).build())
                .images(List.of(new Picture()))
                .build().getParametersAsJson();

        // An enum value set as the status is still written under "status".
        assertTrue(json.getJSONObject("client_info").has("status"));
        JSONObject picture = json.getJSONArray("images").getJSONObject(0);
        assertEquals("http://img", picture.getString("url"));
        // Only instance fields of an arbitrary object go into JSON; the static constant is
        // skipped.
        assertFalse(picture.has("KIND"));
    }

    @Test
    public void getInputs_fillsEveryKeyOfTheCustomInput() {
        Map<String, Object> inputs = fullParam().getInputs();
        assertEquals("hello", inputs.get("text"));
        // Keys that were not set still get values: directive defaults to "Start" and app_id to "",
        // giving six keys in total.
        assertEquals("Start", inputs.get("directive"));
        assertEquals("", inputs.get("app_id"));
        assertEquals(6, inputs.size());
    }

    @Test
    public void clearParameters_emptiesEverySection() {
        MultiModalRequestParam param = fullParam();
        param.clearParameters();
        assertTrue(param.getParameters().isEmpty());
        assertTrue(param.getInputs().isEmpty());
        // After clearing, the parameters, the inputs and the generated JSON are all empty.
        assertFalse(param.getParametersAsJson().keys().hasNext());
    }
}
