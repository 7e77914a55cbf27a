package com.mitenia.aaml;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request to the device service, sent with the signed-in user's token. The body, when
 * given, is JSON text; the success listener gets the response body text.
 */
public class AylaRequest extends Request<String> {
    private static final String CHARSET = "utf-8";
    private static RequestQueue sRequestQueue;
    private static Gson sGson;

    private final Response.Listener<String> mListener;
    private final String mBody;

    public AylaRequest(int method, String url, String body, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mBody = body;
    }

    /**
     * One queue for the app, without a Context and without a disk cache, started on first use.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            sRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sRequestQueue.start();
        }
        return sRequestQueue;
    }

    /**
     * Reads and writes only @Expose fields, by their @SerializedName where given; addresses go
     * through AylaDeviceAddressTypeAdapter so missing keys stay "".
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(AylaDeviceAddress.class, new AylaDeviceAddress.AylaDeviceAddressTypeAdapter())
                    .create();
        }
        return sGson;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        String token = AylaUser.currentAuthToken();
        if (token != null) {
            headers.put("Authorization", "auth_token " + token);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + CHARSET;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mBody == null ? null : mBody.getBytes(Charset.forName(CHARSET));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, CHARSET)));
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
