/*
 * Performs the SDK's HTTP calls through HttpURLConnection inside RequestTask, a BackgroundTask,
 * and hands each result to a SuccessListener or an ErrorListener. Before a request runs,
 * onPreExecute resends every conversion stored in the "pending_conversion" shared preferences,
 * each in its own task, and deletes an entry once its POST gets HTTP 200. doInBackground then
 * calls fetch, which sets the timeouts and headers, writes any body, follows one redirect and
 * unwraps gzip. It returns either a decoded Bitmap or text from readBody. fetch stores
 * responseCode and responseHeaders on the task; readBody takes its charset from those headers
 * through flattenHeaders and getCharset, and onPostExecute picks the listener from the code.
 */
package com.dorvero.android.ads.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class NetworkRequest {

    public interface SuccessListener<T> {
        public void onSuccess(T response, Map<String, String> headers);
    }

    /**
     * The error is the HTTP status code boxed as an Integer, and it is 0 when no status was ever
     * read.
     */
    public interface ErrorListener {
        public void onError(Object error);
    }

    /**
     * Takes the charset from the Content-Type parameters after the first ";", e.g. "text/html;
     * charset=UTF-8" gives "UTF-8". The header name may also come in lower case, as HTTP/2 sends
     * it. The parameter match is case-sensitive and quotes are kept, and with no usable parameter
     * it falls back to ISO-8859-1.
     */
    public static String getCharset(Map<String, String> headers) {
        String contentTypeHeader = headers.get("Content-Type");
        if (contentTypeHeader == null) {
            contentTypeHeader = headers.get("content-type");
        }
        if (contentTypeHeader != null) {
            String[] params = contentTypeHeader.split(";");
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=");
                if (pair.length == 2) {
                    if (pair[0].equals("charset")) {
                        return pair[1];
                    }
                }
            }
        }
        return "ISO-8859-1";
    }

    /**
     * Keeps only the first value listed for each header name, so two Set-Cookie values yield just
     * the first. A null map gives an empty map, which lets getCharset look headers up without a
     * null check.
     */
    private Map<String, String> flattenHeaders(Map<String, List<String>> multiValuedHeaders) {
        Map<String, String> singleValueHeaders = new HashMap<>();
        if (multiValuedHeaders != null) {
            for (Iterator<String> iter = multiValuedHeaders.keySet().iterator(); iter.hasNext(); ) {
                String name = iter.next();
                singleValueHeaders.put(name, multiValuedHeaders.get(name).get(0));
            }
        }
        return singleValueHeaders;
    }

    /**
     * Both -1 and 1 give POST. Any code outside -1 to 7 throws IllegalStateException, which fetch
     * catches like any other failure, returning null.
     */
    public String getHttpMethod(int method) {
        switch (method) {

            case -1:
                return "POST";
            case 0:
                return "GET";
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            case 4:
                return "HEAD";
            case 5:
                return "OPTIONS";
            case 6:
                return "TRACE";
            case 7:
                return "PATCH";
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    public class RequestTask extends BackgroundTask<String, Void, Object> {
        final int timeoutMillis;
        private final int method;
        private final String url;
        private final SuccessListener successListener;
        private final ErrorListener errorListener;
        Map<String, String> requestHeaders;
        private String postBody = null;
        /**
         * Stays null if the request fails before the response stream opens.
         */
        private Map<String, List<String>> responseHeaders;
        /**
         * Stays 0 until a status is read, so an early failure such as a bad URL reaches the error
         * listener as 0.
         */
        private int responseCode;
        private Context context;
        private SharedPreferences prefs;
        private boolean decodeAsBitmap = false;

        /**
         * A timeout of 0 selects the 20-second default, and any other value is taken as seconds,
         * so 5 gives 5000 ms. Values above 2,147,483 overflow the int. The stored context is the
         * one VmaxSdk.getInstance() returns.
         */
        public RequestTask(int method, String url, SuccessListener successListener, ErrorListener errorListener, Map<String, String> requestHeaders, int timeout, Context cntx) {
            this.method = method;
            this.url = url;
            this.successListener = successListener;
            this.errorListener = errorListener;
            this.requestHeaders = requestHeaders;
            this.context = VmaxSdk.getInstance().getApplicationContext();
            if (timeout == 0) {
                this.timeoutMillis = 20000;
            } else {
                this.timeoutMillis = timeout * 1000;
            }
        }

        /**
         * Uses the fixed 20-second timeout and sends neither request headers nor a body, because
         * requestHeaders and postBody stay null.
         */
        public RequestTask(int method, String url, SuccessListener<Bitmap> successListener, ErrorListener errorListener, boolean decodeAsBitmap, Context cntx) {
            this.method = method;
            this.url = url;
            this.successListener = successListener;
            this.errorListener = errorListener;
            timeoutMillis = 20000;
            this.decodeAsBitmap = decodeAsBitmap;
            this.context = VmaxSdk.getInstance().getApplicationContext();
        }

        public RequestTask(int method, String url, String postBody, SuccessListener successListener, ErrorListener errorListener, Map<String, String> requestHeaders, int timeout, Context cntx) {
            this.method = method;
            this.url = url;
            this.postBody = postBody;
            this.successListener = successListener;
            this.errorListener = errorListener;
            this.requestHeaders = requestHeaders;
            this.context = VmaxSdk.getInstance().getApplicationContext();
            if (timeout == 0) {
                this.timeoutMillis = 20000;
            } else {
                this.timeoutMillis = timeout * 1000;
            }
        }


        /**
         * Any exception inside the try makes fetch return null, while the stored responseCode
         * still tells what happened. For a 404, for example, responseCode becomes 404 and
         * getInputStream throws, so fetch returns null and onPostExecute calls onError(404). Only
         * an IOException from closing the stream in the finally block can leave fetch.
         */
        private Object fetch(String address) throws IOException {
            InputStream is = null;
            HttpURLConnection connection = null;
            Object adContent = null;
            try {
                connection = (HttpURLConnection) (new URL(UrlUtils.rewriteHost(address)).openConnection());
                connection.setReadTimeout(timeoutMillis);
                connection.setConnectTimeout(timeoutMillis);
                connection.setInstanceFollowRedirects(true);

                if (requestHeaders != null) {
                    // Headers go on before the method is set and before any output is opened,
                    // because HttpURLConnection rejects setRequestProperty once it is connected.
                    for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                connection.setRequestMethod(getHttpMethod(method));

                connection.setDoInput(true);
                // Open communications link (network traffic occurs here).
                if (postBody != null) {
                    // getOutputStream opens the connection, so the body is sent before the status
                    // is read below. The writer uses the platform default charset.
                    connection.setDoOutput(true);
                    OutputStreamWriter out = new OutputStreamWriter(
                            connection.getOutputStream());
                    out.write(postBody);
                    out.flush();

                }
                int status = connection.getResponseCode();
                boolean redirect = false;
                // Only 301, 302 and 303 are followed by hand, and only once. The second connection
                // gets the timeouts of the first, but none of its headers, method or body.
                if (status != HttpURLConnection.HTTP_OK) {

                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = connection.getHeaderField("Location");
                    Utility.showDebugLog("vmax", "Redirected ... " + newUrl);
                    // open the new connnection again
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(UrlUtils.rewriteHost(newUrl))
                            .openConnection();
                    connection.setReadTimeout(timeoutMillis);
                    connection.setConnectTimeout(timeoutMillis);

                }
                // For a request that was not redirected, the connection is already open from
                // getResponseCode and connect does nothing; for a redirected one it opens the new
                // connection.
                connection.connect();
                responseCode = connection.getResponseCode();
                Utility.showDebugLog("vmax", "Requested URL HTTP statusCode = " + responseCode);
                is = connection.getInputStream();
                responseHeaders = connection.getHeaderFields();
                if (connection.getContentEncoding() != null && connection.getContentEncoding().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }

                // responseHeaders must be set before this point because readBody looks up the
                // charset in them. A body that BitmapFactory cannot decode comes back as a null
                // Bitmap.
                adContent =decodeAsBitmap ? BitmapFactory.decodeStream(is) : readBody(is);
                is.close();

            } catch (Exception e) {
                return null;
            } finally {
                if (is != null) {
                    is.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return adContent;
        }

        @Override
        protected Object doInBackground(String... urls) {
            try {
                return fetch(url);
            } catch (Exception ee) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        /**
         * The whole body is decoded with the response charset, or with ISO-8859-1 when
         * Content-Type names none. An unknown or quoted charset name throws
         * UnsupportedEncodingException, which fetch turns into null.
         */
        public String readBody(InputStream input) throws IOException, UnsupportedEncodingException {
            return new String(readFully(input), getCharset(flattenHeaders(responseHeaders)));
        }


        @Override
        protected void onPreExecute() {
            // Pending conversions are read again by every RequestTask, so an entry left behind
            // after a failed POST is retried by the next request. Any exception here is swallowed,
            // and entries later in the loop are not started.
            try {
                if (context != null) {

                        // From Honeycomb on, MODE_MULTI_PROCESS makes the file reload from disk,
                        // so entries written by another process are seen.
                        prefs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? context.getSharedPreferences("pending_conversion", Context.MODE_MULTI_PROCESS)
                                : context.getSharedPreferences("pending_conversion", Context.MODE_PRIVATE);

                    Map<String, ?> preferenceMap = prefs.getAll();
                    if (preferenceMap.size() < 1)
                        Utility.showDebugLog("vmax", "No pending request for Rewarded Conversion");
                    for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
                        final String key = entry.getKey();
                        // Each stored value must parse as a JSON object holding requestData and
                        // conversionURL. If a value is malformed or lacks either key, it throws
                        // and ends the loop.
                        final JSONObject dataObj = new JSONObject(entry.getValue().toString());
                        final String requestData = dataObj.getString("requestData");
                        final String conversionUrl = dataObj.getString("conversionURL");
                        // key and prefs are captured so that the entry can be removed after its
                        // own POST finishes.
                        new BackgroundTask<Void, Void, Void>() {
                            // Each entry's task keeps its own outcome.
                            private boolean conversionSucceeded = false;

                            @Override
                            protected Void doInBackground(Void... voids) {
                                HttpURLConnection con = null;
                                try {
                                    con = (HttpURLConnection) (new URL(UrlUtils.rewriteHost(conversionUrl)).openConnection());
                                    con.setReadTimeout(20000);
                                    con.setConnectTimeout(20000);
                                    con.setInstanceFollowRedirects(true);
                                    con.setRequestMethod("POST");
                                    con.setDoInput(true);

                                    if (requestData != null) {
                                        con.setDoOutput(true);
                                        OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
                                        out.write(requestData);
                                        out.flush();
                                    }
                                    con.connect();
                                    int responseCode = con.getResponseCode();
                                    Utility.showDebugLog("vmax", "Converion Requested URL HTTP statusCode = " + responseCode);
                                    // Only status 200 counts. Any other status, or an exception,
                                    // leaves the entry stored for a later retry.
                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        conversionSucceeded = true;
                                    }
                                } catch (Exception e) {
                                    return null;
                                } finally {
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // apply writes the removal to disk asynchronously.
                                if (conversionSucceeded) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove(key);
                                    editor.apply();
                                } else {
                                    Utility.showDebugLog("vmax", "Conversion request failed");
                                }
                            }
                        }.execute();
                    }
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPostExecute(Object response) {
            // Only exactly 200 counts as success, so a 204 goes to the error listener even though
            // a body was read. A 200 whose body failed to decode reaches onSuccess with a null
            // response.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (this.successListener != null) {
                    this.successListener.onSuccess(response, flattenHeaders(responseHeaders));
                }
            } else {
                if (this.errorListener != null) {
                    this.errorListener.onError(responseCode);
                }
            }
        }

    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, so the whole body
     * is held at once. An empty stream gives an empty array.
     */
    public byte[] readFully(InputStream is) throws IOException
    {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = -1;
        while ((read = is.read(buffer)) != -1)
        {
            bytestream.write(buffer, 0, read);
        }

        return bytestream.toByteArray();
    }

    /**
     * A click-through hit: a RequestTask that sends the given user agent as its User-Agent header.
     */
    public class ClickRequest extends RequestTask {
        /**
         * A null user agent sends no request headers at all.
         */
        public ClickRequest(int method, String url, SuccessListener successListener, ErrorListener errorListener, String userAgent, int timeout, Context cntx) {
            super(method, url, successListener, errorListener,
                    userAgent == null ? null : Collections.singletonMap("User-Agent", userAgent), timeout, cntx);
        }
    }
}
