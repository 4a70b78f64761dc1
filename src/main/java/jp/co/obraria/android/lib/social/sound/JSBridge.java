/*
 * Keeps prepared MediaPlayer objects per file name in two maps, one for sounds and one for sound
 * effects, plus a single voice player. All of them are built from paths checked by getFilePath.
 * Page calls load, play, stop and release these players. Pause and resume move playing players
 * into paused lists and back, and both share one isPaused flag. Load results go back to the page
 * as script calls posted to the UI thread.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page calls for sound on plain (unencrypted) files in the app's external files directory: the
 * same calls as JSBridgeCrypt, plus sound effects, a voice, and the sound and voice settings.
 * MainActivity pauses, resumes and releases the players with the activity.
 */
public class JSBridge {
    private Context context;
    private WebView webview;
    private SharedPreferences mPrefs;
    /**
     * Holds one prepared player per sound file name. A name is absent until it is loaded and is
     * removed when stopped.
     */
    private Map<String, MediaPlayer> soundMap = new HashMap<String, MediaPlayer>();
    private Map<String, MediaPlayer> seMap = new HashMap<String, MediaPlayer>();
    /**
     * Holds only the players that pause found playing, so resume restarts just those.
     */
    private List<MediaPlayer> pausedSounds = new ArrayList<MediaPlayer>();
    private List<MediaPlayer> pausedSEs = new ArrayList<MediaPlayer>();
    private MediaPlayer voicePlayer;
    /** true after pauseSoundFile or pauseAllSEFile, until resumed */
    public boolean isPaused = false;

    public JSBridge(Activity activity, WebView w) {
        context = activity;
        webview = w;
        mPrefs = activity.getSharedPreferences(Consts.APP_SETTING_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * サウンドファイルの存在確認
     * @return ファイルが存在しハッシュが一致する場合 1、ハッシュが一致しない場合 -1、ファイルが存在しない場合 0
     */
    @JavascriptInterface
    public int existsSoundFile(String filename, String hash) {
        // A name that escapes the directory counts as missing. For example, "../x.mp3" gives null
        // here, and the call returns 0.
        String fullPath = getFilePath(filename);
        if (fullPath == null || !new File(fullPath).exists()) {
            return 0;
        }
        String calculatedHash = Utils.getSha1Hash(fullPath);
        // A null computed hash or a null given hash gives -1, the same as a mismatch.
        return (calculatedHash != null && hash != null && calculatedHash.equalsIgnoreCase(hash)) ? 1 : -1;
    }

    /**
     * サウンドファイルのダウンロードをする
     * @param json {"url":..., "hash":..., "redirect":..., "message":..., "error":...}
     *             (url, redirect and error URL-encoded)
     */
    @JavascriptInterface
    public void downloadSoundFile(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            final String url = URLDecoder.decode(obj.getString("url"), "utf-8");
            final String hash = obj.getString("hash");
            final String redirect = URLDecoder.decode(obj.getString("redirect"), "utf-8");
            final String error = URLDecoder.decode(obj.getString("error"), "utf-8");
            final String message = obj.getString("message");

            // "0" for both url and redirect means there is nothing to fetch, so the call ends
            // quietly.
            if (url.equals("0") && redirect.equals("0")) {
                return;
            }
            // The url needs an http, https or ftp scheme, then :// and at least one listed
            // character. A url containing a space fails and shows the toast.
            final String format = "^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";
            if (!url.matches(format)) {
                Toast.makeText(context, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
                return;
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new DialogManager(context, webview, message, url, redirect, error, hash).startDownloadDialog();
                }
            });
        } catch (JSONException e) {
            // A missing key or bad JSON is only logged, and no dialog appears.
            Consts.saveException(e);
        } catch (UnsupportedEncodingException e) {
            Consts.saveException(e);
        }
    }

