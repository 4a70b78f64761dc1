/*
 * Downloads one resource from a URL to a file path on a background thread and hands the transfer
 * to a helper that is created in the constructor. run() sets up the helper (external save
 * directory, URL, file path, and the launcher's user agent) and then starts the download. Any
 * exception is logged under the thread name and recorded through Consts.saveException instead of
 * being propagated. cancel() may be called from another thread and is forwarded to the same
 * helper.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.download.ResourceDownloadHelper;

import org.apache.http.HttpException;

public class DownloadThread extends Thread {
    private Context context;
    private String zipUrl;
    private String filePath;
    private final ResourceDownloadHelper mHelper;

    public DownloadThread(Context context, String zipUrl, String filePath) {
        this.context = context;
        this.zipUrl = zipUrl;
        this.filePath = filePath;
        this.mHelper = new ResourceDownloadHelper(context);
    }

    /**
     * Cancels the download, also when the thread has not started it yet.
     */
    public void cancel() {
        if (mHelper != null) mHelper.cancel();
    }

    @Override
    public void run() {
        mHelper.setSaveDir(ResourceDownloadHelper.SaveDir.SAVE_DIR_EXTERNAL);
        // Exceptions from setup or download end the thread without rethrowing. The catches run
        // from most specific to Exception, so the log prefix names the narrowest matching type.
        try {
            mHelper.setUrl(zipUrl);
            mHelper.setFilePath(filePath);
            // The user agent is read when the thread runs, not when it is constructed.
            mHelper.setUserAgent(CyLauncherManager.getInstance().getUserAgent());
            mHelper.download();
        } catch (MalformedURLException e) {
            DLog.e(this.getName().toString(), "MalformedURLException: " + e.toString()); //$NON-NLS-1$
            Consts.saveException(e);
        } catch (HttpException e) {
            DLog.e(this.getName().toString(), "HttpException: " + e.toString()); //$NON-NLS-1$
            Consts.saveException(e);
        } catch (IOException e) {
            DLog.e(this.getName().toString(), "IOException: " + e.toString()); //$NON-NLS-1$
            Consts.saveException(e);
        } catch (Exception e) {
            DLog.e(this.getName().toString(), "Exception: " + e.toString()); //$NON-NLS-1$
            Consts.saveException(e);
        }
    }
}
