/*
 * Declares the result codes and the two callbacks the download controller uses. onResult is called
 * for every outcome, while onJsonData is called only after EXISTS_DOWNLOAD_DATA or
 * SUCCESS_GET_DOWNLOAD_DATA.
 */
package jp.co.obraria.android.lib.social.download;

/**
 * @file ResourceDownloadListener.java
 * @brief リソースのダウンロードが終わったときに通知されるリスナ
 */
public interface ResourceDownloadListener {

	/**
	 * The value 100 lies below ERROR_THRESHOLE_VALUE, so a threshold comparison would not count
	 * maintenance as an error.
	 */
	public static final int SERVER_MAINTENANCE_MODE       = 100;  // サーバーメンテナンス中
	public static final int EXISTS_DOWNLOAD_DATA          = 0;    // ダウンロードするデータが存在
	public static final int NONE_DOWNLOAD_DATA            = 1;    // ダウンロード可能なデータなし
	public static final int SUCCESS_GET_DOWNLOAD_DATA     = 2;    // ダウンロードデータ取得成功(jsonData渡し済み)
	/**
	 * Error codes are the values above 1000; no code in this listing sends the threshold itself.
	 */
	public static final int ERROR_THRESHOLE_VALUE         = 1000; // エラー値の閾値
	public static final int HASH_CODE_EMPTY               = 1001; // ハッシュ値が無い
	public static final int STATUS_CODE_FAIL_OF_JSON      = 1002; // JSONステータスコードエラー
	public static final int HTTP_REQUEST_FAILE            = 1003; // リクエスト失敗
	public static final int RESOURCE_URL_EMPTY            = 1004; // ダウンロードURLが無い
	public static final int UNKNOW_ERROR                  = 9999; // 未知の不明エラー


	// 結果値
	public void onResult(int result, int statusCode);

	// jsonデータ
	public void onJsonData(ResourceDownloadJsonData jsonData);
}
