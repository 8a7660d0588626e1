/*
 * Sends blocking HTTP requests through one shared OkHttp client and turns the response body into a
 * JSONObject. getInstance lazily creates the single ApiCaller. Its constructor picks a logging
 * client with a 30-second read timeout for debug builds, or a default client otherwise. callApi
 * builds the request with createRequestFromHeader and runs it on the calling thread. It returns
 * the parsed body of both successful and failed responses, or null when the call or the parsing
 * throws.
 */
package com.velriria.multimodal_dialog.util;

import android.util.Log;

import com.velriria.multimodal_dialog_sdk.BuildConfig;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class ApiCaller {

    private static final String TAG = "ApiCaller";

    private boolean isLongLog = false;
    private OkHttpClient clientWithTimeout;
    private OkHttpClient client = new OkHttpClient().newBuilder()
            .build();

    private static ApiCaller instance;

    private ApiCaller(){
        // Debug builds log full request and response bodies, with the Authorization header
        // redacted, and use a 30-second read timeout.
        // Release builds keep OkHttp's default client settings.
        if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            logging.redactHeader("Authorization");
            client = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addNetworkInterceptor(logging)
                    .eventListener(new OKEventListener()).build();
        }else {
            client = new OkHttpClient.Builder().build();
        }
    }

    /**
     * Synchronized so that threads racing on the first call still create only one ApiCaller.
     */
    public static synchronized ApiCaller getInstance() {
        if (instance == null) {
            instance = new ApiCaller();
        }
        return instance;
    }



    /**
     * Any method other than exactly "POST" (case-sensitive) gets no body and stays a GET, OkHttp's
     * default. headers must be non-null, and a null value in it throws; both happen before
     * callApi's try, so those exceptions reach the caller. addHeader appends, so a caller's
     * Content-Type is sent next to the built-in one.
     */
    private Request createRequestFromHeader(String url, String method, String jsonData, Map<String, String> headers){
        Request.Builder builder = new Request.Builder().url(url);
        if (Objects.equals(method, "POST")) {
            builder.post(RequestBody.create(MediaType.parse("application/json"), jsonData));
        }
        builder.addHeader("Content-Type", "application-json");
        builder.addHeader("accept", "application/json");
        for (String key : headers.keySet()) {
            builder.addHeader(key, Objects.requireNonNull(headers.get(key)));
        }
        return builder.build();
    }

    public JSONObject callApi(final String url, final String method, final String jsonData, final Map<String, String> headers) {
        JSONObject jsonObject = null;
        Request request = createRequestFromHeader(url, method, jsonData, headers);
        Log.d(TAG, "callApi url: " + url);
        // try-with-resources closes the response, freeing its connection, on every path including
        // the early returns.
        try (Response response = client.newCall(request).execute()) {
            boolean isDebug = BuildConfig.DEBUG;
            if (isDebug) {
                Log.d(TAG, "callApi request headers: " + request.headers());
                Log.d(TAG, "callApi response : " + response);
            }
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    String traceId = response.header("Eagleeye-Traceid");
                    Log.d(TAG, "traceId: " + traceId);
                    // The body can be read only once, so it is kept in a string for both logging
                    // and parsing.
                    String responseData = response.body().string();
                    if (isDebug) {
                        Log.d(TAG, "callApi result: " + responseData);
                    }
                    jsonObject = new JSONObject(responseData);

                }
                return jsonObject;
            } else {
                Log.e(TAG, "callApi error:" + response.code());
                if (response.body() != null) {
                    String errorData = response.body().string();
                    if (isDebug) {
                        Log.e(TAG, "callApi error:" + errorData);
                    }
                    // An error status with a body is still parsed and returned, so callers cannot
                    // tell it from success by the return value alone; a non-JSON error body ends
                    // in the catch and gives null.
                    return new JSONObject(errorData);
                } else {
                    // Thrown only to reach the catch below, which logs it and returns null.
                    throw new Exception("Request failed: " + response.code());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "callApi error2:" + e);
            return null;
        }
    }
}
