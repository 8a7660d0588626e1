/*
 * Tests ossUploadImg against local HTTP servers. The upload helper turns the callback into a
 * string and waits on it, so each case is one assertion. A success stores the file where a GET
 * serves the same bytes back as image/png, and failures are checked by error key.
 */
package com.velriria.multimodal_dialog.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.MultiModalDialog;
import com.velriria.multimodal_dialog.data.TYError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import loopback.ImageStore;
import loopback.RtcAuthServer;

@RunWith(RobolectricTestRunner.class)
public class OssImageUploaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with short literal arguments; the tests use only ossUploadImg on it.
     */
    private final MultiModalDialog dialog = new MultiModalDialog(app, "u", Constant.ChainMode.WEBSOCKET, "w", "a", Constant.DialogMode.DUPLEX);

    /** Uploads and gives "ok:<url>" or "failed:<code>". */
    private String upload(String filePath, String url) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        dialog.ossUploadImg(app, new OssParam(filePath, url), new OssUploadCallBack() {
            @Override
            public void onUploadSuccess(String imageUrl) {
                result.complete("ok:" + imageUrl);
            }

            @Override
            public void onUploadFailed(TYError error) {
                result.complete("failed:" + error.getKey());
            }
        });
        // Gives up with a TimeoutException after 10 s if neither callback ran.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void ossUploadImg_putsTheImageWhereItIsServedBack() throws Exception {
        ImageStore store = new ImageStore();
        String base = store.start();
        try {
            File image = new File(app.getFilesDir(), "cat.png");
            byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
            Files.write(image.toPath(), bytes);

            // On success, the URL reported is the target URL itself.
            assertEquals("ok:" + base + "/img/cat.png", upload(image.getPath(), base + "/img/cat.png"));
            HttpURLConnection get = (HttpURLConnection) new URL(base + "/img/cat.png").openConnection();
            try (InputStream in = get.getInputStream()) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
            assertEquals("image/png", get.getContentType());
        } finally {
            store.stop();
        }
    }

    @Test
    public void ossUploadImg_reportsAMissingFileAndARefusedUpload() throws Exception {
        // A file that was never written must fail with key 240005.
        assertEquals("failed:240005", upload(new File(app.getFilesDir(), "none.png").getPath(), "http://127.0.0.1:1/x"));

        RtcAuthServer refusing = new RtcAuthServer("k");
        String url = refusing.start();
        try {
            File image = new File(app.getFilesDir(), "dog.jpg");
            Files.write(image.toPath(), new byte[]{1, 2});
            // This server refuses the upload, so the key must start with 405.
            assertTrue(upload(image.getPath(), url + "/img").startsWith("failed:405"));
        } finally {
            refusing.stop();
        }
    }
}
