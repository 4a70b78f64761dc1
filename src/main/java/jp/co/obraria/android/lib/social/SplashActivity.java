/*
 * Runs the title screen that stands between app launch and the main activity. onCreate lays out
 * the screen with its buttons disabled, records launch analytics and asks for storage permission.
 * Once permission is held, a 3-second timer hides the splash image and plays the title call and
 * BGM, while default assets are extracted and onFinishGenerate later makes the buttons clickable.
 * A start or recovery press goes through prepareResourceDownload: on Android 10 and later it first
 * moves old resource files on a single worker thread behind a progress dialog. It then checks for
 * downloadable resources and opens either the download activity or the main activity. The sound
 * Handler, its runnables, the MediaPlayer fields and the pause flags are shared between lifecycle
 * callbacks and delayed tasks, so onPause has to cancel and release them.
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.PushAgreementDialog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.download.ResourceDownloadJsonData;
import jp.co.obraria.android.lib.social.download.ResourceDownloadListener;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManager;
import jp.co.obraria.android.lib.social.file.AsyncAssetsExtractorTask;

/**
 * Besides the lifecycle callbacks, control reaches this activity from outside through
 * handleDismiss (DismissHooker) and onFinishGenerate (LsGenerateListener), and through the public
 * button methods.
 */
