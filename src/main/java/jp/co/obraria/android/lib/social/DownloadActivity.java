/*
 * Drives a blocking resource-update screen: on resume it either plays an opening video once, or
 * fetches a version JSON and asks the user to accept a download whose size is summed from that
 * JSON. Accepting starts a task that downloads each pending zip to the external data directory,
 * unzips it, and stores per category the zip_created_at of the last finished entry, so later runs
 * resume after it. Both tasks poll a ResourceDownloadThread and are cancelled in onPause, which
 * also releases the looping sound. Success stores the resource hash and opens the main activity
 * after a delay; failure offers the splash screen or a retry.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManager;
import jp.co.obraria.android.lib.social.download.ResourceDownloadThread;
import jp.co.obraria.android.lib.social.file.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リソースダウンロードしているUIを表すActivity
 *
 */
public class DownloadActivity extends Activity {

    /**
     * URL of the version JSON, read from the "resourceUrl" extra; onResume passes it to
     * downloadVersionControlFile on every resume that does not play the video.
     */
    private String mResourceUrl = null;

    /**
     * Hash from the "resource_hash" extra; it is written to the "resource_hash" preferences only
     * after every queued zip has been downloaded and unzipped.
     */
    private String mResourceHashValue = null;

    /**
     * External package data directory with a trailing separator, so zip file names can be appended
     * directly to build target paths.
     */
    private String mExternalAppPath;

    /**
     * Set only by a successful zip task; onActivityResult then uses it to move on to the main
     * activity when a result other than a finished video arrives.
     */
    private boolean isFinishDownload = false;

    /**
     * Sum in bytes of zip_size over the pending entries; it is reset when the list is built and
     * reduced by each finished file's length, so progress is measured against what remains.
     */
    private long totalSizeToDownloaded = 0;

    /**
     * Decimal unit, so each step up in the size dialog divides by 1000, not 1024.
     */
    private static final long DOWNLOAD_DATA_UNIT_SIZE = 1000;

    private static final long DOWNLOAD_DATA_UNIT_SIZE_GB = DOWNLOAD_DATA_UNIT_SIZE * DOWNLOAD_DATA_UNIT_SIZE * DOWNLOAD_DATA_UNIT_SIZE;

    private static final long DOWNLOAD_DATA_UNIT_SIZE_MB = DOWNLOAD_DATA_UNIT_SIZE * DOWNLOAD_DATA_UNIT_SIZE;

    private static final long DOWNLOAD_DATA_UNIT_SIZE_KB = DOWNLOAD_DATA_UNIT_SIZE;

    /**
     * Public static flag set to true when the user declines the download in the size dialog, just
     * before the disable-voice request is posted.
     */
    public static boolean callVoiceOffApiFlag = false;

    /**
     * "app_setting" preferences; played_movie_key here keeps the opening video coming back until
     * one play ends with RESULT_OK.
     */
    private SharedPreferences mAppSettingPrefs;

    /**
     * "download_setting" preferences mapping each entry of Consts.DOWNLOAD_KEY_ARRAY to the
     * zip_created_at of the last zip finished in that category.
     */
    private SharedPreferences mDownloadreSettingPref;

    private WebView mWebView;

    private ProgressBar progressBar;

    private TextView downloadCountTextView;

    /**
     * Looping background sound, created by playDownloadingSounds and stopped, released and nulled
     * in onPause.
     */
    private MediaPlayer mBgmMP = null;

    /**
     * Kept so onPause can cancel the running task; each call that starts a task replaces the
     * reference.
     */
    private AsyncTask<String, Integer, Boolean> mJsonDownloadTask = null;

    private AsyncTask<String, Integer, Boolean> mZipDownloadTask = null;

