/*
 * Posts a top-level JSON request to the configured API and turns the reply into one result code
 * for a ResourceDownloadListener, plus the download data when a download is due. The response
 * handler checks for a maintenance header first, then parses the body's "header" object and
 * compares its resource_hash with the value stored under "hash_value_key" in the "resource_hash"
 * preferences, which this code only reads. Results arrive through the handler after this method
 * returns, except when postJson itself returns false.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.JsonUtils;
import jp.co.obraria.android.lib.social.Utilities;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file ResourceDownloadController.java
 * @brief リソースダウンロードのロジック部分を扱うクラス
 */
public class ResourceDownloadController {


	/**
	 * jsonデータを取得し当アプリの音声データが配信されているか判定し、
	 * リスナへ返す
	 * @param context 呼び出し元のコンテキスト
	 * @param forceGetDLData trueの場合、ハッシュ値に関わらずダウンロードデータを取得する
	 * @param me イベント返却先のリスナクラス
	 */
	void getJsonResponseHeader(final Context context, final boolean forceGetDLData, final ResourceDownloadListener me) {
		JSONObject topJson = JsonUtils.createTopJson(context);

		boolean postJsonResult = JsonUtils.postJson(context, Consts.API_SET_URL, topJson, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				DLog.d(Consts.TAG, "ResourceDownloadController#onSuccess() Top Json post is success");

				//取得したヘッダーにメンテナンス中だと判断できるヘッダーが付与されていれば、メンテナンス中と返す
				for (Header h : headers) {
					// Header name and value are both compared case-insensitively, and a match
					// reports SERVER_MAINTENANCE_MODE without parsing the body.
					if( h.getName().equalsIgnoreCase("Mainte-Mode") && h.getValue().equalsIgnoreCase("true") ) {
						me.onResult(ResourceDownloadListener.SERVER_MAINTENANCE_MODE, statusCode);
						return;
					}
				}

				try {

					// The body is decoded with the platform default charset; a non-JSON body or a
					// missing "header" key throws JSONException, reported below as UNKNOW_ERROR.
					JSONObject jsonRes = new JSONObject(new String(response)).getJSONObject("header");

					//StatusCode{200：成功、その他：エラー}で判断
					if(jsonRes.getInt("status") == 200) {

						ResourceDownloadJsonData  jsonData = new ResourceDownloadJsonData();
						//Hash値を取得
						jsonData.mHashCode = jsonRes.getString("resource_hash");
						if( TextUtils.isEmpty(jsonData.mHashCode) ) {
							DLog.d(Consts.TAG, "ResourceDownloadController#onSuccess() resource_hash is empty");
							me.onResult(ResourceDownloadListener.HASH_CODE_EMPTY, statusCode);
							return;
						}
						DLog.d(Consts.TAG, Utilities.appendStrings("ResourceDownloadController#onSuccess() resource_hash = ", jsonData.mHashCode));

						//前回dlしたハッシュ値と異なる場合のみdl
						SharedPreferences prf = context.getSharedPreferences("resource_hash", Context.MODE_PRIVATE);
						String lastHashCode   = prf.getString("hash_value_key", "");
						// Download is skipped only when not forced, a previous hash exists and it
						// equals the new one. For example, stored "abc" and server "abc" give
						// NONE_DOWNLOAD_DATA, but an empty stored hash on first run always takes
						// the download branch.
						if( forceGetDLData == false && !TextUtils.isEmpty(lastHashCode) && lastHashCode.equals(jsonData.mHashCode) ) {
							DLog.d(Consts.TAG, "ResourceDownloadController#onSuccess() Hash values match");
							me.onResult(ResourceDownloadListener.NONE_DOWNLOAD_DATA, statusCode);
						} else {

							jsonData.mRequestUrl = jsonRes.getString("resource_url");
							if( TextUtils.isEmpty(jsonData.mRequestUrl) ) {
								DLog.d(Consts.TAG, "ResourceDownloadController#onSuccess() resource_url is empty");
								me.onResult(ResourceDownloadListener.RESOURCE_URL_EMPTY, statusCode);
								return;
							}

							// onResult always precedes onJsonData, so a listener gets the result
							// code before the URL and hash.
							if(forceGetDLData) {
								//強制的に取得するようにしている場合
								me.onResult(ResourceDownloadListener.SUCCESS_GET_DOWNLOAD_DATA, statusCode);
							} else {
								me.onResult(ResourceDownloadListener.EXISTS_DOWNLOAD_DATA, statusCode);
							}
							me.onJsonData(jsonData);
						}
					} else {
						DLog.d(Consts.TAG, "ResourceDownloadController#onSuccess() Response header is none");
						// The JSON "status" value is passed here, not the HTTP status code.
						me.onResult(ResourceDownloadListener.STATUS_CODE_FAIL_OF_JSON, jsonRes.getInt("status"));
					}
				} catch (JSONException e) {
					Consts.saveException(e);
					me.onResult(ResourceDownloadListener.UNKNOW_ERROR, statusCode);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DLog.d(Consts.TAG, "ResourceDownloadController#onFailure() Top Json post is failure");
				me.onResult(ResourceDownloadListener.HTTP_REQUEST_FAILE, statusCode);
			}
		});

		if( !postJsonResult ) {
			DLog.d(Consts.TAG, "ResourceDownloadController#getJsonResponseHeader() postJson request fail in getJsonResponseHeader#");
			// UNKNOW_ERROR (9999) is passed in the statusCode slot, so the listener gets no HTTP
			// code for this case.
			me.onResult(ResourceDownloadListener.HTTP_REQUEST_FAILE, ResourceDownloadListener.UNKNOW_ERROR);
		}
	}
}
