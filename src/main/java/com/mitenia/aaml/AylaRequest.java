/*
 * Sends JSON requests to the device service through Volley and hands back the response body as
 * text. A request added to the queue from getRequestQueue is performed by UrlConnectionNetwork,
 * which reads the request's headers, body and content type, does the HTTP exchange and turns the
 * status into either a NetworkResponse or a VolleyError. On success parseNetworkResponse decodes
 * the bytes and deliverResponse passes the text to the listener. getGson gives one shared Gson for
 * turning model objects to and from that text.
 */
package com.mitenia.aaml;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Volley request to the device service, sent with the signed-in user's token. The body, when
 * given, is JSON text; the success listener gets the response body text.
 */
public class AylaRequest extends Request<String> {
    /**
     * Used both to encode the request body and as the fallback charset when a response names none.
     */
    private static final String CHARSET = "utf-8";
    /**
     * Both are created lazily in their synchronized getters, so every caller shares one instance.
     */
    private static RequestQueue sRequestQueue;
    private static Gson sGson;

    /**
     * Called on delivery with the decoded body; errors go to the error listener that Request
     * holds.
     */
    private final Response.Listener<String> mListener;
    /**
     * May be null, in which case no body is sent and no Content-Type header is set.
     */
    private final String mBody;

    public AylaRequest(int method, String url, String body, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mBody = body;
    }

    /**
     * One queue for the app, without a Context and without a disk cache, started on first use.
     * Its network is UrlConnectionNetwork below: Volley's BasicNetwork and HurlStack need the
     * legacy org.apache.http classes, which are not on every platform.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            // With NoCache nothing is stored, so each request reaches the network.
            sRequestQueue = new RequestQueue(new NoCache(), new UrlConnectionNetwork());
            // start launches the queue's dispatcher threads; requests added before it would not
            // run.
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
        // The token is read when the network asks for headers, not when the request is built; with
        // no token the request goes out without Authorization.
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
        // A null body returns null, which UrlConnectionNetwork takes as no body to write.
        return mBody == null ? null : mBody.getBytes(Charset.forName(CHARSET));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // parseCharset reads the charset parameter of Content-Type and falls back to utf-8, so a
        // response marked charset=ISO-8859-1 is decoded as Latin-1.
        String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, CHARSET)));
        // The cache entry built from the headers is passed along, but NoCache never keeps it.
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley runs this through its delivery, on the main thread for a queue built this way.
        mListener.onResponse(response);
    }

    /**
     * Performs a request with HttpURLConnection. Non-2xx answers become Volley's errors as its own
     * network reports them: AuthFailureError for 401/403, ClientError for other 4xx, ServerError
     * otherwise; no connection gives NoConnectionError, a timeout TimeoutError.
     */
    private static class UrlConnectionNetwork implements Network {
        /**
         * Indexed by Volley's Request.Method constants, GET 0 through PATCH 7, so this order must
         * match them.
         */
        private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            long start = System.currentTimeMillis();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                // DEPRECATED_GET_OR_POST is -1 and would index outside METHODS, so it is sent as
                // GET.
                int method = request.getMethod() == Method.DEPRECATED_GET_OR_POST ? Method.GET : request.getMethod();
                connection.setRequestMethod(METHODS[method]);
                // The request's timeout bounds both connecting and each read; exceeding either
                // throws SocketTimeoutException.
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                connection.setUseCaches(false);
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    // Content-Type is set here, not in getHeaders, and only when a body is
                    // written; setDoOutput must come before getOutputStream.
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }
                int status = connection.getResponseCode();
                // At 400 and above HttpURLConnection gives the body only through getErrorStream,
                // which can be null when there is none; that case yields an empty array.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] data = in == null ? new byte[0] : read(in);
                List<Header> headers = new ArrayList<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // HttpURLConnection lists the status line under a null key, which is skipped
                    // so only real headers are kept.
                    if (header.getKey() != null) {
                        for (String value : header.getValue()) {
                            headers.add(new Header(header.getKey(), value));
                        }
                    }
                }
                // notModified is false because no cache validation is done; the time covers
                // connecting, sending and reading.
                NetworkResponse response = new NetworkResponse(status, data, false,
                        System.currentTimeMillis() - start, headers);
                // A 1xx, or a 3xx that HttpURLConnection did not follow itself, falls through to
                // ServerError.
                if (status >= 200 && status < 300) {
                    return response;
                }
                if (status == 401 || status == 403) {
                    throw new AuthFailureError(response);
                }
                if (status >= 400 && status < 500) {
                    throw new ClientError(response);
                }
                throw new ServerError(response);
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is an IOException, so this catch must stay before the one
                // below or timeouts would be reported as NoConnectionError.
                throw new TimeoutError();
            } catch (IOException e) {
                // Any other I/O failure, including a malformed URL, is reported as no connection;
                // the VolleyErrors thrown above are not IOExceptions and pass through both catches
                // unchanged.
                throw new NoConnectionError(e);
            } finally {
                if (connection != null) {
                    // Runs on success and on every error path, releasing the connection.
                    connection.disconnect();
                }
            }
        }

        /**
         * Copies the stream to its end in 4096-byte chunks, then closes it.
         */
        private static byte[] read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
    }
}
