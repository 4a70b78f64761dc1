/*
 * Runs the zip download of a page on a worker thread behind a cancelable progress dialog, once the
 * user agrees in an alert. The worker starts the downloader thread and joins it. It then checks
 * the saved zip's SHA-1 against the expected hash and unzips the zip. Last, it posts back to the
 * WebView to dismiss the progress dialog and load the next URL.
 */
package jp.co.obraria.android.lib.social.file;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;

/**
 * Asks whether to download a zip of the page's files. On yes it downloads the zip into the app's
 * external files directory, checks its SHA-1, unzips it there, and loads the redirect URL in the
 * WebView, or the error URL when any step fails. Call on the UI thread.
 */
public class DialogManager {
    private Context mContext;
    private WebView mWebView;
    private String mMessage;
    private String mUrl;
    private String mRedirect;
    private String mError;
    private String mHash;

    public DialogManager(Context context, WebView webView, String message, String url, String redirect, String error, String hash) {
        mContext = context;
        mWebView = webView;
        mMessage = message;
        mUrl = url;
        mRedirect = redirect;
        mError = error;
        mHash = hash;
    }

    public void startDownloadDialog() {
        new AlertDialog.Builder(mContext)
                .setMessage(mMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void startDownload() {
        // The text after the last '/' becomes the zip name; for example, a url ending in
        // /files/pack.zip gives pack.zip. The hash check then looks for that name under
        // destinationDir.
        final String[] urlSplited = mUrl.split("/");
        final String zipFileName = urlSplited[urlSplited.length - 1];
        final String destinationDir = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;
        final DownloadThread downloader = new DownloadThread(mContext, mUrl, zipFileName);

        final ProgressDialog progress = new ProgressDialog(mContext);
        // Cancelling the progress dialog (for example with the back key) only tells the downloader
        // to stop. The worker still finishes its join and hash check, then posts the result.
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel();
            }
        });
        progress.show();

        // The join runs on a separate thread so the UI thread never blocks while the download
        // runs.
        new Thread() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    downloader.start();
                    downloader.join();
                    String hash = Utils.getSha1Hash(destinationDir + zipFileName);
                    // Because && short-circuits, unzipping runs only after a non-null hash has
                    // matched case-insensitively. A missing or wrong zip is never extracted and
                    // leads to the error URL.
                    success = hash != null && hash.equalsIgnoreCase(mHash) && Utils.unZip(zipFileName, destinationDir);
                } catch (InterruptedException e) {
                    Consts.saveException(e);
                }
                final String nextUrl = success ? mRedirect : mError;
                // Dismissing the dialog and loading a URL must happen on the UI thread, hence the
                // post through the WebView.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        mWebView.loadUrl(nextUrl);
                    }
                });
            }
        }.start();
    }
}
