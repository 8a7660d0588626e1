/*
 * One test for each helper in the util package, run under Robolectric: HTTP calls, leveled
 * logging, directory and error-message helpers, stereo splitting, I420 scaling, JSON merging,
 * system bars and a counter. Log output is read back through ShadowLog, and tearDown resets the
 * static log level.
 */
package com.velriria.multimodal_dialog.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Map;

import loopback.RtcAuthServer;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @After
    public void tearDown() {
        // The log level is static, and convLog_printsOnlyAtOrAboveItsLevel changes it.
        ConvLog.setLogLevel(ConvLog.INFO);
    }

    @Test
    public void callApi_givesTheParsedBodyOnSuccessAndOnErrorAndNullWhenUnreachable() throws Exception {
        RtcAuthServer server = new RtcAuthServer("good-key");
        String url = server.start();
        try {
            String body = new JSONObject().put("input", new JSONObject().put("app_id", "app-1")).toString();
            JSONObject ok = ApiCaller.getInstance().callApi(url, "POST", body, Map.of("Authorization", "Bearer good-key"));
            assertEquals("app-1", ok.getJSONObject("output").getString("app_id"));
            // A wrong key still yields the parsed error body, with error_code 401, rather than
            // null.
            JSONObject refused = ApiCaller.getInstance().callApi(url, "POST", body, Map.of("Authorization", "Bearer bad"));
            assertEquals(401, refused.getInt("error_code"));
        } finally {
            server.stop();
        }
        // Once the server has stopped, the call gives null.
        assertNull(ApiCaller.getInstance().callApi(url, "POST", "{}", Map.of()));
    }

    @Test
    public void convLog_printsOnlyAtOrAboveItsLevel() {
        ConvLog.setLogLevel(ConvLog.WARN);
        ConvLog.d("T", "debug");
        ConvLog.w("T", "warn");
        // The one-argument form logs under a tag of its own, so it is found among all logs by
        // message.
        ConvLog.e("caller tag");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("warn", ShadowLog.getLogsForTag("T").get(0).msg);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("caller tag")));

        ConvLog.setLogLevel(ConvLog.NOTHING);
        ConvLog.e("T", "error");
        // At NOTHING even an error is dropped, so the count stays at the one warning.
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
    }

    @Test
    public void fileUtil_createsDirectoriesAndNamesErrorCodes() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a/b");
        // 0 when the folders are made, 1 when they already exist, and -1 when a regular file
        // stands in the path.
        assertEquals(0, FileUtil.createDir(dir.getPath()));
        assertEquals(1, FileUtil.createDir(dir.getPath()));
        File file = new File(dir, "f");
        assertTrue(file.createNewFile());
        assertEquals(-1, FileUtil.createDir(new File(file, "sub").getPath()));
        assertTrue(FileUtil.isExist(file.getPath()));
        assertFalse(FileUtil.isExist(new File(dir, "none").getPath()));

        // The message depends on the second argument, and an unknown code gets the generic prefix.
        assertTrue(FileUtil.getMsgWithErrorCode(240005, "init").contains("初始化参数"));
        assertTrue(FileUtil.getMsgWithErrorCode(240005, null).contains("传入参数无效"));
        assertTrue(FileUtil.getMsgWithErrorCode(1, null).startsWith("错误码:1 未知错误信息"));
    }

    @Test
    public void audioUtil_splitsStereoIntoItsChannels() {
        // Interleaved 16-bit stereo uses 4-byte frames: channel 0 takes bytes 0-1 of each frame
        // and channel 1 takes bytes 2-3, giving {1,2,5,6} and {3,4,7,8}.
        byte[] stereo = {1, 2, 3, 4, 5, 6, 7, 8};
        assertArrayEquals(new byte[]{1, 2, 5, 6}, AudioUtil.seperateStereoAudioBuf(stereo, 0));
        assertArrayEquals(new byte[]{3, 4, 7, 8}, AudioUtil.seperateStereoAudioBuf(stereo, 1));
    }

    @Test
    public void imgScaler_scalesEachI420Plane() {
        // 4x4 I420 is 16 luma bytes, then 4 U and 4 V.
        byte[] src = new byte[24];
        for (int i = 0; i < 16; i++) {
            src[i] = (byte) i;
        }
        for (int i = 0; i < 4; i++) {
            src[16 + i] = (byte) (100 + i);
            src[20 + i] = (byte) (50 + i);
        }
        // Scaling to 2x2 takes luma at rows and columns 0 and 2 (values 0, 2, 8, 10), then one U
        // sample (100) and one V sample (50).
        assertArrayEquals(new byte[]{0, 2, 8, 10, 100, 50}, ImgScaler.scaleYuv420p(src, 4, 4, 2, 2));
    }

    @Test
    public void jsonMerge_replacesAndAddsKeys() throws Exception {
        JSONObject base = new JSONObject().put("a", 1).put("b", 2);
        JSONObject merged = JsonUtilKt.merge(base, new JSONObject().put("b", 3).put("c", 4));
        // merge changes base in place: b is overwritten with 3 and c is added.
        assertSame(base, merged);
        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", merged.toString());
    }

    @Test
    public void deviceUtil_makesTheSystemBarsTransparent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceUtil.setStatusBarColor(activity);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        assertTrue(DeviceUtil.getStatusBarHeight(activity) >= 0);
    }

    @Test
    public void safeCounter_neverGoesBelowZero() {
        SafeCounter counter = new SafeCounter();
        // Decrementing at zero stays at zero, so the count then goes 1, 2, 1.
        counter.decrement();
        counter.increment();
        counter.increment();
        counter.decrement();
        assertEquals(1, counter.getCount());
    }
}
