package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltenia.commons.misc.WelteniaPackageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

import org.apache.http.client.utils.URLEncodedUtils;

public class CyWebViewClient extends WebViewClient {

	/**
	 * Static, so the last failing URL is shared by every instance of this client; it is cleared
	 * the first time that same URL starts loading again.
	 */
	private static String mFailedUrl;

	private MainActivity mActivity;

	/**
	 * Set by onReceivedError and read in onPageFinished; any page start for a URL other than
	 * mFailedUrl resets it.
	 */
	private boolean mHasError;

	public CyWebViewClient(Activity activity) {
		// The cast requires the given activity to be a MainActivity, otherwise a
		// ClassCastException is thrown here.
		this.mActivity = (MainActivity) activity;
		TrackerWrapper.init(this.mActivity);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		DLog.d(Consts.TAG, "URL::" + url);

		// チュートリアルが終わったのを検知
		if (url.equals("track://")) {
			DLog.d(Consts.TAG, "++++++++TUTORIAL FINISHED++++++++");
			Consts.mMessageSender.notifyHandlers(mActivity, 0, null);
			// Returning true in each native branch cancels the navigation, so the WebView never
			// tries to load the custom scheme itself.
			return true;
		}

		// アプリケーション
		if (url.startsWith("application://")) {
			ApplicationLogManager.addLog(mActivity, Consts.TAG_IAB, url);
			HookUtils.hookApplication(mActivity, url);
			return true;
		}

		// メーラー
		if (url.startsWith("mailto:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			mActivity.startActivity(intent);
			return true;
		}
		
		// マーケット
		if(url.startsWith("market://")) {
			WelteniaPackageUtil.launchActivity(mActivity, url);
			return true;
		}
		
		// ログアウト
		if(url.indexOf("logout=1") > -1) {
			// Clearing the cache does not end handling: the URL still falls through to the parse
			// check below and is normally loaded.
			view.clearCache(true);
		}

		// 日本語を含むパラメーターエンコード
		try {
			// This is only a parse check. If URI.create or the parser throws
			// IllegalArgumentException, the exception is saved and encodeUrl's output is loaded
			// manually, with true cancelling the original navigation; otherwise false lets the
			// WebView load the URL as is.
			URLEncodedUtils.parse(URI.create(url), "UTF-8");
			return false;
		} catch (IllegalArgumentException e) {
			Consts.saveException(e);
		}
		view.loadUrl(this.encodeUrl(url));

		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// A start for the URL that just failed keeps the error flag and clears mFailedUrl, so a
		// later start of the same URL resets the flag as usual.
		if (url.equals(mFailedUrl)) {
			mFailedUrl = null;
		} else {
			mHasError = false;
		}
	}
	

	@Override
	public void onPageFinished(WebView view, String url) {
		this.trackURLIfNeeded(url);

		this.mActivity.setReloadLayoutVisibility(mHasError);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When billing v2 is on, each finished page passes its localStorage 'uuid' and
				// 'iv' values to a page-side android.setUserId call.
				if(Consts.isUseBillingV2()) {
					view.loadUrl("javascript:android.setUserId(window.localStorage.getItem('uuid'), window.localStorage.getItem('iv'));");
				}
			}
		});
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mFailedUrl = failingUrl;
		mHasError = true;
	}

	/**
	 * Encodes everything after the first "url=" as one UTF-8 form value, but only when that tail
	 * contains '='. For example, "a?url=b?c=1" becomes "a?url=b%3Fc%3D1", while "a?url=b" is
	 * returned unchanged. Null or empty input is returned as is, and on encoding failure the
	 * original URL is kept.
	 */
	public String encodeUrl(String url) {

		if (url == null || url.length() == 0) {
			return url;
		}

		int position = url.indexOf("url=");
		if (position != -1) {
			position += 4;
			String paramUrl = url.substring(position);
			if (paramUrl.indexOf("=") != -1) {
				try {
					paramUrl = URLEncoder.encode(paramUrl, "utf-8");
					url = url.substring(0, position) + paramUrl;
				} catch (UnsupportedEncodingException e1) {
					Consts.saveException(e1);
				}
			}
		}

		return url;
	}

	/**
	 * パターンリストが空なら全URLをイベントとして、そうでなければ最初に一致したパターンのURLをGAに送信します。
	 * 
	 * @param url
	 */
	private void trackURLIfNeeded(String url) {

		String trimmedURL = this.removeHost(url);

		if (Consts.urlPatternToSendList.size() == 0) {
			TrackerWrapper.sendEvent(Consts.GA_NORMAL_URL_CATEGORY, Consts.GA_NORMAL_URL_ACTION, trimmedURL, 1L);
			return;
		}

		// Patterns are tried in list order; the first one that yields any usable match is used,
		// and the loop then stops.
		for (Pattern pattern : Consts.urlPatternToSendList) {
			Matcher matcher = pattern.matcher(trimmedURL);

			int i = 0;
			StringBuilder sb = new StringBuilder();
			while (matcher.find()) {

				String match = matcher.group();

				// The first match is taken as the path, and if it contains '=' this pattern is
				// skipped. Later matches become query pairs joined by '?' then '&'. For example,
				// matches "mypage", "b=2", "a=1" give "mypage?b=2&a=1", which sortParameters turns
				// into "mypage?a=1&b=2".
				if (i == 0) {
					if (match.contains("=")) {
						break;
					} else {
						sb.append(match);
					}
				} else if (i == 1) {
					sb.append("?").append(match);
				} else {
					sb.append("&").append(match);
				}
				i++;
			}

			if (i <= 0) {
				continue;
			}

			String calibratedUrl = this.sortParameters(sb.toString());

			if (calibratedUrl != null) {

				// Strips a dangling separator, such as the "mypage?" left when sortParameters
				// found an empty query.
				if (calibratedUrl.endsWith("?") || calibratedUrl.endsWith("&")) {
					calibratedUrl = calibratedUrl.substring(0, calibratedUrl.length() - 1);
				}

				DLog.d(Consts.TAG, "ga will track url: " + calibratedUrl);

				// GAに送信
				TrackerWrapper.sendView(calibratedUrl);

			}

			break;

		}
	}

	/**
	 * ".jp/" までのホスト部分を取り除きます。
	 * 
	 * @param url
	 * @return
	 */
	private String removeHost(String url) {
		// Drops everything up to and including the first ".jp/", so "x.jp/top?a=1" becomes
		// "top?a=1"; URLs without it are returned unchanged.
		int idx1 = url.indexOf(".jp/");
		if (idx1 > -1) {
			url = url.substring(idx1 + 4);
		}
		return url;
	}

	/**
	 * クエリーパラメーターをソートします。
	 * 
	 * @param src
	 * @return
	 */
	private String sortParameters(String src) {

		String dest = src;

		Uri uri = Uri.parse(src);
		String query = uri.getQuery();

		if (query == null || query.length() == 0) {
			return dest;
		}

		// The TreeSet sorts the names and removes duplicates, so a repeated name yields one pair
		// using the value getQueryParameter returns for it.
		Set<String> querySet = this.getQuerySet(query);

		if (querySet.size() == 0) {
			return dest;
		}

		// ソートされたクエリーを作成
		StringBuilder sb = new StringBuilder();
		sb.append(uri.getEncodedPath()).append("?");
		int j = 0;
		for (String elem : querySet) {

			if (j != 0) {
				sb.append("&");
			}

			// getQueryParameter returns the decoded value, so the rebuilt query holds decoded
			// text.
			sb.append(elem).append("=").append(uri.getQueryParameter(elem));
			j++;
		}

		return sb.toString();
	}

	/**
	 * クエリーのパラメーター名をソート済みで返します。
	 * 
	 * @param query
	 * @return
	 */
	public TreeSet<String> getQuerySet(String query) {
		String[] queries = query.split("&");
		TreeSet<String> treeSet = new TreeSet<String>();
		for (String elem : queries) {

			String[] q = elem.split("=");

			if (q.length > 0) {
				// Only the text before the first '=' is kept, so "a=1" and a bare "a" both
				// contribute the name "a".
				treeSet.add(q[0]);
			}
		}

		return treeSet;
	}

    /**
     * URLの内容からHeaderのボタンを押し下げ状態にするかを判定します。
     * @param url
     */
    private boolean checkButtonStatus(String url) {
        // "toolbar=on" takes precedence over every other marker. Otherwise "toolbar=off",
        // "/tutorial" or "/try/" anywhere in the URL gives true.
        if(url.indexOf("toolbar=on") > -1 ) {
        	return false;
        }
        return url.indexOf("toolbar=off") > -1 
        		|| url.indexOf("/tutorial") > -1
        		|| url.indexOf("/try/") > -1;
    }

    private void setEnabled(boolean bool) {
    	this.mActivity.findViewById(R.id.lib_social_01).setEnabled(bool);
    	this.mActivity.findViewById(R.id.lib_social_02).setEnabled(bool);
    	this.mActivity.findViewById(R.id.lib_social_03).setEnabled(bool);
    	// The fourth button is toggled only when Consts.canHelpButtonBeOff is set.
    	if(Consts.canHelpButtonBeOff) {
    		this.mActivity.findViewById(R.id.lib_social_04).setEnabled(bool);
    	}
    }	
}
