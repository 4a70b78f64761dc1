package jp.co.obraria.android.lib.social.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;

import org.apache.http.HttpException;

/**
 * Downloads one URL with an HTTP GET into a file. A relative file path is taken from the save
 * directory; an absolute one is used as it is.
 */
public class ResourceDownloadHelper {

    public enum SaveDir {
        /** the app's external files directory */
        SAVE_DIR_EXTERNAL
    }

    public enum ResDownloadErrorValue {
        NON_ERROR, HTTP_ERROR, INPUT_OUTPUT_ERROR, UNKNOWN_ERROR
    }

    private Context mContext;
    private SaveDir mSaveDir = SaveDir.SAVE_DIR_EXTERNAL;
    private URL mUrl;
    private String mFilePath;
    private String mUserAgent;
    private volatile boolean mCancelled = false;

    public ResourceDownloadHelper(Context context) {
        mContext = context;
    }

    public void setSaveDir(SaveDir saveDir) {
        mSaveDir = saveDir;
    }

    public void setUrl(String url) throws MalformedURLException {
        mUrl = new URL(url);
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * Stops a running download; download() then throws InterruptedIOException. Interrupting the
     * downloading thread does the same.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * @return NON_ERROR when the whole body is written to the file
     * @throws HttpException when the server answers other than 200
     * @throws IOException when the connection or the file fails, or the download is cancelled
     */
    public ResDownloadErrorValue download() throws HttpException, IOException {
        File file = new File(mFilePath);
        if (!file.isAbsolute()) {
            file = new File(getSaveDirPath(), mFilePath);
        }
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        try {
            if (mUserAgent != null) {
                connection.setRequestProperty("User-Agent", mUserAgent);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException("HTTP status " + status + " for " + mUrl);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    if (mCancelled || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("download cancelled: " + mUrl);
                    }
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        return ResDownloadErrorValue.NON_ERROR;
    }

    private String getSaveDirPath() {
        // SAVE_DIR_EXTERNAL is the only save directory.
        return String.valueOf(FileUtil.getExternalStoragePackageDataDir(mContext, true));
    }
}
