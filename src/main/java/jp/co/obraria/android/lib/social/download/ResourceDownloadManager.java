/*
 * An eagerly created singleton that owns one controller and forwards both request entry points to
 * it. The two entry points differ only in the force flag. When no listener is given, the manager
 * passes itself, and its callbacks only log the result. It also answers whether downloaded
 * resources are in use from Consts and the "app_setting" preferences.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.Utilities;

public class ResourceDownloadManager implements ResourceDownloadListener {
	
	private final String TAG = "ResourceDownloadManager";
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static ResourceDownloadManager self = new ResourceDownloadManager();
	private ResourceDownloadController mDLController;

	private ResourceDownloadManager() {
		mDLController = new ResourceDownloadController();
	}
	
	public static ResourceDownloadManager getInstance() {
		return self;
	}
	
	/**
	 * @brief リソースダウンロード済みかどうか
	 * @return true/ダウンロード済み   false/未ダウンロード
	 */
	public boolean isResourceDownload(Context context) {
		if( Consts.isResourceDownload() ) {
			SharedPreferences pref = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
			// An unset key falls back to "server", so the result is true only when the stored
			// value is exactly "appli".
			String playVoiceSetting = pref.getString("play_voice_setting_key", "server"); // server, appli
			return playVoiceSetting.equals("appli");
		}
		return false;      // ダウンロードを使用していない場合
	}
	
	
	/**
	 * @brief リソースのダウンロードデータが存在しているかどうか
	 * @param context コンテキスト
	 * @param listener リスナを定義。nullの場合は、class自身のを実行。
	 */
	public void checkExistDownloadData(Context context, ResourceDownloadListener listener) {
		ResourceDownloadListener me;
		// A null listener makes the results go to this manager's logging callbacks.
		if( listener == null ) me = self;
		else                   me = listener;
		
		// Passing false lets the controller skip the download when the server hash matches the
		// stored one.
		mDLController.getJsonResponseHeader(context, false, me);
	}
	
	
	/**
	 * @brief リソースのダウンロードデータを、ハッシュ値に関わらず取得し
	 *                 ダウンロードデータが存在していれば、そのデータをリスナへ渡す
	 * @param context コンテキスト
	 * @param listener リスナを定義。nullの場合は、class自身のを実行。
	 */
	public void getLatestDownloadData(Context context, ResourceDownloadListener listener) {
		ResourceDownloadListener me;
		if( listener == null ) me = self;
		else                   me = listener;
		
		// Passing true bypasses the hash comparison and reports SUCCESS_GET_DOWNLOAD_DATA instead
		// of EXISTS_DOWNLOAD_DATA.
		mDLController.getJsonResponseHeader(context, true, me);
	}

	@Override
	public void onResult(int result, int statusCode) {
		DLog.d(TAG, Utilities.appendStrings("onResult result code : [", Integer.toString(result), "] statusCode : [", Integer.toString(statusCode), "]"));
	}

	@Override
	public void onJsonData(ResourceDownloadJsonData jsonData) {
		// The controller calls this only after checking that the URL and hash are non-empty.
		DLog.d(TAG, Utilities.appendStrings("onJsonData requestUrl : [", jsonData.mRequestUrl, "]"));
		DLog.d(TAG, Utilities.appendStrings("onJsonData hashCode : [",   jsonData.mHashCode,   "]"));
	}
}
