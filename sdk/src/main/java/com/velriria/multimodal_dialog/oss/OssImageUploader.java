/*
 * Uploads one local image file by HTTP PUT to the URL carried in OssParam. All calls share one
 * background thread owned by the lazily created singleton, so uploads run one at a time in call
 * order. Error code 240005 is reported when the path is null, missing or not a regular file. A
 * non-2xx response fails with the HTTP code and message. An exception during the call fails with
 * the unknown-error code. A successful upload reports the upload URL itself.
 */
package com.velriria.multimodal_dialog.oss;

import android.content.Context;

import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.data.TYError;
import com.velriria.multimodal_dialog.util.ConvLog;
import com.velriria.multimodal_dialog.util.FileUtil;

import java.io.File;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a local image to the image store with an HTTP PUT, off the caller's thread.
 */
public class OssImageUploader {
    private static final String TAG = "OssImageUploader";
    private static OssImageUploader instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * A single thread means a slow upload delays every later one, but callbacks never overlap.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    public static synchronized OssImageUploader getInstance() {
        if (instance == null) {
            instance = new OssImageUploader();
        }
        return instance;
    }

    /**
     * Returns at once; the file check, the request and the callback all run on uploadExecutor. A
     * path that exists but names a directory also fails with 240005.
     */
    public void uploadImage(Context context, OssParam ossParam, OssUploadCallBack callBack) {
        uploadExecutor.execute(() -> {
            String filePath = ossParam.getFilePath();
            if (filePath == null || !FileUtil.isExist(filePath) || !new File(filePath).isFile()) {
                callBack.onUploadFailed(new TYError(240005, FileUtil.getMsgWithErrorCode(240005, null) + " " + filePath));
                return;
            }
            String mimeType = URLConnection.guessContentTypeFromName(filePath);
            RequestBody body = RequestBody.create(MediaType.parse(mimeType != null ? mimeType : "image/*"), new File(filePath));
            Request request = new Request.Builder().url(ossParam.getUploadUrl()).put(body).build();
            // try-with-resources closes the response on every path, including an exception thrown
            // from inside a callback. Such an exception is caught below and leads to an
            // onUploadFailed call as well.
            try (Response response = client.newCall(request).execute()) {
                ConvLog.d(TAG, "upload " + filePath + " -> " + response.code());
                if (response.isSuccessful()) {
                    // Success reports the URL that was uploaded to, not anything read from the
                    // response body.
                    callBack.onUploadSuccess(ossParam.getUploadUrl());
                } else {
                    callBack.onUploadFailed(new TYError(response.code(), response.message()));
                }
            } catch (Exception e) {
                ConvLog.e(TAG, "upload failed: " + e);
                callBack.onUploadFailed(new TYError(Constant.TYErrorKey.System.ERROR_CODE_UNKNOWN, e.toString()));
            }
        });
    }
}
