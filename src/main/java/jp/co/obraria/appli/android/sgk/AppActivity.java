/*
 * Hosts the Cocos2d-x game by loading the native cocos2dcpp library and running the device work
 * that game needs: copying a stored image to external storage, uploading a file to S3 with Cognito
 * credentials, opening URLs, and leaving for the splash, main or download activity. Most public
 * methods post a Runnable to the main looper, so their Android calls run on the UI thread whatever
 * thread calls them. UploadListener settles each upload on the first of completion, failure or a
 * 10-second timeout and reports it to native code through awsCallback. finishActivityWithURL
 * stores the target in tempLaunchUrl, which onResult and onJsonData read when the download manager
 * reports back.
 */
package jp.co.obraria.appli.android.sgk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import jp.co.obraria.android.lib.cylibrary.id.UserId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.DownloadActivity;
import jp.co.obraria.android.lib.social.SplashActivity;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.lib.social.download.ResourceDownloadJsonData;
import jp.co.obraria.android.lib.social.download.ResourceDownloadListener;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity implements ResourceDownloadListener{
    /**
     * Full launch URL built by finishActivityWithURL and read later by onResult and onJsonData; it
     * stays null if those run before it has been set.
     */
    private String tempLaunchUrl;
    /**
     * Shared by all instances and created by the first sendFileToS3 that runs; later calls reuse
     * it, so the pool ID and endpoint passed to them have no effect.
     */
    private static AmazonS3 s3 = null;
    /**
     * Static, so it lasts as long as the process: initialize() runs only in onCreate of activities
     * created after the first one in that process.
     */
    private static boolean isFirstRun = true;
    /**
     * Both this field and context hold this instance; the posted Runnables and UploadListener use
     * them.
     */
    private AppActivity activity;
    private Context context;
    /**
     * Set by finishActivity on the caller's thread and read later by the Runnable it posts.
     */
    private Intent intent;

    static {
        // Runs once when the class is initialized, before any of the native methods declared at
        // the end can be called.
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initJni();
        context = this;
        activity = this;
        WelteniaTrackerWrapper.init(this);
        if (!isFirstRun) {
            initialize();
        }
        isFirstRun = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        WelteniaTrackerWrapper.autoActivityStart(this);
    }

    @Override
	protected void onStop() {
        super.onStop();
        WelteniaTrackerWrapper.autoActivityStop(this);
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; the caller is
     * finished right after the new activity starts, with no transition.
     */
    public static void launchCocosActivity(Context context) {
        Intent i = new Intent(context, AppActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Activity activity = (Activity)context;
        activity.startActivity(i);
        activity.finish();
    }
    /**
     * Never returns null. An exception from UserId.getAppId is saved through Consts and then
     * surfaces as the NullPointerException below.
     */
    public String getUUID() {
        String UUID = null;
        try {
            UUID = UserId.getAppId(this);
        } catch (Exception e) {
            Consts.saveException(e);
        }
        if(UUID == null) {
            throw new NullPointerException("** acquisition of UUID from CYUtility **");
        }
        return UUID;
	}
    /**
     * Decodes the image at files/ikemen_atsume/<photoPath> and writes it as PNG under SENGOKU/ on
     * external storage with the same name, then hands the new file to SingleMediaScanner. If the
     * source cannot be decoded, myBitmap is null and compress throws inside the try, so the empty
     * output file is deleted.
     */
    public void copyToGallery(final String photoPath) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ContextWrapper c = new ContextWrapper(context);
                String path = c.getFilesDir().getPath() + "/ikemen_atsume/" + photoPath;
                File imgFile = new File(path);
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                File filepath = Environment.getExternalStorageDirectory();
                File dir = new File(filepath.getAbsolutePath() + "/SENGOKU/");
                // The result is not checked; if the directory is missing, opening the stream
                // throws and the catch returns before any scan.
                dir.mkdirs();
                File file = new File(dir, photoPath);
                try (OutputStream output = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 100 has no effect.
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed copy is not left behind nor given to the media scanner.
                    file.delete();
                    return;
                }
                new SingleMediaScanner(context, file);
            }
        };
        mainHandler.post(myRunnable);
    }
    /**
     * Uploads files/ikemen_atsume/<photoPath> to bucketName, keyed by the file name alone, so a
     * file with the same name in another subfolder maps to the same key. UploadListener reports
     * the result to native code at most once.
     */
    public void sendFileToS3(final String bucketName, final String identityPoolId, final String endpoint, final String photoPath) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ContextWrapper c = new ContextWrapper(context);
                String path = c.getFilesDir().getPath() + "/ikemen_atsume/" + photoPath;
                File file = new File(path);

                // Credentials and client are built only on the first call; both timeouts are
                // 10,000 ms, the same as UploadListener's deadline.
                if (s3 == null) {
                    // Initialize the Amazon Cognito credentials provider
                    CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                                                                                                                  getApplicationContext(),
                                                                                                                  identityPoolId, // Identity Pool ID
                                                                                                                  Regions.AP_NORTHEAST_1 // Region
                    );
                    
                    ClientConfiguration clientConfiguration = new ClientConfiguration();
                    clientConfiguration.setConnectionTimeout(10000);
                    clientConfiguration.setSocketTimeout(10000);
                    s3 = new AmazonS3Client(credentialsProvider, clientConfiguration);
                    Region region = Region.getRegion(Regions.AP_NORTHEAST_1);
                    s3.setRegion(region);
                    // Set after the region, so this endpoint replaces the region's default host.
                    s3.setEndpoint(endpoint);
                }
                try {
                    // A new TransferUtility is made for each upload, sharing the cached client.
                    TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());
                    TransferObserver observer = transferUtility.upload(bucketName, /* The bucket to upload to */
                                                                       file.getName(), /* The key for the uploaded object */
                                                                       file /* The file where the data to upload exists */
                    );
                    UploadListener listener = new UploadListener();
                    observer.setTransferListener(listener);
                } catch (Exception e) {
                    // Covers only failures while starting the transfer; later ones arrive through
                    // UploadListener.
                    awsCallback(false);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Returns to SplashActivity: the Runnable sets the intent as result, starts it, finishes this
     * activity and calls the native finalize. A second call before the first Runnable runs
     * replaces the field, so both Runnables use the newer intent.
     */
    public void finishActivity() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        intent = new Intent(this, SplashActivity.class);
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, intent);
                startActivity(intent);
                finish();
                activity.finalize();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * On the main looper, launches the main activity at once when no resource download is needed;
     * otherwise the download manager checks and reports to this listener through onResult or
     * onJsonData.
     */
    public void finishActivityWithURL(final String urlPath){
        // Assigned before posting so the Runnable and the later callbacks all read the same value.
        tempLaunchUrl = Consts.URL_PREFIX + Consts.URL_FQDN + urlPath;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ResourceDownloadManager dlManager = ResourceDownloadManager.getInstance();
                if (!dlManager.isResourceDownload(getApplicationContext())) {
                    launchMainActivity(tempLaunchUrl);
                } else {
                    dlManager.checkExistDownloadData(getApplicationContext(), AppActivity.this);
                }
            }
        };
        mainHandler.post(myRunnable);
    }
    /**
     * Joins domain and url with no separator added and skips the resource download check.
     */
    public void finishActivityWithURLWithDomain(final String domain, final String url){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                launchMainActivity(domain + url);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * If no installed app handles ACTION_VIEW for this URI, startActivity throws
     * ActivityNotFoundException on the main thread.
     */
    public void launchURL(final String url){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onResult(int result, int statusCode) {
        if (result >= ResourceDownloadListener.ERROR_THRESHOLE_VALUE) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(
                    R.string.resource_download_connect_error_message));
            dialog.setPositiveButton(
                    getResources().getString(R.string.failed_payment_dialog_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActivity();
                        }
                    });
            dialog.show();
        } else {
            if (result != ResourceDownloadListener.EXISTS_DOWNLOAD_DATA) {
                launchMainActivity(tempLaunchUrl);
            }
        }
    }

    @Override
     public void onJsonData(ResourceDownloadJsonData jsonData) {
         Intent intent = new Intent(this, DownloadActivity.class);
         intent.putExtra("isRecoveryButton", false); // タイトル画面からダウンロードする場合はfalse
         intent.putExtra("resourceUrl", jsonData.mRequestUrl); // タイトル画面からダウンロードする場合はjsonのresourceUrlの情報を設定する。
         intent.putExtra("resource_hash", jsonData.mHashCode);
         intent.putExtra("LaunchURL", tempLaunchUrl); // DownloadActivityが終わった時にどこに戻るかを起動時に設定する。
         startActivity(intent);
         finish();
         activity.finalize();
    }

    /**
     * Opens the class given by Utilities.getMainActivityClass with url as LaunchURL, then finishes
     * and calls the native finalize, like finishActivity.
     */
    private void launchMainActivity(String url) {
        Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
        intent.putExtra("LaunchURL", url);
        setResult(RESULT_OK, intent);
        startActivity(intent);
        finish();
        activity.finalize();
    }


    /**
     * Turns the TransferUtility callbacks for one upload into a single awsCallback; the first of
     * COMPLETED, full progress, FAILED, onError or the timer decides the result.
     */
    private class UploadListener implements TransferListener {
        /**
         * Read and written only inside the synchronized callback.
         */
        private boolean isEnded = false;
        /**
         * Each listener owns its own Timer thread, which callback stops.
         */
        private final Timer mTimer = new Timer();

        public UploadListener() {
            DLog.d("AWS", "UploadListener");
            
            // Report failure if the upload has not ended within 10 seconds. It runs on the Timer's
            // own thread, and the first result cancels it.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    callback(false);
                }
            }, 10000);
        }

        private synchronized void callback(final boolean callbackResult) {
            // Only the first call posts a result; every later call is ignored. Synchronized, as the
            // timer calls it from its own thread.
            if(!isEnded) {
                isEnded = true;
                // Stops the pending timeout; when the timer itself is the caller, its thread ends
                // after this task.
                mTimer.cancel();
                // awsCallback always reaches native code from the main looper, whichever thread
                // settled the result.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        awsCallback(callbackResult);
                    }
                };
                mainHandler.post(myRunnable);
            }
        }
        
        @Override
        public void onError(int id, Exception e) {
            callback(false);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            DLog.d("AWS", "onProgressChanged id : " + id + " currentByte : " + bytesCurrent + " bytesTotal : " + bytesTotal);
            // Counts as success even before COMPLETED arrives; with bytesTotal 0, a first event of
            // 0 bytes already passes.
            if(bytesCurrent >= bytesTotal) {
                callback(true);
            }
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            DLog.d("AWS", "Enter stateChanged" + id);

            // Only COMPLETED and FAILED settle the result; every other state is just logged, so a
            // CANCELED or PAUSED upload ends as failure when the 10-second timer fires.
            if (newState == TransferState.COMPLETED) {
                DLog.d("AWS", "onStateSucceed" + id);
                callback(true);
            } else if (newState == TransferState.FAILED) {
                DLog.d("AWS", "onStateFailed" + id);
                callback(false);
            } else if (newState == TransferState.WAITING) {
                DLog.d("AWS", "WAITING" + id);
            } else if (newState == TransferState.IN_PROGRESS) {
                DLog.d("AWS", "IN_PROGRESS" + id);
            } else if (newState == TransferState.PAUSED) {
                DLog.d("AWS", "PAUSED" + id);
            } else if (newState == TransferState.RESUMED_WAITING) {
                DLog.d("AWS", "RESUMED_WAITING" + id);
            } else if (newState == TransferState.CANCELED) {
                DLog.d("AWS", "CANCELED" + id);
            } else if (newState == TransferState.WAITING_FOR_NETWORK) {
                DLog.d("AWS", "WAITING_FOR_NETWORK" + id);
            } else if (newState == TransferState.PART_COMPLETED) {
                DLog.d("AWS", "PART_COMPLETED" + id);
            } else if (newState == TransferState.PENDING_CANCEL) {
                DLog.d("AWS", "PENDING_CANCEL" + id);
            } else if (newState == TransferState.PENDING_PAUSE) {
                DLog.d("AWS", "PENDING_PAUSE" + id);
            } else if (newState == TransferState.PENDING_NETWORK_DISCONNECT) {
                DLog.d("AWS", "PENDING_NETWORK_DISCONNECT" + id);
            } else if (newState == TransferState.UNKNOWN) {
                DLog.d("AWS", "UNKNOWN" + id);
            } else {
                DLog.d("AWS", "stateChanged" + id);
            }
        }
    }

    /**
     * Implemented in cocos2dcpp; finalize is declared native here, so each activity.finalize()
     * call above goes straight to native code.
     */
    public native void initJni();
    public native void awsCallback(boolean isSuccess);
    public native void initialize();
    @Override
    public native void finalize();
}