    /**
     * 指定されたサウンドファイルを読み込みします
     */
    @JavascriptInterface
    public void initSoundFiles(String[] filenames) {
        // Earlier players are released first. A failed call therefore leaves only the files loaded
        // before the failing one.
        releaseSoundFiles();
        for (String filename : filenames) {
            String fullPath = getFilePath(filename);
            if (fullPath == null || !new File(fullPath).exists()) {
                // Code 1 covers both a missing file and a name that leads outside the directory.
                // Code 2 means the player could not be prepared.
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'" + filename + "'})");
                return;
            }
            try {
                soundMap.put(filename, createPlayer(fullPath));
            } catch (Exception e) {
                Consts.saveException(e);
                wrapLoadUrl("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'" + filename + "'})");
                return;
            }
        }
        wrapLoadUrl("javascript:initSuccess()");
    }

    /**
     * 指定された音声ファイルを再生します
     */
    @JavascriptInterface
    public void playSoundFile(final String filename) {
        // A name not yet in the map is loaded here on first use. If it still cannot be loaded, the
        // call does nothing.
        if (!soundMap.containsKey(filename)) {
            loadSoundFile(filename);
        }
        MediaPlayer mp = soundMap.get(filename);
        if (mp == null) {
            return;
        }
        // On completion the finished player is released and a fresh prepared one takes its name,
        // so the next play starts from the beginning.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                soundMap.remove(filename);
                loadSoundFile(filename);
            }
        });
        mp.start();
    }

    /**
     * 指定された音声ファイルを停止します
     */
    @JavascriptInterface
    public void stopSoundFile(String filename) {
        MediaPlayer mp = soundMap.remove(filename);
        if (mp != null) {
            // The player is also dropped from the paused list, so a later resume never starts a
            // released player.
            pausedSounds.remove(mp);
            mp.stop();
            mp.release();
        }
    }

    @JavascriptInterface
    public void releaseSoundFiles() {
        releaseAll(soundMap);
        pausedSounds.clear();
    }

    /**
     * 指定された効果音ファイルを読み込みします
     */
    @JavascriptInterface
    public void initSESoundFiles(String[] filenames) {
        // Unlike initSoundFiles, a file that fails is logged and skipped, and the rest still load.
        // Nothing is reported to the page.
        releaseSESoundFiles();
        for (String filename : filenames) {
            String fullPath = getFilePath(filename);
            try {
                seMap.put(filename, createPlayer(fullPath));
            } catch (Exception e) {
                Consts.saveException(e);
            }
        }
    }

    @JavascriptInterface
    public void playSESoundFile(String filename) {
        MediaPlayer mp = seMap.get(filename);
        if (mp != null) {
            // Rewinding lets one kept player replay its effect from the start on each call. Effect
            // players are not released after playing.
            mp.seekTo(0);
            mp.start();
        }
    }

    @JavascriptInterface
    public void releaseSESoundFiles() {
        releaseAll(seMap);
        pausedSEs.clear();
    }

    /**
     * ボイスを再生します（再生中のボイスは止めます）
     */
    @JavascriptInterface
    public void playVoice(String filename) {
        // Any earlier voice is released first. If the new one fails to load, voicePlayer stays
        // null.
        resetVoice();
        try {
            voicePlayer = createPlayer(getFilePath(filename));
            voicePlayer.start();
        } catch (Exception e) {
            Consts.saveException(e);
        }
    }

    /**
     * This only pauses; the player is released later by resetVoice or the next playVoice.
     */
    public void pauseVoice() {
        if (voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.pause();
        }
    }

    public void resetVoice() {
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    /**
     * Pause and resume set one shared isPaused flag. For example, calling pauseSoundFile, then
     * pauseAllSEFile, then resumeSoundFile leaves the flag false while the effects are still
     * paused.
     */
    public void pauseSoundFile() {
        pause(soundMap, pausedSounds);
    }

    public void resumeSoundFile() {
        resume(pausedSounds);
    }

    public void pauseAllSEFile() {
        pause(seMap, pausedSEs);
    }

    public void resumeAllSESoundFile() {
        resume(pausedSEs);
    }

    /**
     * @param isOn true: sound on (the default), false: off
     */
    @JavascriptInterface
    public void setSoundSetting(boolean isOn) {
        mPrefs.edit().putBoolean(Consts.KEY_SOUND_SETTING, isOn).commit();
    }

    public boolean getSoundSetting() {
        return mPrefs.getBoolean(Consts.KEY_SOUND_SETTING, true);
    }

    /**
     * @param setting "server" (voices from the server, the default) or "appli" (downloaded into the app)
     */
    @JavascriptInterface
    public void setPlayVoiceSetting(String setting) {
        mPrefs.edit().putString(Consts.KEY_PLAY_VOICE_SETTING, setting).commit();
    }

    /**
     * @return the file's path in the app's external files directory, or null when the name leads
     *         outside it
     */
    public String getFilePath(String filename) {
        String baseDir = String.valueOf(FileUtil.getExternalStoragePackageDataDir(context, true));
        // This uncanonical path is what gets returned; the canonical forms serve only the check
        // below.
        String fullPath = baseDir + File.separator + filename;
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();
            // The separator is added so that a sibling path such as base + "_x/a.mp3" does not
            // pass the prefix test. A name that resolves to the base itself, such as ".", also
            // gives null.
            if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return fullPath;
    }

    private MediaPlayer createPlayer(String fullPath) throws IOException {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(fullPath);
        // prepare is synchronous, so the calling thread waits until the file is ready or an
        // IOException is thrown.
        mp.prepare();
        return mp;
    }

    /**
     * This is the same load as initSoundFiles, but silent: a failure leaves the name out of
     * soundMap and tells the page nothing.
     */
    private void loadSoundFile(String filename) {
        String fullPath = getFilePath(filename);
        if (fullPath == null || !new File(fullPath).exists()) {
            return;
        }
        try {
            soundMap.put(filename, createPlayer(fullPath));
        } catch (Exception e) {
            Consts.saveException(e);
        }
    }

    private void pause(Map<String, MediaPlayer> players, List<MediaPlayer> paused) {
        for (MediaPlayer mp : players.values()) {
            // Idle players are left out, so resume never starts a player that was not playing.
            if (mp.isPlaying()) {
                mp.pause();
                paused.add(mp);
            }
        }
        isPaused = true;
    }

    private void resume(List<MediaPlayer> paused) {
        for (MediaPlayer mp : paused) {
            mp.start();
        }
        paused.clear();
        isPaused = false;
    }

    private void releaseAll(Map<String, MediaPlayer> players) {
        for (MediaPlayer mp : players.values()) {
            mp.release();
        }
        players.clear();
    }

    /**
     * WebView.loadUrl must run on the UI thread, and page calls arrive on the WebView's bridge
     * thread.
     */
    private void wrapLoadUrl(final String script) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(script);
            }
        });
    }
}
