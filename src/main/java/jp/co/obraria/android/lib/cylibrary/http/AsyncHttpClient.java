/*
 * Sends form POSTs without blocking the caller: post copies the body, user agent and headers on
 * the calling thread, then a new thread opens an HttpURLConnection, writes the body and reads
 * status, headers and body. The handler call is posted to the main looper, onSuccess for 2xx and
 * onFailure for any other status or an IOException. A setUserAgent or addHeader call affects only
 * requests started after it, since each post takes its own copy.
 */
package jp.co.obraria.android.lib.cylibrary.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP client: each request runs on its own background thread with HttpURLConnection, and the handler
 * is called on the main thread.
 */
public class AsyncHttpClient {

    /**
     * Thirty seconds, applied separately to connecting and to each read, so a slow answer can take
     * longer than this in total.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    private String mUserAgent;
    /**
     * Insertion order is kept, so headers are set on the connection in the order they were added.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    /**
     * Bound to the main looper whatever thread builds the client, so handler calls always land on
     * the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * Adds a header sent with every request of this client. A name added twice keeps the last value.
     */
    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * POSTs the params form-encoded (UTF-8) to url.
     */
    public void post(final String url, RequestParams params, final AsyncHttpResponseHandler handler) {
        // Encoded here, before the thread starts, so later put calls on params do not change this
        // request; null params give an empty body of length 0.
        final byte[] body = (params == null ? "" : params.toFormString()).getBytes(StandardCharsets.UTF_8);
        final String userAgent = mUserAgent;
        // A snapshot, so addHeader during a request neither changes it nor touches the map the
        // worker iterates.
        final Map<String, String> headers = new LinkedHashMap<String, String>(mHeaders);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(TIMEOUT_MILLIS);
                    conn.setReadTimeout(TIMEOUT_MILLIS);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Custom headers are set after this, and setRequestProperty replaces, so a
                    // header named User-Agent or Content-Type overrides these.
                    if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // Sends Content-Length instead of buffering; it must come before
                    // getOutputStream, and exactly body.length bytes must be written.
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }

                    final int status = conn.getResponseCode();
                    final Header[] responseHeaders = toHeaders(conn.getHeaderFields());
                    // getInputStream throws for 4xx and 5xx, so the error stream is read instead;
                    // it may be null, which readAll turns into an empty array.
                    final byte[] responseBody = readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    if (status >= 200 && status < 300) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onSuccess(status, responseHeaders, responseBody);
                            }
                        });
                    } else {
                        // Made up so onFailure always gets a non-null error for a non-2xx status,
                        // for example "HTTP status 404".
                        final IOException error = new IOException("HTTP status " + status);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onFailure(status, responseHeaders, responseBody, error);
                            }
                        });
                    }
                } catch (final IOException e) {
                    // Connect failures, timeouts and a malformed URL all arrive as IOException,
                    // reported as status 0 with no headers or body.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(0, null, null, e);
                        }
                    });
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Flattens each value of a repeated header into its own entry, so two Set-Cookie values become
     * two Headers.
     */
    private static Header[] toHeaders(Map<String, List<String>> fields) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // The status line comes under a null name.
            if (field.getKey() == null) continue;
            for (String value : field.getValue()) {
                headers.add(new BasicHeader(field.getKey(), value));
            }
        }
        return headers.toArray(new Header[0]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
