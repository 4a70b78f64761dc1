/*
 * A worker thread that downloads a zip from a URL to a save path through ResourceDownloadHelper,
 * using external storage. It records the outcome as a ResDownloadErrorValue for isError to report.
 * Call start() to begin. cancel() delegates to the helper built in the constructor. Until run()
 * assigns mHelperError, it is null, so isError returns true before the download runs.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.download.ResourceDownloadHelper.ResDownloadErrorValue;
import jp.co.obraria.android.lib.social.download.ResourceDownloadHelper.SaveDir;

import org.apache.http.HttpException;

/**
 * @brief 音声のzipデータをダウンロードする
 */
public class ResourceDownloadThread extends Thread {

	private final ResourceDownloadHelper mHelper; 
	private ResourceDownloadHelper.ResDownloadErrorValue mHelperError;
	private Context context;
	private String  zipUrl;
	private String  filePath;
	
	/**
	 * @param ctx       コンテキスト
	 * @param zippath   ダウンロードしたいzipファイルのurl
	 * @param savepath  保存先のパス
	 */
	public ResourceDownloadThread(Context ctx, String zippath, String savepath) {
		context = ctx;
		zipUrl = zippath;
		filePath = savepath;
		// Made here, so cancel() also stops a download whose run() has not started yet.
		mHelper = new ResourceDownloadHelper(context);
	}

	@Override
	public void run() {
		
		mHelper.setSaveDir(SaveDir.SAVE_DIR_EXTERNAL);
		// The result is reset first, so the helper's returned value stands unless an exception
		// overrides it.
		mHelperError = ResDownloadErrorValue.NON_ERROR;

		try {
			mHelper.setUrl(zipUrl);
			mHelper.setFilePath(filePath);
			mHelper.setUserAgent(CyLauncherManager.getInstance().getUserAgent());
			// download() can report an error through its return value without throwing.
			mHelperError = mHelper.download();
		} catch(MalformedURLException e) {
			Consts.saveException(e);
			mHelperError = ResDownloadErrorValue.HTTP_ERROR;
		} catch(HttpException e) {
			Consts.saveException(e);
			mHelperError = ResDownloadErrorValue.HTTP_ERROR;
		} catch(IOException e) {
			Consts.saveException(e);
			mHelperError = ResDownloadErrorValue.INPUT_OUTPUT_ERROR;
		} catch(Exception e) {
			Consts.saveException(e);
			mHelperError = ResDownloadErrorValue.UNKNOWN_ERROR;
		}
	}


	/**
	 * helperのキャンセルを行う
	 */
	public void cancel() {
		ResourceDownloadHelper helper = mHelper;
		if(helper != null) {
			helper.cancel();
		}
	}
	
	/**
	 * @brief helperがエラーになったかどうか
	 * @return true/helperがエラー  false/helper正常
	 */
	public boolean isError() {
		// NON_ERROR is the only success value; a null value before run() also counts as an error.
		return mHelperError != ResDownloadErrorValue.NON_ERROR;
	}
	
}