    /**
     * Cleared by each navigation this screen starts itself (video, splash, main), so onPause
     * registers the local notification only when the screen is left some other way.
     */
    private boolean isRegisterLocalNotification = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_social_activity_download);
        mResourceUrl = getIntent().getStringExtra("resourceUrl");
        mResourceHashValue = getIntent().getStringExtra("resource_hash");
        // The separator is appended here so the zip task can join this path and a bare file name
        // with no further checks.
        mExternalAppPath = Utilities.appendStrings(FileUtil.getExternalStoragePackageDataDir(this, true), File.separator);
        mAppSettingPrefs = getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        mDownloadreSettingPref = getSharedPreferences("download_setting", Context.MODE_PRIVATE);
        progressBar = findViewById(R.id.progressBar);
        downloadCountTextView = findViewById(R.id.download_zip_count_text);
        downloadCountTextView.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the screen, including after the video activity;
        // onActivityResult runs before it, so a played flag stored there is already visible here
        // and the download branch is taken.
        boolean isPlayedMovie = mAppSettingPrefs.getBoolean(
                "played_movie_key", false);

        // The video is skipped when the intent carries isRecoveryButton, so a recovery launch goes
        // straight to the download.
        if (Consts.isPlayingVideo() && !isPlayedMovie && !getIntent().getBooleanExtra("isRecoveryButton", false)) {
            // Starting the video activity pauses this one; clearing the flag keeps onPause from
            // registering a local notification for that pause.
            isRegisterLocalNotification = false;
            Intent movieIntent = new Intent(this, VideoPlayerActivity.class);
            movieIntent.putExtra("videofilepath", "opening.mp4");
            movieIntent.setAction(Intent.ACTION_VIEW);
            startActivityForResult(movieIntent,
                    getResources().getInteger(R.integer.request_id_video_activity));
        } else {
            // Each resume starts a fresh version-file download and sound, which the next onPause
            // cancels and releases again.
            downloadVersionControlFile(this, mResourceUrl);
            playDownloadingSounds();
        }
    }

    @Override
    public void onPause() {
        if (isRegisterLocalNotification) {
            LocalNotification.registerLoaclNotification(this, null);
        }

        super.onPause();

        // 非同期タスクのキャンセル
        if (mJsonDownloadTask != null) {
            // cancel(true) also interrupts the worker thread; a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so no failure dialog appears while the screen
            // is paused.
            mJsonDownloadTask.cancel(true);
        }
        if (mZipDownloadTask != null) {
            mZipDownloadTask.cancel(true);
        }

        // BGMを解放する
        if (mBgmMP != null) {
            mBgmMP.stop();
            mBgmMP.release();
            mBgmMP = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A video result that is not RESULT_OK leaves the flag unset, so the next onResume plays
        // the video again.
        if (getResources().getInteger(R.integer.request_id_video_activity) == requestCode && resultCode == RESULT_OK) {
            mAppSettingPrefs.edit().putBoolean("played_movie_key", true).commit();
        } else if (isFinishDownload) {
            // Reached when the user returns from some other activity after the zips were finished,
            // so the screen moves on instead of waiting.
            launchMainActivity();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, so the frame animation is set again and restarted each time
        // the window gains or loses focus.
        ImageView imageView = findViewById(R.id.downloading_image);
        imageView.setBackgroundResource(R.drawable.lib_social_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView
                .getBackground();
        frameAnimation.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // For the back key the superclass is never called, so the default back handling does not
        // start and back does not close this screen.
        switch (keyCode) {
            // 戻る動作の無効化
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * バージョン情報のJsonに記述されているzipを外部ストレージにダウンロードして解凍する
     *
     * @param versionControlJson version.jsonファイルをJson解析してできたものをわたす
     */
    private void downloadAndUnzipToExternalStorage(final JSONObject versionControlJson) {
        // urlList and categoryAndKeyList are filled in step, so index i in the task names both a
        // URL and its "downloadKey,zip_created_at" pair.
        final List<String> urlList = new ArrayList<String>();

        final List<String> categoryAndKeyList = new ArrayList<String>();
        totalSizeToDownloaded = 0;
        // Each category takes its entries in JSON order, starting after the entry whose
        // zip_created_at equals the stored key; with no stored key or no match, every entry is
        // taken. Example: stored key matches entry 1 of 4, so mDownloadCount is 2 and entries 2
        // and 3 are queued.
        for (int i = 0; i < Consts.DOWNLOAD_CATEGORY_ARRAY.length; i++) {
            try {
                final JSONArray downloadCategoryArray = versionControlJson.getJSONArray(Consts.DOWNLOAD_CATEGORY_ARRAY[i]);

                // An empty category is logged and skipped; it adds nothing to the lists or the
                // total.
                if (downloadCategoryArray.length() == 0) {
                    DLog.d(Consts.TAG, "DownloadActivity#downloadAndUnzipToExternalStorage() Can't get version control response");
                    continue;
                }

                final String mDownloadCategoryKey = mDownloadreSettingPref.getString(Consts.DOWNLOAD_KEY_ARRAY[i], "");
                int mDownloadCount = 0;
                if (mDownloadCategoryKey.length() != 0) {
                    for (int j = 0; j < downloadCategoryArray.length(); j++) {
                        final JSONObject downloadJson = downloadCategoryArray.getJSONObject(j);
                        final String zipCreatedAt = downloadJson.getString("zip_created_at");
                        if (mDownloadCategoryKey.equals(zipCreatedAt)) {
                            mDownloadCount = j + 1;
                            break;
                        }
                    }
                } else {
                    DLog.d(Consts.TAG, "DownloadActivity#downloadAndUnzipToExternalStorage() DownloadKey is empty");
                }
                // Queued entries add their zip_size to the total used for progress.
                for (int j = mDownloadCount; j < downloadCategoryArray.length(); j++) {
                    final JSONObject downloadJson = downloadCategoryArray.getJSONObject(j);
                    final String zipUrl = downloadJson.getString("zip_url");
                    urlList.add(zipUrl);
                    categoryAndKeyList.add(Utilities.appendStrings(Consts.DOWNLOAD_KEY_ARRAY[i], ",", downloadJson.getString("zip_created_at")));
                    totalSizeToDownloaded += downloadJson.getLong("zip_size");
                }

            } catch (JSONException e) {
                // A JSONException ends only the current category; entries already added from it
                // stay in both lists and in the total.
                Consts.saveException(Consts.TAG, "DownloadActivity#downloadAndUnzipToExternalStorage() JSONException", e);
            }
        }
        mZipDownloadTask = new AsyncTask<String, Integer, Boolean>() {

            private ResourceDownloadThread mDownloader;

            private File mTargetFile;

            // Number of URLs; it is both the loop bound and the denominator in the "i / n"
            // counter.
            private int maxDownloadCount = 0;

            @Override
            protected void onPreExecute() {
                DLog.d(Consts.TAG, "DownloadActivity#onPreExecute()");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }

            @Override
            protected Boolean doInBackground(String... params) {
                DLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#doInBackground() params = ", params.toString()));
                maxDownloadCount = params.length;

                for (int i = 0; i < maxDownloadCount; i++) {
                    // Index i is zero-based, so the counter reads "0 / 3" while the first of three
                    // files loads; onPostExecute later sets "3 / 3".
                    publishProgress(0, i, maxDownloadCount);
                    try {
                        final String zipUrl = params[i];

                        // An empty URL aborts the whole run, not just this entry, and the failure
                        // dialog follows.
                        if (TextUtils.isEmpty(zipUrl)) {
                            DLog.d(Consts.TAG, "DownloadActivity#doInBackground() zipUrl is empty.");
                            return false;
                        }
                        DLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#doInBackground() zipUrl = ", zipUrl));

                        // The file name is the last path segment of the URL; two URLs ending in
                        // the same name share one target file.
                        final String[] zipUrlSplited = zipUrl.split("/");
                        final String zipFileName = zipUrlSplited[zipUrlSplited.length - 1];

                        StringBuilder filePath = new StringBuilder();
                        filePath.append(mExternalAppPath).append(zipFileName);

                        DLog.d("debuglog", filePath.toString());

                        DLog.d("debuglog", zipUrl);

                        // 以下のzipはダウンロード対象から外す
                        boolean noUpdateZip = false;

                        // Each check below compares the whole URL string; a match only sets
                        // noUpdateZip, so the entry is neither downloaded nor unzipped, publishes
                        // only 0 progress, and its key is never stored by onProgressUpdate.
                        if (zipUrl.equals("https://resource.app.example/data/20200227004309/sound.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200313004331/sound.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200415004138/sound.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200302004204/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200313004201/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200324004132/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200326004303/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200327004313/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200331004253/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200401004319/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200402004158/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200403004136/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200403165034/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200403181509/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200406004244/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200407004137/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200408004214/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200409004210/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200410004309/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200413004537/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200421004315/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200422004511/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200428004304/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200429004401/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200501004243/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200504004418/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200508004202/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200512004524/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200513004230/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200514004259/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200520004527/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200521004218/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200529004221/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200604004246/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }
                        if (zipUrl.equals("https://resource.app.example/data/20200605004349/voice.zip")) {
                            DLog.d("debuglog", "skip:" + zipUrl);
                            noUpdateZip = true;
                        }

                        if (!noUpdateZip) {
                            // An existing file is deleted first so its length during polling
                            // reflects only this download.
                            mTargetFile = new File(filePath.toString());
                            if (mTargetFile.exists()) {
                                mTargetFile.delete();
                                DLog.d("debuglog", "delete:" + filePath.toString());
                            }
                            // Cancellation is checked again before the thread starts, so a task
                            // cancelled during setup creates no download.
                            if (isCancelled()) {
                                return false;
                            }
                            mDownloader = new ResourceDownloadThread(DownloadActivity.this, zipUrl, filePath.toString());
                            mDownloader.start();
                            // Polls every 100 ms; on cancellation the thread is interrupted, but
                            // the loop keeps waiting until the thread actually exits.
                            while (mDownloader.isAlive()) {
                                // キャンセルされたかチェック.
                                if (isCancelled()) {
                                    mDownloader.interrupt();
                                }
                                Thread.sleep(100);
                                // Percent of the remaining total, not of this file. Example: total
                                // 3000 bytes, first file 1000, 500 bytes written gives 16.6, shown
                                // as 16; after that file the total becomes 2000, so half of a
                                // second 1000-byte file shows 25.
                                float per = (float) mTargetFile.length() / totalSizeToDownloaded * 100.0f;
                                publishProgress((int) per, i, maxDownloadCount);
                            }
                            // After the thread ends, a run fails on cancellation, a missing file
                            // or isError(); each returns false and skips all later entries.
                            if (isCancelled()) {
                                return false;
                            }
                            if (!mTargetFile.exists()) {
                                return false;
                            }
                            if (isCancelled()) {
                                return false;
                            }
                            if (mDownloader.isError()) {
                                DLog.d(Consts.TAG, "DownloadActivity#doInBackground() download fail.");
                                return false;
                            }
                            // 解凍する
                            Utils.unZip(zipFileName, mExternalAppPath);
                            // Publishing 100 makes onProgressUpdate store this entry's key, so the
                            // key is saved only after unzip returns.
                            publishProgress(100, i, maxDownloadCount);
                            // Removing the finished size keeps the next file's percent relative to
                            // what is left, as in the example above.
                            totalSizeToDownloaded -= mTargetFile.length();
                            // The sleep throws InterruptedException if cancel(true) interrupted
                            // this thread, which the catch below turns into false.
                            Thread.sleep(500);
                        }
                    } catch (Exception e) {
                        // Any exception ends the run with false, including those from unzip, so
                        // the remaining entries are not tried.
                        Consts.saveException(Consts.TAG, "DownloadActivity#doInBackground() Exception", e);
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(final Integer... values) {
                DLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#onProgressUpdate() values = ", values.toString()));
                // values carry percent, zero-based index and count, in that order.
                progressBar.setProgress(values[0]);
                downloadCountTextView.setText(Utilities.appendStrings(String.valueOf(values[1]), " / ", String.valueOf(values[2])));
                if (values[0] == 100) {
                    // The pair at the same index as the URL is split into the preference key and
                    // the zip_created_at value stored under it.
                    final String[] categoryAndKey = categoryAndKeyList.get(values[1]).split(",");
                    mDownloadreSettingPref.edit().putString(categoryAndKey[0], categoryAndKey[1]).commit();
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                DLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#onPostExecute() result = ", String.valueOf(result)));
                // On failure the retry button rebuilds the list from preferences, so entries whose
                // keys were already stored are not downloaded again.
                if (!result) {
                    new AlertDialog.Builder(DownloadActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.failed_resource_download_dialog_title))
                            .setMessage(getString(R.string.failed_resource_download_dialog_message))
                            .setPositiveButton(getString(R.string.failed_resource_download_dialog_positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    launchSplashActivity();
                                }
                            })
                            .setNegativeButton(getString(R.string.failed_resource_download_dialog_negative_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadAndUnzipToExternalStorage(versionControlJson);
                                }
                            })
                            .show();
                    return;
                }
                // Marks success so a later activity result can also lead to the main activity.
                isFinishDownload = true;
                downloadCountTextView.setText(Utilities.appendStrings(String.valueOf(maxDownloadCount), " / ", String.valueOf(maxDownloadCount)));
                progressBar.setProgress(100);

                // 正常にダウンロードが終わったのでPreferenceに記録
                final SharedPreferences resourcePref = getSharedPreferences("resource_hash", Context.MODE_PRIVATE);
                resourcePref.edit().putString("hash_value_key", mResourceHashValue).commit();

                // Main Activityを起動する
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchMainActivity();
                    }
                }, 3000);
            }
        };
        // An empty list still runs the task; doInBackground loops zero times and returns true,
        // taking the success path.
        mZipDownloadTask.execute(urlList.toArray(new String[0]));
    }

    /**
     * Splash Activityを起動する
     */
    private void launchSplashActivity() {
        // Cleared before leaving so onPause, which runs as this screen finishes, registers no
        // local notification.
        isRegisterLocalNotification = false;
        startActivity(new Intent(DownloadActivity.this, Utilities.getSplashActivityClass(this)));
        finish();
    }

    /**
     * Main Activityを起動する
     */
    private void launchMainActivity() {
        isRegisterLocalNotification = false;
        Intent launchMainActivityIntent = new Intent(DownloadActivity.this, Utilities.getMainActivityClass(this));
        // Forwards the recovery flag and launch URL received by this screen to the main activity.
        launchMainActivityIntent.putExtra("isRecoveryButton", getIntent().getBooleanExtra("isRecoveryButton", false));
        launchMainActivityIntent.putExtra("LaunchURL", getIntent().getStringExtra("LaunchURL"));
        startActivity(launchMainActivityIntent);
        finish();
    }

    /**
     * version.jsonファイルを取得する
     */
    public void downloadVersionControlFile(final Context context, String targetUrl) {
        final StringBuilder filePath = new StringBuilder();
        // version.json always goes to the same fixed path in the external data directory.
        filePath.append(FileUtil.getExternalStoragePackageDataDir(context, true)).append(File.separator).append("version.json");
        mJsonDownloadTask = new AsyncTask<String, Integer, Boolean>() {

            private ResourceDownloadThread mDownloader;

            private File mTargetFile;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(final String... params) {
                DLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#doInBackground() params = ", params.toString()));
                try {
                    final String targetUrl = params[0];
                    if (TextUtils.isEmpty(targetUrl)) {
                        DLog.d(Consts.TAG, "DownloadActivity#doInBackground() targetUrl is empty.");
                        return false;
                    }

                    DLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#doInBackground() targetUrl = ", targetUrl));

                    mTargetFile = new File(filePath.toString());
                    DLog.d("debuglog", "start:" + filePath.toString());
                    // An old copy is removed so that its presence after the download shows that
                    // this run wrote it.
                    if (mTargetFile.exists()) {
                        mTargetFile.delete();
                        DLog.d("debuglog", "delete:" + filePath.toString());
                    }
                    if (isCancelled()) {
                        return false;
                    }
                    mDownloader = new ResourceDownloadThread(context, targetUrl, filePath.toString());
                    mDownloader.start();
                    // Same polling as the zip task, every 100 ms, interrupting the thread on
                    // cancel and waiting for it to end.
                    while (mDownloader.isAlive()) {
                        // キャンセルされたかチェック.
                        if (isCancelled()) {
                            mDownloader.interrupt();
                        }
                        Thread.sleep(100);
                    }
                    if (isCancelled()) {
                        return false;
                    }
                    // Success is judged by cancellation and by the file being present; isError()
                    // is not consulted here.
                    if (!mTargetFile.exists()) {
                        DLog.d("debuglog", "not found:" + filePath.toString());
                        return false;
                    }
                    if (isCancelled()) {
                        return false;
                    }
                    // Ends with a 500 ms pause before onPostExecute; this sleep also throws if the
                    // task was cancelled with interruption.
                    Thread.sleep(500);
                } catch (Exception e) {
                    Consts.saveException(Consts.TAG, "DownloadActivity#doInBackground() Exception", e);
                    return false;
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(final Integer... values) {
                DLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#onProgressUpdate() values = ", values.toString()));
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                DLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#onPostExecute() result = ", result.toString()));
                // ダウンロード失敗
                if (!result) {
                    showFailedDialog();
                    return;
                }
                try {
                    // The buffer is sized from available() and filled with one read, then decoded
                    // with the default charset and parsed.
                    final FileInputStream fis = new FileInputStream(filePath.toString());
                    final byte[] buf = new byte[fis.available()];
                    fis.read(buf);
                    fis.close();
                    final JSONObject versionControlJson = new JSONObject(new String(buf));

                    // Fills totalSizeToDownloaded so the dialog shows the size of exactly what
                    // would be queued now.
                    totalDownloadSize(versionControlJson);
                    final String dailogMessage = setResouceDownloadDailogMessage(totalSizeToDownloaded);

                    new AlertDialog.Builder(DownloadActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.agreed_resource_download_dialog_title))
                            .setMessage(dailogMessage)
                            .setNegativeButton(getString(R.string.agreed_resource_download_dialog_negative_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining sets the static flag and posts the disable-voice
                                    // request, which leads to the main activity whatever the
                                    // reply.
                                    callVoiceOffApiFlag = true;
                                    cancelVoiceDownload();
                                }
                            })
                            .setPositiveButton(getString(R.string.agreed_resource_download_dialog_positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting builds the queue again from this same parsed JSON
                                    // and starts the zip task.
                                    downloadAndUnzipToExternalStorage(versionControlJson);
                                }
                            })
                            .show();
                } catch (final Exception e) {
                    Consts.saveException(Consts.TAG, "DownloadActivity#onPostExecute() Exception", e);
                    // A read or parse error shows the same dialog as a failed download.
                    showFailedDialog();
                }
            }

            // Retry calls downloadVersionControlFile again with the same context and outer
            // targetUrl, replacing mJsonDownloadTask.
            private void showFailedDialog() {
                new AlertDialog.Builder(DownloadActivity.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.failed_resource_download_dialog_title))
                        .setMessage(getString(R.string.failed_resource_download_dialog_message))
                        .setPositiveButton(getString(R.string.failed_resource_download_dialog_positive_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchSplashActivity();
                            }
                        })
                        .setNegativeButton(getString(R.string.failed_resource_download_dialog_negative_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadVersionControlFile(context, targetUrl);
                            }
                        })
                        .show();
            }
        };
        mJsonDownloadTask.execute(targetUrl);
    }

    private boolean isResourceDownload() {
        return ResourceDownloadManager.getInstance().isResourceDownload(getApplicationContext());
    }

    /**
     * Applies the same selection rule as downloadAndUnzipToExternalStorage, but keeps only the
     * byte total for the dialog.
     */
    private void totalDownloadSize(JSONObject versionControlJson) {

        final List<String> urlList = new ArrayList<String>();

        final List<String> categoryAndKeyList = new ArrayList<String>();

        long totalSize = 0;
        for (int i = 0; i < Consts.DOWNLOAD_CATEGORY_ARRAY.length; i++) {
            try {
                final JSONArray downloadCategoryArray = versionControlJson.getJSONArray(Consts.DOWNLOAD_CATEGORY_ARRAY[i]);

                if (downloadCategoryArray.length() == 0) {
                    DLog.d(Consts.TAG, "DownloadActivity#totalDownloadSize() Can't get version control response");
                    continue;
                }

                final String mDownloadCategoryKey = mDownloadreSettingPref.getString(Consts.DOWNLOAD_KEY_ARRAY[i], "");
                int mDownloadCount = 0;
                if (mDownloadCategoryKey.length() != 0) {
                    for (int j = 0; j < downloadCategoryArray.length(); j++) {
                        final JSONObject downloadJson = downloadCategoryArray.getJSONObject(j);
                        final String zipCreatedAt = downloadJson.getString("zip_created_at");
                        if (mDownloadCategoryKey.equals(zipCreatedAt)) {
                            mDownloadCount = j + 1;
                            break;
                        }
                    }
                } else {
                    DLog.d(Consts.TAG, "DownloadActivity#totalDownloadSize() DownloadKey is empty");
                }
                for (int j = mDownloadCount; j < downloadCategoryArray.length(); j++) {
                    final JSONObject downloadJson = downloadCategoryArray.getJSONObject(j);
                    final String zipUrl = downloadJson.getString("zip_url");
                    urlList.add(zipUrl);
                    categoryAndKeyList.add(Utilities.appendStrings(Consts.DOWNLOAD_KEY_ARRAY[i], ",", downloadJson.getString("zip_created_at")));
                    totalSize += downloadJson.getLong("zip_size");
                }

            } catch (JSONException e) {
                Consts.saveException(Consts.TAG, "DownloadActivity#downloadAndUnzipToExternalStorage() JSONException", e);
            }
        }
        // The field is written once after all categories are summed; a category that throws
        // contributes only what was added before the exception.
        totalSizeToDownloaded = totalSize;
    }

    /**
     * Picks the largest decimal unit the size reaches and truncates to one decimal. Example:
     * 2,345,678 bytes is at least 1,000,000, giving 2.345678, floored to 2.3 and "MB"; 1,999,999
     * gives 1.9, not 2.0; 999 stays "999" with "B".
     */
    private String setResouceDownloadDailogMessage(final double downloadSize) {
        double dataSize = downloadSize;
        int unitIdx = 0;
        if (downloadSize >= DOWNLOAD_DATA_UNIT_SIZE_GB) {
            dataSize = downloadSize / DOWNLOAD_DATA_UNIT_SIZE_GB;
            unitIdx = 3;
        } else if (downloadSize >= DOWNLOAD_DATA_UNIT_SIZE_MB) {
            dataSize = downloadSize / DOWNLOAD_DATA_UNIT_SIZE_MB;
            unitIdx = 2;
        } else if (downloadSize >= DOWNLOAD_DATA_UNIT_SIZE_KB) {
            dataSize = downloadSize / DOWNLOAD_DATA_UNIT_SIZE_KB;
            unitIdx = 1;
        }
        if (unitIdx > 0) {
            // Flooring after multiplying by 10 truncates rather than rounds, so the shown size
            // never exceeds the real one.
            dataSize = Math.floor(dataSize * 10) / 10;
        }
        // Bytes are printed with no decimal, every larger unit with exactly one.
        final String dataSizeStr = (unitIdx > 0) ? String.format("%.1f", dataSize) : String.format("%.0f", dataSize);
        final String[] unitName = new String[]{
                "B", "KB", "MB", "GB"
        };
        // The resource string receives the number text and the unit name as its two format
        // arguments.
        return String.format(getString(R.string.agreed_resource_download_dialog_message), dataSizeStr, unitName[unitIdx]);
    }

    /**
     * 背景音を再生する
     */
    private void playDownloadingSounds() {
        // The sound plays unless sound_setting_key in "app_setting" is false; a missing key counts
        // as on.
        final boolean isPlayedBgm = getSharedPreferences("app_setting", Context.MODE_PRIVATE).getBoolean("sound_setting_key", true);
        if (isPlayedBgm) {
            final String downloadingSoundFile = Consts.getDownloadingSoundFileName();
            // An empty file name from Consts means no sound is played.
            if (!TextUtils.isEmpty(downloadingSoundFile)) {
                try {
                    // Opens the file under the title_sound folder of the assets.
                    final AssetFileDescriptor fd = getAssets().openFd("title_sound/" + downloadingSoundFile);
                    mBgmMP = new MediaPlayer();
                    mBgmMP.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    // Closing the descriptor right after setDataSource is allowed by MediaPlayer,
                    // which does not need the caller's copy afterwards.
                    fd.close();
                    mBgmMP.prepare();
                    mBgmMP.setLooping(true);
                    mBgmMP.start();
                } catch (final Exception e) {
                    // A failure is recorded and the screen carries on without sound.
                    Consts.saveException(Consts.TAG, "DownloadActivity#playDownloadingSounds() Exception", e);
                }
            }
        }
    }

    public void cancelVoiceDownload() {
        // Builds the disable-voice body with JsonUtils and posts it to Consts.API_SET_URL.
        final JSONObject param = JsonUtils.createDisableVoiceJson(this);
        JsonUtils.postJson(this, Consts.API_SET_URL, param, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DLog.d(Consts.TAG, "DownloadActivity#cancelVoiceDownload() in onSuccess() disablevoice post is successful");
                // Both success and failure launch the main activity, so declining always leaves
                // this screen once the request finishes.
                launchMainActivity();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                DLog.d(Consts.TAG, "DownloadActivity#cancelVoiceDownload() in onFailure() disablevoice post is failure");
                launchMainActivity();
            }
        });
    }
}