public class SplashActivity extends Activity implements
        PushAgreementDialog.DismissHooker, LsRoundHandler.LsGenerateListener {

    /**
     * Full-screen splash image that covers the title until the 3-second timer in
     * PerformPostProcessingAfterPermission fades it out and sets it to GONE.
     */
    private ImageView mSplashScreen;
    private ImageButton mStartButton;
    private ImageButton mRecoveryButton;
    private ImageButton mLauncherButton;
    private ImageButton mInquiryButton;
    private TextView mVersionTextView;

    /**
     * Loaded once in onCreate and started on the splash image by the delayed reveal runnable.
     */
    private Animation mFadeOutAnimation;

    /**
     * Integer resource compared with the current Unix time in seconds; when it is earlier,
     * onCreate swaps in the time-limited title image.
     */
    private int mStartPeriod;

    /**
     * The "app_setting" preferences; the "played_movie_key" flag kept here makes the opening movie
     * play only once.
     */
    private SharedPreferences sPrefs;
    /**
     * Read from "sound_setting_key", defaulting to true; when false, playTitleSounds and
     * playPushedButtonSound play nothing.
     */
    private boolean isPlaySound = false;

    // MediaPlayer meida player for BGM.
    private MediaPlayer mBgmMP = null;

    // MediaPlayer meida player for TitleCall.
    private MediaPlayer mTitleCallMP = null;

    /**
     * Player for the most recent button press; playPushedButtonSound releases it before making a
     * new one, and onPause stops and releases it.
     */
    private MediaPlayer mPushedButtonMP = null;

    // Handler
    private Handler guiThreadHandler;

    // ExecutorService
    private ExecutorService execService;

    /**
     * Stays true until launchMainActivity or launchDownloadActivity clears it, so onPause
     * registers the local notification only when the user leaves without moving on to the next
     * screen.
     */
    private boolean isRegisterLocalNotification = true;

    // Set while paused; title sounds due then wait for the next resume.
    private boolean isPaused = false;
    /**
     * Set by the reveal runnable when it fires while paused, and consumed by onResume, which then
     * plays the title sounds once.
     */
    private boolean isTitleSoundsPending = false;

    /**
     * Obtained in onCreate and used by inquiryButton to wipe all cookies before the inquiry screen
     * opens.
     */
    private CookieManager mCookieManager;

    // For ファンファーレ・ゲーム開始音ずらす の更新用
    Handler handler = null;

    /**
     * Kept in a field so that onPause and startButton can remove it from handler before it runs.
     */
    Runnable titleCallRunnable = null;

    /**
     * Posted 3000 ms after the title call, and removed together with it by onPause and
     * startButton.
     */
    Runnable bgmRunnable = null;

    /**
     * Request code passed to requestPermission and matched in onRequestPermissionsResult.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 111;

    /**
     * Created in startAsyncMoveResourceFilesTask, incremented once per moved file by the worker
     * task, and dismissed and nulled in completeMoveResourceFilesTask.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The storage check below does not return early. The rest of onCreate still runs, and the
        // non-cancelable dialog keeps the user on the screen until its only button finishes the
        // activity.
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // スコープドストレージ環境でも、getExternalFilesDir： Context#getExternalFilesDirは、セカンダリ共有ストレージデバイスが接続されていない場合には、nullを返す
            Context context = getApplicationContext();
            File externalFilePath = context.getExternalFilesDir(null);

            // A null directory is recorded to Crashlytics as a non-fatal exception before the
            // blocking dialog is shown.
            if(externalFilePath == null) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                RuntimeException e = new RuntimeException("getExternalFilesDir return null on application start");
                crashlytics.recordException(e);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle("ストレージにアクセスできません");
                builder.setMessage("ストレージの空き容量を確認し、アプリを再起動してください。直らない場合はお問い合わせください。");
                builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                builder.show();
            }
        }

        // CookieManagerの初期化 
        mCookieManager = CookieManager.getInstance();

        // The LsRoundHandler is given this activity as its listener, which is how onFinishGenerate
        // can later be called back to enable the buttons.
        Consts.getMessageSender().registerHandler(new LsRoundHandler(this));

        sPrefs = getSharedPreferences("app_setting", Activity.MODE_PRIVATE);

        setContentView(R.layout.lib_social_activity_splash);

        mSplashScreen = findViewById(R.id.lib_social_splashscreen);
        mSplashScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Splash image touched.");
            }
        });

        // Both the current time and the startPeriod resource are in seconds; for example,
        // startPeriod 1000 and now 1500 pass the check, so the time-limited title image is loaded.
        long unixTime = System.currentTimeMillis() / 1000L;
        DLog.d(Consts.TAG, "unixtime = " + String.valueOf(unixTime));
        mStartPeriod = getResources().getInteger(R.integer.startPeriod);

        if (mStartPeriod < unixTime) {
            // Load the time-limited title image
            ((ImageView) findViewById(R.id.lib_social_imageview)).setImageResource(Consts.getTitleImageId());
        }

        // The start, recovery and inquiry buttons stay unclickable until onFinishGenerate fires,
        // so no navigation can start before generation is done.
        mStartButton = findViewById(R.id.lib_social_btn_start);
        mStartButton.setClickable(false);

        mRecoveryButton = findViewById(R.id.lib_social_btn_recovery);
        mRecoveryButton.setClickable(false);

        mInquiryButton = findViewById(R.id.lib_social_btn_inquiry);
        mInquiryButton.setClickable(false);

        mVersionTextView = findViewById(R.id.lib_social_version);
        // Light gray version text with a dark gray shadow offset by 4 px, so it stays readable
        // over the title image.
        mVersionTextView.setTextColor(Color.rgb(224, 224, 224));
        mVersionTextView.setShadowLayer(1.0f, 4.0f, 4.0f, Color.DKGRAY);

        mFadeOutAnimation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fadeout);

        // Premiumアプリ管理クラスの初期化
        CyLauncherManager.getInstance().initialize(this);

        // ボリュームコントロールストリームの変更
        if(Consts.isPlaySound()) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // 現在のcampaignURLを設定（null可）
        TrackerWrapper.init(getApplicationContext());
        // The launch URI can be null when the app is opened normally; it is passed on as the
        // campaign as it is.
        Intent intent = getIntent();
        Uri launchedUri = intent.getData();
        TrackerWrapper.setCampaign(launchedUri);

        // アプリ起動タイプをGAで取得
        boolean isLaunchedNotification = intent.getBooleanExtra(Consts.GA_NOTIFICATION_ACTION_TAP, false);
        // The notification-tap extra only decides which start label is sent; the "launch" event
        // below is sent in both cases.
        if (isLaunchedNotification) {
            // プッシュ通知での起動
            TrackerWrapper.sendEvent(Consts.GA_TRIGGER_TIMING_CATEGORY, Consts.GA_START_ACTION, Consts.GA_LOCAL_NOTIFICATION_START_LABEL, 1);
        } else {
            // 通常起動
            TrackerWrapper.sendEvent(Consts.GA_TRIGGER_TIMING_CATEGORY, Consts.GA_START_ACTION, Consts.GA_NORMAL_START_LABEL, 1);
        }
        // アプリ起動をFirebaseAnalyticsに送信する
        CrashlyticsDLog.d(Consts.TAG, "sendEventTracker send to firebase: launch");
        TrackerWrapper.sendEvent("launch", null, null, 1);

        // Initialize isPlaySound.
        isPlaySound = getSharedPreferences("app_setting", Activity.MODE_PRIVATE).getBoolean("sound_setting_key", true);

        // ストレージに対する読み書きの許可を確認する
        if(!RuntimePermissionChecker.hasSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 許可ダイアログを表示する
            RuntimePermissionChecker.requestPermission(SplashActivity.this, WRITE_EXTERNAL_STORAGE_REQUEST_CODE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // ストレージに対する読み書きを許可済みの場合は処理を続ける
            PerformPostProcessingAfterPermission();
        }
    }

    /**
     * Starts automatic activity tracking, which onStop ends.
     */
    @Override
    protected void onStart() {
        super.onStart();

        TrackerWrapper.autoActivityStart(this);
    }

    /**
     * The dynamic link is only logged here. The listeners are registered with this activity, so
     * the Tasks API drops them when the activity stops.
     */
    @Override
    public void onResume() {
        // Deep Link を取り出す
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        DLog.d(Consts.TAG, "MainActivity#onSuccess() pendingDynamicLinkData = "+pendingDynamicLinkData);
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            DLog.d(Consts.TAG, "MainActivity#onSuccess() deepLink = "+deepLink);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        DLog.d(Consts.TAG, "MainActivity#onFailure() e = "+e);
                    }
                });

        super.onResume();
        // Clearing isPaused first means a reveal timer firing from now on plays the sounds at
        // once; sounds deferred during the pause are played here once.
        isPaused = false;
        if (isTitleSoundsPending) {
            isTitleSoundsPending = false;
            playTitleSounds();
        }
        // Notify event to Handler.
        Consts.mMessageSender.notifyHandlers(this, 6, null);

        // Notify event to Launcher.
        CyLauncherManager.getInstance().onResume();
    }

    /**
     * Marking the pause first makes a reveal timer that fires while the activity is in the
     * background defer the sounds instead of playing them.
     */
    @Override
    public void onPause() {
        isPaused = true;
        if(handler != null) {
            DLog.d("nishino", "Canceled delayed playback of voice & bgm...");
            // Only runnables not yet run are removed; each player already created is stopped and
            // released below, and its field is set to null so later code creates a new one.
            handler.removeCallbacks(titleCallRunnable);
            handler.removeCallbacks(bgmRunnable);
        }

        if(mTitleCallMP != null) {
            mTitleCallMP.stop();
            mTitleCallMP.release();
            mTitleCallMP = null;
        }

        if (mBgmMP != null) {
            mBgmMP.stop();
            mBgmMP.release();
            mBgmMP = null;
        }

        if (mPushedButtonMP != null) {
            mPushedButtonMP.stop();
            mPushedButtonMP.release();
            mPushedButtonMP = null;
        }

        // Skipped once the activity has handed off to the main or download activity, because those
        // paths clear the flag before finishing.
        if (isRegisterLocalNotification) {
            // Register LocalNotification
            LocalNotification.registerLoaclNotification(this, null);
        }

        super.onPause();
        // Notify event to Launcher.
        CyLauncherManager.getInstance().onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();

        TrackerWrapper.autoActivityStop(this);
    }

    /**
     * Notifies the registered handlers with event code 15 before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        // Notify event to Handler.
        Consts.mMessageSender.notifyHandlers(this, 15, null);

        super.onDestroy();
    }

    /**
     * Notifies the registered handlers with event code 2 whenever a new intent arrives.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Notify event to Handler.
        Consts.mMessageSender.notifyHandlers(this, 2, null);

        super.onNewIntent(intent);
    }

    /**
     * Every activity result, whatever its request code or result, continues into
     * prepareResourceDownload(false). Only an OK result from the video request marks the movie as
     * played.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        moveResourceLog("ResourceMove", "start onActivityResult");

        if (getResources().getInteger(R.integer.request_id_video_activity) == requestCode && RESULT_OK == resultCode) {
            sPrefs.edit().putBoolean("played_movie_key", true).commit();
        }

        prepareResourceDownload(false);
    }

    /**
     * The opening movie plays only when the app is configured for video, it has not been played
     * before, and the intent does not carry the recovery extra. After the movie, onActivityResult
     * continues the flow.
     */
    @Override
    public void handleDismiss() {
        moveResourceLog("ResourceMove", "start handleDismiss");

        boolean isPlayedMovie = sPrefs.getBoolean("played_movie_key", false);
        if (Consts.isPlayingVideo() && !isPlayedMovie && !getIntent().getBooleanExtra("isRecoveryButton", false)) {
            Intent movieIntent = new Intent(SplashActivity.this, VideoPlayerActivity.class);
            movieIntent.putExtra("videofilepath", "opening.mp4");
            movieIntent.setAction(Intent.ACTION_VIEW);

            startActivityForResult(movieIntent, getResources().getInteger(R.integer.request_id_video_activity));
            return;
        }

        prepareResourceDownload(false);
        return;
    }

    /**
     * The permission state is checked again instead of reading grantResults. A refusal shows a
     * dialog whose OK button and cancel both finish the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE: {
                if(!RuntimePermissionChecker.hasSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.run_time_permission_decline_dialog_title))
                            .setMessage(getString(R.string.run_time_permission_decline_dialog_message))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();
                    return;
                } else {
                    // A granted permission continues the same way as the already-granted branch in
                    // onCreate.
                    PerformPostProcessingAfterPermission();

                }

                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Runs once the storage permission is held. It notifies handlers with code 1, schedules the
     * title reveal, and starts asset extraction right away, in parallel with the 3-second timer.
     */
    private void PerformPostProcessingAfterPermission() {
        Consts.mMessageSender.notifyHandlers(this, 1, null);

        // Display title screen and start animationns after 3 seconds.
        Handler handler = new Handler(Looper.getMainLooper());
        // This is a local Handler, not the handler field, so onPause and startButton cannot cancel
        // this 3-second title reveal; while paused, it leaves the title sounds to the next resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Start animation.
                mSplashScreen.startAnimation(mFadeOutAnimation);
                // GONE is set right after the fade starts, so the splash image is removed from
                // layout once the animation ends.
                mSplashScreen.setVisibility(View.GONE);

                if (mVersionTextView != null) {
                    // Display app version.
                    mVersionTextView.setText(Consts.getAppVersionInfo());

                }

                // Play title sounds.
                if (isPaused) {
                    isTitleSoundsPending = true;
                } else {
                    playTitleSounds();
                }
            }
        }, 3000L);

        // Extract data in resources file
        new AsyncAssetsExtractorTask(
                SplashActivity.this,
                "defaultFile",
                getDefaultFileVersion()).execute();
    }


    /**
     * 生成完了の通知を受けてボタンを有効にする
     */
    @Override
    public void onFinishGenerate() {
        // Sets buttons clickable.
        mStartButton.setClickable(true);
        // Each button disables itself for 5000 ms through a fresh main-thread Handler, so repeated
        // or simultaneous taps cannot start the same flow twice.
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連打防止、同時押し対策のため、ボタンを5秒間、非有効にする
                mStartButton.setClickable(false);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 5秒後にボタンを有効にする
                        mStartButton.setClickable(true);
                    }
                }, 5000);

                DLog.d(Consts.TAG, "SplashActivity#onClick() Start button touched.");
                // Only this listener calls startButton, so start-button navigation happens once
                // the 5-second guard is already active.
                startButton(v);
            }
        });

        mRecoveryButton.setClickable(true);
        mRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連打防止、同時押し対策のため、ボタンを5秒間、非有効にする
                mRecoveryButton.setClickable(false);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 5秒後にボタンを有効にする
                        mRecoveryButton.setClickable(true);
                    }
                }, 5000);

                DLog.d(Consts.TAG, "SplashActivity#onClick() Recovery button touched.");
                // Runs the same flow as the start button, but with the recovery flag carried to
                // the next activity.
                recoveryButton(v);
            }
        });

        mInquiryButton.setClickable(true);
        mInquiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連打防止、同時押し対策のため、ボタンを5秒間、非有効にする
                mInquiryButton.setClickable(false);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 5秒後にボタンを有効にする
                        mInquiryButton.setClickable(true);
                    }
                }, 5000);

                CrashlyticsDLog.d(Consts.TAG, "SplashActivity#onClick() Inquiry button touched.");
                // Opens the inquiry screen after clearing cookies; see inquiryButton.
                inquiryButton(v);
            }
        });
    }

    /**
     * Removes the pending title call and BGM runnables so they do not start during the transition;
     * a player that is already playing is not stopped here.
     */
    public void startButton(View v) {
        moveResourceLog("ResourceMove", "start startButton");

        if(handler != null) {
            DLog.d("nishino", "Canceled delayed playback of voice & bgm...");
            handler.removeCallbacks(titleCallRunnable);
            handler.removeCallbacks(bgmRunnable);
        }

        // play button emphasis sound
        playPushedButtonSound(true);

        // リソースダウンロードデータ存在チェックを行う
        prepareResourceDownload(false);
    }

    /**
     * Passing true through prepareResourceDownload ends in either the main activity with
     * "isRecoveryButton" set or the download activity carrying the same flag.
     */
    public void recoveryButton(View v) {
        moveResourceLog("ResourceMove", "start recoveryButton");

        playPushedButtonSound(false);

        // リソースダウンロードデータ存在チェックを行う
        prepareResourceDownload(true);
    }

    /**
     * Removes all cookies with no completion callback, then flushes the cookie store before
     * starting InquiryActivity.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void inquiryButton(View v) {
        CrashlyticsDLog.d(Consts.TAG, "pushed inquiryButton start");

        playPushedButtonSound(false);

        // クッキーを全て破棄する
        mCookieManager.removeAllCookies(null);
        mCookieManager.flush();

        startActivity(new Intent(this, InquiryActivity.class));
        CrashlyticsDLog.d(Consts.TAG, "pushed inquiryButton end");

    }

    /**
     * Plays the menu sound and asks the launcher manager to show its launcher.
     */
    public void openLauncher(View v) {
        playPushedButtonSound(false);

        CyLauncherManager.getInstance().showLauncher();
    }

    /**
     * Opens the main activity with the "isFacebookButton" extra and finishes this screen, without
     * going through the resource move or download check.
     */
    public void facebookButton(View v) {
        playPushedButtonSound(false);

        Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
        intent.putExtra("isFacebookButton", true);
        startActivity(intent);
        finish();
    }

    /**
     * タイトルコールとBGMを再生する。
     * 設定で「サウンドOFF」にされている場合には鳴らない。
     */
    private void playTitleSounds() {

        // Each call replaces the handler field, so onPause and startButton can only cancel
        // runnables posted by the most recent call.
        DLog.d("nishino", "...playTitleSounds");

        // ファンファーレ・ゲーム開始音をずらす
        handler = new Handler(Looper.getMainLooper());

        // When sound is off, no runnables are created, but the new handler stays in place, which
        // onPause and startButton cancel on harmlessly.
        if (isPlaySound) {
            // タイトルコールを鳴らす
            titleCallRunnable = new Runnable() {
                @Override
                public void run() {
                    String[] voice_array = Consts.getTitleCallVoiceArray();
                    if(voice_array != null && voice_array.length > 0) {
                        // Picks one title call at random from the configured list; an empty or
                        // null list plays nothing.
                        int index = new Random().nextInt(voice_array.length);

                        try {
                            // Title sounds are read from the "title_sound/" folder of the APK
                            // assets; any failure is recorded with saveException, and the screen
                            // stays silent.
                            AssetFileDescriptor afd = getAssets().openFd("title_sound/" + voice_array[index]);
                            mTitleCallMP = new MediaPlayer();
                            mTitleCallMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            mTitleCallMP.prepare();
                            mTitleCallMP.setLooping(false);
                            mTitleCallMP.start();
                        } catch (Exception e) {
                            Consts.saveException(e);
                        }
                    }
                }
            };

            // A delay of 0 still posts the title call to the message queue instead of playing it
            // inline, so it can be cancelled the same way as the BGM.
            handler.postDelayed(titleCallRunnable, 0);

            // BGMを3秒ずらして鳴らす
            bgmRunnable = new Runnable() {
                @Override
                public void run() {
                    // During the collaboration period, the collaboration track is played in a
                    // loop; otherwise the normal title track is played once.
                    boolean collaboPeriod = isCollaboPeriod();
                    String fileName;
                    if (collaboPeriod) {
                        fileName = Consts.getCollaboSoundFileName();
                    } else {
                        fileName = Consts.getTitleSoundFileName();
                    }

                    // An empty or null file name means no BGM is configured, so the runnable ends
                    // without creating a player.
                    if (TextUtils.isEmpty(fileName)) {
                        return;
                    }

                    try {
                        AssetFileDescriptor afd = getAssets().openFd("title_sound/" + fileName);
                        mBgmMP = new MediaPlayer();
                        mBgmMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        mBgmMP.prepare();
                        if (collaboPeriod) {
                            mBgmMP.setLooping(true);
                        } else {
                            mBgmMP.setLooping(false);
                        }
                        mBgmMP.start();
                    } catch (Exception e) {
                        Consts.saveException(e);
                    }
                }
            };

            // The BGM starts 3000 ms after the title call is posted, so the two do not overlap at
            // the start.
            handler.postDelayed(bgmRunnable, 3000);
        }
    }

    /**
     * リソースダウンロードデータ存在チェックを行う
     */
    public void checkExistDownloadData(final boolean isRecoveryButton) {
        // Captured so that the dialog inside the listener is built on this activity and not on the
        // anonymous listener.
        final SplashActivity splashActivity = this;
        ResourceDownloadManager.getInstance().checkExistDownloadData(getApplicationContext(), new ResourceDownloadListener() {
            @Override
            public void onResult(final int code, int statusCode) {

                // Codes of 1000 and above show an error and leave the user on the title screen.
                // Code 0 does nothing in onResult; the download path arrives through onJsonData.
                // Any other code goes straight to the main activity. statusCode is not used.
                if (ResourceDownloadListener.ERROR_THRESHOLE_VALUE <= code) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(splashActivity);
                    builder.setMessage(splashActivity.getResources().getString(R.string.resource_download_failed_message_for_top));
                    builder.setPositiveButton(splashActivity.getResources().getString(R.string.failed_payment_dialog_button), null);
                    builder.show();
                    return;
                }

                if (code != ResourceDownloadListener.EXISTS_DOWNLOAD_DATA) {
                    launchMainActivity(isRecoveryButton);
                }
            }

            @Override
            public void onJsonData(ResourceDownloadJsonData resourceJsonData) {
                // The request URL and hash from the JSON data are passed to DownloadActivity,
                // which then takes over the download.
                launchDownloadActivity(isRecoveryButton, resourceJsonData.mRequestUrl, resourceJsonData.mHashCode);
            }
        });
    }

    /**
     * リソース移動タスク完了後の処理を行う
     */
    public void completeMoveResourceFilesTask(boolean isSuccess, Boolean isRecoveryButton) {
        // Called from the worker thread, so all UI work is posted to guiThreadHandler, which
        // prepareResourceDownload created on the main looper before starting the task.
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                moveResourceLog("ResourceMove", "move ended, start completeMoveResourceFilesTask");

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // A failed move is recorded to Crashlytics, and a non-cancelable dialog is shown
                // whose only button finishes the activity, so the flow stops here.
                if(!isSuccess) {
                    // ファイルの移動処理に失敗した時はエラーダイアログを表示して終了する
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    RuntimeException e = new RuntimeException("moveResourceFilesTask failed");
                    crashlytics.recordException(e);

                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle("ファイルコピー中エラーが発生しました");
                    builder.setMessage("ストレージの空き容量を確認し、アプリを再起動してください。直らない場合はお問い合わせください。");
                    builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    builder.show();
                    return;
                }

                // After a successful move, the flow is the same as when there was nothing to move:
                // a download check or a direct launch.
                if(isResourceDownload()) {
                    moveResourceLog("ResourceMove", "isResourceDownload is true, start checkExistDownloadData(1)");
                    // リソースダウンロードの確認
                    checkExistDownloadData(isRecoveryButton);
                } else {
                    moveResourceLog("ResourceMove", "isResourceDownload is false, start launchMainActivity(1)");
                    // メインアクティビティに遷移
                    launchMainActivity(isRecoveryButton);
                }
            }
        });
    }

    /**
     * リソースの移動完了までの Progress 表示付き非同期処理を開始する
     */
    protected void startAsyncMoveResourceFilesTask(Boolean isRecoveryButton, File[] fileArray) {
        // リソース移動のProgress準備
        progressDialog = new ProgressDialog(this);
        // The maximum equals the number of entries to move, so the progress reaches the maximum
        // exactly when the last rename succeeds.
        progressDialog.setMax(fileArray.length);
        progressDialog.setTitle("音声データを準備しています");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // 移動のTask実行
        moveResourceFilesTask mvResTask = new moveResourceFilesTask(SplashActivity.this, isRecoveryButton, fileArray);
        // The executor is shut down right after the submit, so it runs only this one task and then
        // ends its thread; prepareResourceDownload makes a new executor on each move.
        execService.submit(mvResTask);
        execService.shutdown();
    }

    /**
     * リソースの移動と判定を行う
     */
    private void prepareResourceDownload(final boolean isRecoveryButton) {
        // Chooses among three outcomes: moving old files first, checking for a resource download,
        // or launching the main activity directly.
        moveResourceLog("ResourceMove", "start prepareResourceDownload");

        if (isResourceCopyPossible()) {
            moveResourceLog("ResourceMove", "isResourceCopyPossible is true");

            File[] fileArray = getOldResourceFilesArray();
            // A missing old directory (null) and an empty one are treated the same way: nothing is
            // moved.
            if(fileArray == null || fileArray.length == 0) {
                moveResourceLog("ResourceMove", "no files to move, start checkExistDownloadData or launchMainActivity");

                if(isResourceDownload()) {
                    moveResourceLog("ResourceMove", "isResourceDownload is true, start checkExistDownloadData(2)");
                    // リソースダウンロードの確認
                    checkExistDownloadData(isRecoveryButton);
                } else {
                    moveResourceLog("ResourceMove", "isResourceDownload is false, start launchMainActivity(2)");
                    // メインアクティビティに遷移
                    launchMainActivity(isRecoveryButton);
                }
                return;
            }

            moveResourceLog("ResourceMove", "count of files to move: " + fileArray.length);

            // リソース移動対象が存在する場合
            execService = Executors.newSingleThreadExecutor();
            guiThreadHandler = new Handler(Looper.getMainLooper());

            moveResourceLog("ResourceMove", "copyResourcesTask start");

            // リソース移動の実行、プログレス表示
            startAsyncMoveResourceFilesTask(isRecoveryButton, fileArray);

        } else {
            if(isResourceDownload()) {
                moveResourceLog("ResourceMove", "isResourceDownload is true, start checkExistDownloadData(3)");
                // リソースダウンロードの確認
                checkExistDownloadData(isRecoveryButton);
            } else {
                moveResourceLog("ResourceMove", "isResourceDownload is false, start launchMainActivity(3)");
                // メインアクティビティに遷移
                launchMainActivity(isRecoveryButton);
            }
        }
    }

    /**
     * Local Resource Downloadの有無
     */
    private boolean isResourceDownload() {
        // Asks ResourceDownloadManager whether this app uses resource downloads; that decides
        // between checkExistDownloadData and launchMainActivity.
        return ResourceDownloadManager.getInstance().isResourceDownload(getApplicationContext());
    }

    /**
     * Scoped Storage環境（Android 10以上）でリソース移動を行うか
     */
    private Boolean isResourceCopyPossible() {
        // True on API 29 (Android 10) and above, where old external-storage files have to be moved
        // into the app-specific directory.
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }

    /**
     * 旧リソースディレクトリパス
     */
    private String getOldResourcePath() {
        Context context = getApplicationContext();
        // The old location is the external data directory with the package name appended as a
        // subfolder.
        return FileUtil.getExternalStorageDataDirPath() + File.separator + context.getPackageName();
    }

    /**
     * 新リソースディレクトリパス
     * Scoped Storage環境時
     */
    private String getNewResourcePath() {
        Context context = getApplicationContext();
        File externalFilePath = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when no shared storage is available; the move task then
        // reports failure.
        if(externalFilePath == null) return null;

        return externalFilePath.getPath();
    }

    /**
     * リソース移動のLogをCrashlyticsに記録
     */
    private void moveResourceLog(String key, String message) {
        // Each step is written both to the debug log and to the Crashlytics log, so a later crash
        // report shows how far the move got.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        DLog.d(key, message);
        crashlytics.log(message);
    }

    /**
     * 旧ディレクトリ内のデータリソースをファイルのリストとして取得
     * 拡張子によるフィルタはない
     * 除外するファイルはここで考慮する
     */
    private File[] getOldResourceFilesArray() {
        String externalDataDirPath = getOldResourcePath();
        moveResourceLog("ResourceMove", "move from path: " + externalDataDirPath);

        File directory = new File(externalDataDirPath);
        // listFiles returns null when the path is not a directory or cannot be read; that null is
        // passed on to prepareResourceDownload.
        File[] files = directory.listFiles();
        ArrayList listFiles = new ArrayList();

        if (files == null) {
            moveResourceLog("ResourceMove", "directory.listFiles() is null");
            return null;
        }

        // Only the top-level entries are listed, and any entry named "files" is skipped. For
        // example, "a.ogg", "files" and "voice" give an array of "a.ogg" and "voice";
        // subdirectories are moved whole by the renames.
        for(File f : files) {
            // "files" ディレクトリは移動対象から除外する
            if (!f.getName().equals("files")) {
                listFiles.add(f);
            }
        }

        return (File[])listFiles.toArray(new File[0]);
    }

    /**
     * リソース移動の非同期処理
     */
    public class moveResourceFilesTask implements Runnable {
        /**
         * The values are fixed at construction; the outer activity's progressDialog and
         * getNewResourcePath are used directly in run.
         */
        private SplashActivity activity;
        private Boolean isRecoveryButton;
        private File[] moveTargetFiles;

        moveResourceFilesTask(SplashActivity activity, Boolean isRecoveryButton, File[] moveTargetFiles) {
            this.activity = activity;
            this.isRecoveryButton = isRecoveryButton;
            this.moveTargetFiles = moveTargetFiles;
        }

        @Override
        public void run() {
            try {
                String newResourcePath = getNewResourcePath();
                // Without a destination directory, nothing is moved and failure is reported at
                // once.
                if (newResourcePath == null) {
                    moveResourceLog("ResourceMove", "moving file failed, newResourcePath is null");
                    activity.completeMoveResourceFilesTask(false, isRecoveryButton);
                    return;
                }

                for (File f : this.moveTargetFiles) {
                    File newFile = new File(newResourcePath + File.separator + f.getName());

                    moveResourceLog("ResourceMove", "moving file start: FROM " + f.getPath() + " TO " + newFile);
                    // Each entry is moved with a single rename. If a rename fails, the loop stops
                    // and reports failure, and entries already moved stay in the new directory.
                    boolean result = f.renameTo(newFile);

                    if (!result) {
                        moveResourceLog("ResourceMove", "moving file failed");
                        activity.completeMoveResourceFilesTask(false, isRecoveryButton);
                        return;
                    }

                    moveResourceLog("ResourceMove", "moving file completed");

                    moveResourceLog("ResourceMove", "progress update");
                    SplashActivity.this.progressDialog.incrementProgressBy(1);

                    // Completion is reported only when the count reaches the maximum. For example,
                    // with 3 entries, the third increment makes the progress 3 == 3, and success
                    // is reported once.
                    if (SplashActivity.this.progressDialog.getProgress() == SplashActivity.this.progressDialog.getMax()) {
                        activity.completeMoveResourceFilesTask(true, isRecoveryButton);
                    }
                }
            } catch (Exception e) {
                // Any exception is logged with its stack trace to Crashlytics and reported as a
                // failure, so the error dialog is shown.
                Consts.saveException("ResourceMove", "moveResourceFilesTask#run() Exception: ", e);
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                String message = Log.getStackTraceString(e);
                crashlytics.log(message);
                activity.completeMoveResourceFilesTask(false, isRecoveryButton);
                return;
            }
        }
    }

    /**
     * launchMainActivity
     */
    private void launchMainActivity(boolean isRecoveryButton) {
        // The flag is cleared before finish, so the onPause that follows does not register the
        // local notification.
        isRegisterLocalNotification = false;

        // The recovery launch skips both the event 5 notification and the start-button analytics
        // event that the normal launch sends.
        if (isRecoveryButton) {
            Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
            intent.putExtra("isRecoveryButton", true);
            startActivity(intent);
            finish();
        } else {
            // Notify event to Handler.
            Consts.mMessageSender.notifyHandlers(this, 5, null);

            // GA
            TrackerWrapper.sendEvent(Consts.GA_SPLASH_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_START_BUTTON_LABEL, 1);

            // Start ObrariaActivity(MainActivity).
            startActivity(new Intent(SplashActivity.this, Utilities.getMainActivityClass(this)));
            finish();
        }
    }

    /**
     * DownloadActivityに遷移
     */
    private void launchDownloadActivity(boolean isRecoveryButton, String resourceUrl, String resourceHash) {
        // Clears the notification flag for the same reason as launchMainActivity before handing
        // the URL, hash and recovery flag to DownloadActivity.
        isRegisterLocalNotification = false;

        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("isRecoveryButton", isRecoveryButton);
        intent.putExtra("resourceUrl", resourceUrl);
        intent.putExtra("resource_hash", resourceHash);
        startActivity(intent);
        finish();
    }

    /**
     * デフォルトファイルのバージョンを返す
     */
    private static int getDefaultFileVersion() {
        // The version code has to be non-empty, at least 7 characters long and all digits. For
        // example, "1020300" gives 102030000. Empty or shorter strings throw
        // IllegalArgumentException, and non-digits throw from parseInt.
        String defaultVersion = Consts.getAppVersionCode();
        if (defaultVersion.equals("")) {
            DLog.e(Consts.TAG, "Default file version has not been set.");
            throw new IllegalArgumentException();
        }

        // Limits the length of version string.
        if (defaultVersion.length() < 7) {
            DLog.e(Consts.TAG, "Invalid default file version is set.");
            throw new IllegalArgumentException();
        }

        return Integer.parseInt(defaultVersion) * 100;
    }

    /**
     * キャンペーン期間かを判定する。
     * @return true キャンペーン中の場合
     *          false キャンペーン中以外の場合
     */
    private boolean isCollaboPeriod() {
        // Both bounds are exclusive and in seconds. With start 100 and end 200, a time of 150
        // returns true, while 100 or 200 return false.
        long unixTime = System.currentTimeMillis() / 1000L;
        DLog.d(Consts.TAG, "unixtime = " + String.valueOf(unixTime));
        int startPeriod = getResources().getInteger(R.integer.startPeriod);
        int endPeriod = getResources().getInteger(R.integer.endPeriod);
        boolean result = false;

        if (startPeriod < unixTime && unixTime < endPeriod) {
            result = true;
        }

        return result;
    }

    /**
     * ボタン押下時、音を鳴らす
     */
    private void playPushedButtonSound(boolean isGameStart) {
        // Button sounds need the menu-sound feature to be enabled and the user's sound setting to
        // be on.
        if (!Consts.isPlayedMenuSound()) return;
        if (!isPlaySound) return;

        String fileName;
        // The game-start sound is used only for the start button and only when its name is
        // non-empty. Otherwise the menu sound is used, and if both are empty, nothing plays.
        if (isGameStart && !Consts.getGameStartSoundFileName().equals("")) {
            fileName = Consts.getGameStartSoundFileName();
        } else if (!Consts.getMenuSoundFileName().equals("")) {
            fileName = Consts.getMenuSoundFileName();
        } else {
            return;
        }

        try {
            AssetFileDescriptor afd = getAssets().openFd("title_sound/" + fileName);
            // Each press releases the player of the previous press and creates a new one in this
            // field. onPause stops and releases the player held here at that time.
            if (mPushedButtonMP != null) {
                mPushedButtonMP.release();
            }
            mPushedButtonMP = new MediaPlayer();
            mPushedButtonMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mPushedButtonMP.prepare();
            mPushedButtonMP.setLooping(false);
            mPushedButtonMP.start();
            // The calling thread sleeps for 500 ms after playback starts, so the navigation that
            // follows each button press begins only after the sound has played for half a second.
            Thread.sleep(500);
        } catch (Exception e) {
            Consts.saveException(e);
        }
    }
}
