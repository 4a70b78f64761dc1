/*
 * Plays a video from the app's assets full screen in landscape, letterboxed to a fixed aspect
 * ratio, and reports how playback ended through the activity result under KEY_RESULT. onCreate
 * lays out the SurfaceView and reads the asset path from the intent, and onResume registers this
 * class as the surface callback. surfaceCreated then builds the MediaPlayer, loads the asset and
 * attaches the prepare, error and completion listeners. The player, surface and holder are static
 * fields shared with those callbacks, and both surfaceDestroyed and onDestroy stop and release the
 * player. Each pause registers a local notification unless finishActivity ran first.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * 動画ムービーを再生するアクティビティ
 *
 */
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback {

    public Activity mActivity;

    // Result KEY & VALUE
    public static final String KEY_VIDEO_FILEPATH = "videofilepath";
    /**
     * Every result intent carries one string extra under this key, whose value is one of the
     * VALUE_ constants below.
     */
    public static final String KEY_RESULT = "result";
    public static final String VALUE_COMPLETE = "complete"; // completed video
                                                            // till end.
    public static final String VALUE_SKIP_MOVIE = "skip movie"; // skipped video
    public static final String VALUE_FAILED_PUSH_BACKBUTTON = "push backbutton"; // skip
                                                                                 // video
                                                                                 // by
                                                                                 // backbutton
    public static final String VALUE_FAILED_PATH_IS_NULL = "path is null"; // video
                                                                           // show
                                                                           // failed
                                                                           // because
                                                                           // path
                                                                           // is
                                                                           // null.
    public static final String VALUE_FAILED_VIDEO_UNSUPPORTED = "video unsupported"; // video
                                                                                     // unsuuported
                                                                                     // video
                                                                                     // file
                                                                                     // format

    private String mVideoPath;
    /**
     * Static, so it is not tied to one instance; it is created in surfaceCreated and released and
     * nulled in surfaceDestroyed or onDestroy.
     */
    public static MediaPlayer mMediaPlayer;
    /**
     * False means the surface callback still has to be registered; onResume sets it after
     * registering and onPause clears it, so each resume registers again.
     */
    public boolean mediaPlayerPrepared = false;
    public static SurfaceView mSurfaceView;
    public static SurfaceHolder mHolder;
    /**
     * Cleared by finishActivity so that the onPause following a deliberate finish skips the local
     * notification.
     */
    private boolean isRegisterLocalNotification = true;

    // 横幅基準の比率
    public static float VIDEO_ASPECT_RATIO = 1.775f;

    /**
     * Set in onPause and cleared in onResume; the completion listener ignores completions that
     * arrive while it is true.
     */
    public static boolean ON_PAUSED = false;
    // 動画の再生状況の値
    public static String PLAYER_STATUS = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DLog.d(Consts.TAG,
                "VideoActivity#onCreate() called!!");

        mediaPlayerPrepared = false;
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mActivity = this;
        // ステータスバー表示しない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 画面サイズ.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        // Display.getSize exists only from API 13; older devices use the width and height getters.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            disp.getSize(point);
        } else {
            point.x = disp.getWidth();
            point.y = disp.getHeight();
        }

        float margin = 0f;
        float x = point.x;
        float y = point.y;

        // On a 1280x800 screen the ratio is 1.6, below 1.775, so the margin is (800 -
        // 1280/1.775)/2 ≈ 39.4, giving y = 39 and x = 0. On 1920x1080 the ratio is about 1.778, so
        // the margin is (1920 - 1080*1.775)/2 = 1.5, giving x = 1 and y = 0.
        if (x / y < VIDEO_ASPECT_RATIO) {
            margin = (y - (x / VIDEO_ASPECT_RATIO)) / 2;
            x = 0;
            y = (int)margin;
        } else {
            margin = (x - (y * VIDEO_ASPECT_RATIO)) / 2;
            x = (int)margin;
            y = 0;
        }

        RelativeLayout layout = new RelativeLayout(this);
        mSurfaceView = new SurfaceView(this);
        // The view is sized to the full screen, and the computed margin is applied on both sides
        // of the letterboxed axis.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(point.x, point.y);
        lp.setMargins((int)x, (int)y, (int)x, (int)y);

        layout.addView(mSurfaceView, lp);
        setContentView(layout);

        // An asset path, opened later with AssetManager.openFd in surfaceCreated.
        mVideoPath = getIntent().getStringExtra(KEY_VIDEO_FILEPATH);

        // judge video path null or empty
        if (mVideoPath == null || mVideoPath.equals("")) {
            // A missing or empty path finishes before any player is created, and finishActivity
            // also stops onPause from registering the notification.
            setResult(RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_PATH_IS_NULL);
            finishActivity();
            return;
        }

    }

    @Override
    public void onResume() {
        DLog.d(Consts.TAG,
                "VideoActivity#onResume() called!!");
        ON_PAUSED = false;
        super.onResume();
        // Registers the surface callback once per resume cycle; playback itself starts from
        // surfaceCreated.
        if (!mediaPlayerPrepared) {
            prepareMediaPlayer();
            mediaPlayerPrepared = true;
        }
    }

    @Override
    public void onPause() {
        DLog.d(Consts.TAG,
                "VideoActivity#onPause() called!!");
        ON_PAUSED = true;

        // If not end activity from Lib application,
        // in order to display the notice to the Notification Center,
        // somebody else is not guaranteed by the application to am in charge of
        // it, and to register the location notification in this class.
        if (isRegisterLocalNotification) {
            // Runs on every pause except the one after finishActivity, for example when the user
            // leaves the app mid-video.
            LocalNotification.registerLoaclNotification(this, null);
        }

        super.onPause();
        // Cleared after super.onPause so the next onResume registers the surface callback again.
        mediaPlayerPrepared = false;
    }

    @Override
    public void onDestroy() {
        DLog.d(Consts.TAG,
                "VideoActivity#onDestroy() called!!");
        super.onDestroy();
        if (mSurfaceView != null) {
            mSurfaceView = null;
        }
        mHolder = null;
        // May already be null if surfaceDestroyed released the player first.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mediaPlayerPrepared = false;
        System.gc();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        DLog.d(Consts.TAG,
                "VideoActivity#dispatchKeyEvent() called!!");

        int id = event.getKeyCode();

        // Only the key-up of BACK is handled here; the key-down still reaches the default
        // dispatch.
        if (id == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (Consts.isMovieSkip()) {
                // push back button

                // set result.
                setResult(RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_PUSH_BACKBUTTON);

                finishActivity();
            }
            // True is returned even when skipping is off, so BACK closes the player only when
            // Consts.isMovieSkip() allows it.
            return true;
        }

        // push key.
        return super.dispatchKeyEvent(event);
    }

    /*
     * ---------------------------- Surface Callback method
     * ------------------------------------
     */
    public void surfaceCreated(SurfaceHolder holder) {
        DLog.d(Consts.TAG,
                "VideoActivity#surfaceCreated() called!!");
        mHolder = holder;

        // A new player is built each time the surface is created, for example after returning to
        // the activity, because surfaceDestroyed releases the previous one.
        mMediaPlayer = new MediaPlayer();

        try {
            // The path is relative to the app's assets. If it cannot be opened, the exception is
            // recorded and the activity finishes with VALUE_FAILED_VIDEO_UNSUPPORTED.
            AssetFileDescriptor afd = VideoPlayerActivity.this.getAssets().openFd(mVideoPath);
            mMediaPlayer.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once setDataSource has taken its offset and length.
            afd.close();
            mMediaPlayer.setDisplay(mHolder);

            // MediaPlayerの状態が初期化待ち
            mMediaPlayer.prepare(); // 準備

            // 動画のロード完了時に実行されるメソッドを実行
            mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    DLog.d(Consts.TAG,
                            "VideoActivity#onPrepared() called!!");

                    // Marks that playback has begun; the error listener uses this flag to decide
                    // whether to finish.
                    Consts.setPlayingVideo(true);

                    // The player field is static and can be nulled by surfaceDestroyed or
                    // onDestroy before this callback runs.
                    if (mMediaPlayer == null) {
                        PLAYER_STATUS = "error:mMediaPlayer is Null";
                        finishActivity();
                        return;
                    }
                    mMediaPlayer.start();
                }
            });

            mMediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    DLog.d(Consts.TAG,
                            "VideoActivity#onError() called!!");

                    boolean result = false;

                    // 未対応フォーマットは再生させない
                    if (!Consts.isPlayingVideo()) {
                        // 一度でも再生していたらここで処理しない
                        PLAYER_STATUS = "error:" + "what:" + String.valueOf(what)
                                + "extra:" + String.valueOf(extra);
                        finishActivity();
                    }

                    // result stays false, so every error is reported to MediaPlayer as not
                    // handled.
                    return result;
                }
            });

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    DLog.d(Consts.TAG,
                            "VideoActivity#onCompletion() called!!");

                    // A completion that arrives during a pause is ignored, and no result is set at
                    // that point.
                    if (!ON_PAUSED) {
                        PLAYER_STATUS = "success";
                        // set result.
                        setResult(RESULT_OK, KEY_RESULT, VALUE_COMPLETE);
                        finishActivity();
                    }
                }
            });
        } catch (Exception e) {
            // A missing asset, an unreadable format and a failing prepare all end here and are
            // reported as VALUE_FAILED_VIDEO_UNSUPPORTED.
            Consts.saveException(e);
            setResult(RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_VIDEO_UNSUPPORTED);
            finishActivity();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DLog.d(Consts.TAG,
                "VideoActivity#surfaceChanged() called!!");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        DLog.d(Consts.TAG,
                "VideoActivity#surfaceDestroyed() called!!");
        // Releasing here means no player outlives its surface; the next surfaceCreated builds a
        // new one.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // /------------------------------------------------------------
    // register surface callback
    public void prepareMediaPlayer() {

        DLog.d(Consts.TAG,
                "VideoActivity#prepareMediaPlayer() called!!");

        // Relies on mSurfaceView from onCreate; surfaceCreated runs through this callback once the
        // surface is available.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
    }

    // set activity result
    private void setResult(int resultCode, String key, String value) {

        DLog.d(Consts.TAG,
                "VideoActivity#setResult() resultCode:" + resultCode + " key:" + key + " value:"
                        + value);

        Intent data = new Intent();
        data.putExtra(key, value);
        // The last setResult before finish decides what the calling activity receives.
        setResult(resultCode, data);
    }

    /**
     * activty終了
     */
    public void finishActivity() {

        DLog.d(Consts.TAG,
                "VideoActivity#finishMyself() called!!");

        // Must be cleared before finish so that the onPause it triggers skips the local
        // notification.
        isRegisterLocalNotification = false;
        finish();
    }

}
