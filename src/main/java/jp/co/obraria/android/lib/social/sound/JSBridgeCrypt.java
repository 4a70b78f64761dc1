/*
 * Serves page JavaScript in a WebView with encrypted sound files kept under the app's external
 * package data directory. It checks a file's presence and hash, starts a download dialog, and
 * decrypts files into MediaPlayer instances held in a map keyed by name, which it then plays or
 * stops. Every file name from the page goes through soundFilePath, which refuses names that
 * resolve outside that directory. initSoundFiles must run first, because it creates the map that
 * the play, stop and release calls use. Results go back to the page as javascript: URLs posted to
 * the UI thread through wrapLoadUrl.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeCrypt {
	static final String TAG = "JSBridge";
	private Context context;
	private WebView webview;
	/**
	 * Keys are file names exactly as the page passed them. Each value is a prepared player, which
	 * is replaced by a fresh one after it finishes or is stopped.
	 */
	private Map<String, MediaPlayer> soundMap;
	/**
	 * This field is static, so each new instance overwrites it. It is appended to the tracker
	 * event sent when decryption fails.
	 */
	public static String mDebugInfo;

	/**
	 * JSBridge用リスナークラス
	 * @param c コンテキスト
	 * @param w ウェブビュー
	 */
	public JSBridgeCrypt(Context c, WebView w) {
		context =c;
		webview = w;
		mDebugInfo = "Debug-infos:";
		//get some debug data here:
		mDebugInfo += " OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		mDebugInfo += " OS API Level: " + android.os.Build.VERSION.SDK_INT;
		mDebugInfo += " Device: " + android.os.Build.DEVICE;
		mDebugInfo += " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
	}

	/**
	 * サウンドファイルの存在確認
	 * @param filename ファイル名 ／hash ハッシュ値
	 * @return ファイルが存在しハッシュが一致する場合 1、ハッシュが一致しない場合 -1、ファイルが存在しない場合 0
	 */
	@SuppressWarnings("javadoc")
	@JavascriptInterface
	public int existsSoundFile(String filename, String hash) {

		// A null path means the name resolved outside the base directory; that case is reported
		// the same as a missing file.
		String full_path_filename = soundFilePath(filename);
		boolean file_exists = full_path_filename != null && new File(full_path_filename).exists();
		// The hash comparison ignores case, so "AB12" matches "ab12". A null expected hash or a
		// failed hash calculation gives -1, not 0.
		if(file_exists){

			//calculate hash of file:
			String calculated_hash = Utils.getSha1Hash(full_path_filename);
			//check if it is equal or not:
			if(calculated_hash!=null && hash!=null && calculated_hash.equalsIgnoreCase(hash))
				return 1;
			else
				return -1;
		}else
			return 0;
	}

	/**
	 * サウンドファイルのダウンロードをする
	 * @param json JSONオブジェクト
	 * @return なし
	 * </p>
	 * {
	 *     "url":"http://203.0.113.17/SGK/006/audio06.zip",
	 *     "hash":"hash string",
	 *     "redirect":"redirect_url",
	 *     "message":"message string",
	 *     "error":"error string"
	 * }
	 */
	@JavascriptInterface
	public void downloadSoundFile(String json) {
	JSONObject obj;

		try {
			obj = new JSONObject(json);
			// getString throws JSONException when any of the five keys is missing, and the catch
			// below ends the call. url, redirect and error are URL-decoded; hash and message are
			// used as given.
			final String url = URLDecoder.decode(obj.getString("url"), "utf-8");
			final String hash = obj.getString("hash");
			final String redirect = URLDecoder.decode(obj.getString("redirect"), "utf-8");
			final String error = URLDecoder.decode(obj.getString("error"), "utf-8");
			final String message = obj.getString("message");

			// When both url and redirect are "0" there is nothing to download, so the call returns
			// without any message.
			if (url.toString().equals("0") && redirect.toString().equals("0")) {
				return;
			} else {
				//Javascriptから渡されたURLが正しいフォーマットかの正規表現
				final String format = "^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";
				if (! url.toString().matches(format)) {
					//URLが不正のようですのエラーメッセージを表示
					Toast.makeText(context,
							"ZIPURLが不正のようです。",
							Toast.LENGTH_LONG)
							.show();
					return;
				}
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The dialog is built and started on the UI thread because it shows UI,
						// while the bridge call arrives on another thread.
						DialogManager dm = new DialogManager(context, webview, message, url, redirect, error, hash);
						dm.startDownloadDialog();
					}
				});
			}
		} catch (JSONException e) {
			Consts.saveException(e);
			return;
		} catch (UnsupportedEncodingException e) {
			Consts.saveException(e);
			return;
		}

	}

	/**
	 * 指定されたサウンドファイルを読み込みします
	 * @param filenames ファイル名
	 * @return なし
	 */
	@JavascriptInterface
	public void initSoundFiles(String[] filenames) {

		// Calling this again releases every player from the previous set before a new map replaces
		// it.
		if (this.soundMap != null) {
			this.releaseSoundFiles();
		}
		this.soundMap = new HashMap<String, MediaPlayer>();

		for (String filename : filenames) {
			try {
				String full_path_filename = soundFilePath(filename);
				File file = full_path_filename != null ? new File(full_path_filename) : null;

			    ///
				/// Create the crypt object:
				///
				CYDecrypt crypt = new CYDecrypt();
			    ///
			    /// Check if sound file is exists:
			    ///
				boolean file_exists = file != null && file.exists();
				// Loading stops at the first name that fails. Earlier names stay in the map, later
				// ones are never loaded, and initSuccess is not sent. Error codes are 1 for a
				// missing or out-of-directory file, 2 for a decryption failure and 99 for any
				// other exception.
				if(file_exists){
					//doCrypt
				}else{
					//post message to JS that file not exists
					wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'" + filename + "'})");
					return;
				}

				try{
					MediaPlayer mp = crypt.CYLoadMediaPlayFromEncrypted(full_path_filename);
					this.soundMap.put(filename, mp);
				}catch(Exception e){
					Consts.saveException(e);
					// The event label is the exception message followed by the device summary
					// built in the constructor.
					TrackerWrapper.sendEvent("音声処理", "prepare_sound", e.getMessage() + mDebugInfo, 1L);
					//post message to JS that Decryption is failed
					wrapLoadUrl("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'" + filename + "'})");
					return;
				}
			}catch (Exception e) {
				Consts.saveException(e);
				//post message to JS as unhandled exception and caused by unknown exception:
				wrapLoadUrl("javascript:initError({'code':'99','message':'AnotherException','fileName':'" + filename + "'})");
				return;
			}
		}

		// This line is reached only when every name loaded, which includes an empty array.
		wrapLoadUrl("javascript:initSuccess()");
	}

	private String soundFilePath(String filename) {
		// String.valueOf turns a null directory into the text "null", which is then used as the
		// base path.
		String baseDir = String.valueOf(FileUtil.getExternalStoragePackageDataDir(context, true));
		String fullPath = baseDir + File.separator + filename;
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			// Canonical paths resolve ".." and links. The base gets a trailing separator so that a
			// base of "/x/files" does not accept "/x/files2/a.dat". A name such as "../a.dat" that
			// resolves to "/x/a.dat" is refused with null.
			if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return fullPath;
	}

	/**
	 * Puts a fresh player back after one has been released. A missing, out-of-directory or
	 * undecryptable file leaves no entry for the name, and a decryption error is only saved.
	 */
	private void loadSoundFile(String filename) {
		String full_path_filename = soundFilePath(filename);
		if (full_path_filename == null) {
			return;
		}
		File file = new File(full_path_filename);
		///
		/// Create the crypt object:
		///
		CYDecrypt crypt = new CYDecrypt();
		///
		/// Check if sound file is exists:
		///
		boolean file_exists = file.exists();
		if(file_exists){
			//doCrypt
		}else{
			return;
		}

		try{
			MediaPlayer mp = crypt.CYLoadMediaPlayFromEncrypted(full_path_filename);
			this.soundMap.put(filename, mp);
		}catch(Exception e){
			Consts.saveException(e);
		}
	}

	/**
	 * 指定された音声ファイルを再生します
	 * @param filename ファイル名
	 * @return なし
	 */
	@JavascriptInterface
	public void playSoundFile(String filename) {
		if (this.soundMap.containsKey(filename)) {
			this.soundMap.get(filename).start();
			// When playback ends, the player is released and a new one is loaded, because a
			// released player cannot start again. The listener is attached after start and still
			// receives completion of this playback.
			this.soundMap.get(filename).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					soundMap.remove(filename);
					loadSoundFile(filename);
				}
			});
		} else {
			// When the name has no player, one existing entry is released and removed before the
			// name is loaded. HashMap order is unspecified, so which entry goes is arbitrary. The
			// break right after remove stops the iterator from advancing over the changed map.
			Iterator<Map.Entry<String, MediaPlayer>> ite = soundMap.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, MediaPlayer> entry = ite.next();
				this.soundMap.get(entry.getKey()).release();
				soundMap.remove(entry.getKey());
				break;
			};
			loadSoundFile(filename);
			// Loading can fail without any signal, so the name is checked again before starting.
			if (this.soundMap.containsKey(filename)) {
				this.soundMap.get(filename).start();
			}
		}
	}

	/**
	 * 指定された音声ファイルを停止します
	 * @param filename ファイル名
	 * @return なし
	 */
	@JavascriptInterface
	public void stopSoundFile(String filename) {
		if (this.soundMap.containsKey(filename)) {
			this.soundMap.get(filename).stop();
			// remove returns the stopped player, which is released before a fresh one is loaded
			// for the next play.
			this.soundMap.remove(filename).release();
			loadSoundFile(filename);
		}
	}

	/**
	 * mapを空にします
	 * @param なし
	 * @return なし
	 */
	@JavascriptInterface
	public void releaseSoundFiles() {

		for (MediaPlayer mp : this.soundMap.values()) {
			mp.release();
		}
		this.soundMap.clear();
		// Each player is released before the map is cleared; the same map instance stays in use
		// for later loads.
		System.gc();
	}


	private void wrapLoadUrl(final String script) {
		// loadUrl must run on the UI thread, so the script is posted there. The context must be an
		// Activity for this cast to succeed.
		if (null != context) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (null != script && webview != null) {
						webview.loadUrl(script);
					}
				}
			});
		}

	}
}
