// Stand-in for the S3 transfer utility (Amazon S3 storage service): an upload sends the file with
// an HTTP PUT to <endpoint>/<bucket>/<key> on a background thread (unsigned), then reports the
// bytes sent and COMPLETED when the server answers 2xx, or onError and FAILED otherwise. As the
// real one, it refuses to start for a file that does not exist (IllegalArgumentException).
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final AmazonS3Client mS3;

    public TransferUtility(AmazonS3 s3, Context context) {
        mS3 = (AmazonS3Client) s3;
    }

    public TransferObserver upload(final String bucket, final String key, final File file) {
        if (file == null || file.isDirectory() || !file.exists()) {
            throw new IllegalArgumentException("Invalid file: " + file);
        }
        final TransferObserver observer = new TransferObserver(sNextId.getAndIncrement());
        observer.state(TransferState.IN_PROGRESS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long total = put(mS3.getEndpoint() + "/" + bucket + "/" + key, file);
                    observer.progress(total, total);
                    observer.state(TransferState.COMPLETED);
                } catch (Exception e) {
                    observer.error(e);
                    observer.state(TransferState.FAILED);
                }
            }
        }).start();
        return observer;
    }

    /** Sends the file and returns the number of bytes sent; throws unless the answer is 2xx. */
    private long put(String url, File file) throws IOException {
        ClientConfiguration config = mS3.getClientConfiguration();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(config.getConnectionTimeout());
            connection.setReadTimeout(config.getSocketTimeout());
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            long sent = 0;
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    sent += n;
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("upload answered HTTP " + code);
            }
            return sent;
        } finally {
            connection.disconnect();
        }
    }
}
