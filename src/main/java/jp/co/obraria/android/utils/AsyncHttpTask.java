package jp.co.obraria.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP POST of form parameters (application/x-www-form-urlencoded, UTF-8) on a background thread.
 * The result goes to the OnResponseReceive listener, if any, on the main thread.
 */
public class AsyncHttpTask {

    /**
     * Result of the request, on the main thread.
     */
    public interface OnResponseReceive {
        /**
         * @param statusCode HTTP status, or -1 when no answer came (the connection failed)
         * @param body the answer's body (of an error status too), or null when no answer came
         */
        void onResponseReceive(int statusCode, String body);
    }

    private final String mUrl;
    private final Map<String, String> mParams;
    private final OnResponseReceive mListener;

    /**
     * @param url where to post
     * @param params form parameters
     * @param listener receives the result; null for none
     */
    public AsyncHttpTask(String url, Map<String, String> params, OnResponseReceive listener) {
        mUrl = url;
        mParams = params;
        mListener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int statusCode = -1;
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                    try {
                        byte[] form = encode(mParams).getBytes("UTF-8");
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8");
                        connection.setFixedLengthStreamingMode(form.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(form);
                        out.close();
                        statusCode = connection.getResponseCode();
                        InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                        body = in == null ? "" : read(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    statusCode = -1;
                    body = null;
                }
                deliver(statusCode, body);
            }
        }).start();
    }

    private void deliver(final int statusCode, final String body) {
        if (mListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onResponseReceive(statusCode, body);
            }
        });
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
