// Stand-in for the cloud SDK's request object (com.mitenia.aaml): one REST call to the cloud.
package com.mitenia.aaml;

import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One REST call to the cloud. execute() performs it on the calling thread and returns the result
 * Message; send(handler) performs it on the SDK's background thread and delivers the Message to the
 * handler. what is 0 on success, else 1; arg1 is the HTTP status, or AML_ERROR_UNREACHABLE when the
 * cloud cannot be reached; obj is the JSON text the caller reads (on failure the error body).
 */
public class AylaCall {
    public static final int AML_ERROR_UNREACHABLE = 1110;

    /** Turns a successful response body into the JSON the caller parses. */
    interface Converter {
        String convert(String body);
    }

    /** One thread, so messages arrive in the order the calls were made. */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "aaml");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String mMethod;
    private final String mUrl;
    private final String mBody;
    private final Converter mConverter;
    private boolean mNullOnError;

    AylaCall(String method, String url, String body, Converter converter) {
        mMethod = method;
        mUrl = url;
        mBody = body;
        mConverter = converter;
    }

    /** On failure obj is left null (for callers that parse it as an array either way). */
    AylaCall nullOnError() {
        mNullOnError = true;
        return this;
    }

    public Message execute() {
        Message msg = call();
        if (msg.what != 0 && mNullOnError) {
            msg.obj = null;
        }
        return msg;
    }

    private Message call() {
        Message msg = new Message();
        HttpURLConnection connection = null;
        int status;
        String text;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            String token = AylaUser.currentAuthToken();
            if (token != null) {
                connection.setRequestProperty("Authorization", "auth_token " + token);
            }
            if (mBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(mBody.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            text = in == null ? "" : read(in);
        } catch (IOException e) {
            msg.what = 1;
            msg.arg1 = AML_ERROR_UNREACHABLE;
            msg.obj = errorJson("The cloud service is currently unreachable");
            return msg;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        msg.arg1 = status;
        if (status >= 200 && status < 300) {
            try {
                msg.obj = mConverter == null ? text : mConverter.convert(text);
                msg.what = 0;
            } catch (RuntimeException e) {
                msg.what = 1;
                msg.obj = errorJson("Unexpected response: " + e.getMessage());
            }
        } else {
            msg.what = 1;
            msg.obj = text.isEmpty() ? errorJson("HTTP " + status) : text;
        }
        return msg;
    }

    /** Runs the call off the calling thread and sends the result to handler (if any). */
    public void send(final Handler handler) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Message result = execute();
                if (handler != null) {
                    Message msg = handler.obtainMessage(result.what, result.arg1, result.arg2, result.obj);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    static String errorJson(String error) {
        JsonObject object = new JsonObject();
        object.addProperty("error", error);
        return object.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
