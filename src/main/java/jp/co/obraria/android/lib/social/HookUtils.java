package jp.co.obraria.android.lib.social;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.minors.MinorsDialogListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HookUtils {

	/**
	 * URLのfuncパラメーターに応じて、課金・メール・ブラウザ起動・コピー・プッシュ設定・アプリログ送信・Tapjoyの各機能を起動します。
	 * 
	 * @param activity
	 * @param nextUrl
	 */
	static void hookApplication(final FragmentActivity activity, String nextUrl) {

		DLog.d(Consts.TAG, "" + nextUrl);
		final HashMap<String, String> params = getParams(nextUrl);

		// A URL without func, or with a func value matching no branch, starts nothing.
		if (params.containsKey("func")) {

			final String func = params.get("func");

			TrackerWrapper.init(activity);

			if (func.equalsIgnoreCase("point")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
						params.get("inapp"), 1L);

				ApplicationLogManager.addLog(activity, Consts.TAG_IAB, nextUrl);

				MinorsDialogAccessor dialog = MinorsDialogAccessor.getInstance(activity);
				// Until the user has agreed, the purchase waits for agreement, and the server is
				// told of the agreement before the message is sent.
				if (dialog.isAgreed()) {
					sendMessage(activity, params);
				} else {
					dialog.showMinorDialog(new MinorsDialogListener.OnAgreeListener() {
						public void onAgree() {
							MinorsDialogAccessor.getInstance(activity).sendToCYLauncherServer();
							sendMessage(activity, params);
						}
					});
				}

			} else if (func.equalsIgnoreCase("mail")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_MAIL_LABEL, 1L);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Each address field puts the single parameter value into a one-element array; an
				// absent key leaves that extra unset.
				if (params.containsKey("to")) {
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { params.get("to").toString() });
				}
				if (params.containsKey("cc")) {
					intent.putExtra(Intent.EXTRA_CC, new String[] { params.get("cc").toString() });
				}
				if (params.containsKey("bcc")) {
					intent.putExtra(Intent.EXTRA_BCC, new String[] { params.get("bcc").toString() });
				}
				if (params.containsKey("subject")) {
					intent.putExtra(Intent.EXTRA_SUBJECT, params.get("subject").toString());
				}
				if (params.containsKey("body")) {
					intent.putExtra(Intent.EXTRA_TEXT, params.get("body").toString());
				}
				activity.startActivity(intent);
			} else if (func.equalsIgnoreCase("browser")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
						Consts.GA_BROWSER_LABEL, 1L);
				// Nothing is opened unless a non-empty url parameter was given.
				if (params.containsKey("url")) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("url")
							.toString())));
				}
			} else if (func.equalsIgnoreCase("copy")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_COPY_LABEL, 1L);
				if (params.containsKey("text")) {
					ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(params.get("text").toString());
					Toast.makeText(
							activity,
							activity.getString(R.string.lib_social_copied_to_clipboard,
									params.get("text").toString()), Toast.LENGTH_SHORT).show();
				}
				// プッシュ通知
			} else if (func.equalsIgnoreCase("push")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_PUSH_LABEL, 1L);
				NotificationUtilities.launchPerfActivity(activity);
			} else if (func.equalsIgnoreCase("getlogs")) {
				Utilities.sendAppLog(activity);
			} else if(func.equalsIgnoreCase("asyncInapp")) {
				Message msg = new Message();
				msg.obj = "asyncInapp";
			} else if(func.equalsIgnoreCase("tapjoy")) {
				// Code 4 hands the whole parameter map to the registered handlers.
				Consts.mMessageSender.notifyHandlers(activity, 4, params);
			}
		}
	}

	private static HashMap<String, String> getParams(String nextUrl) {

		// URI.create throws IllegalArgumentException on a malformed URL, and that propagates to
		// the caller. Values come back decoded as UTF-8.
		List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(URI.create(nextUrl), "UTF-8");

		// Main Param Holder
		HashMap<String, String> params = new HashMap<String, String>();

		for (int i = 0; i < nameValuePairs.size(); i++) {

			String nameAndValue = nameValuePairs.get(i).toString();
			// Each pair's text is split at the first '=' only, so a value containing '=' stays
			// whole. Pairs with no value or an empty value are dropped, and a repeated name keeps
			// its last value.
			String[] values = nameAndValue.split("=", 2);

			DLog.d(Consts.TAG, "" + nameValuePairs.get(i).toString());

			if (values.length == 2 && values[1].length() > 0) {
				params.put(values[0], values[1]);
				DLog.d(Consts.TAG, "" + nameValuePairs.get(i).toString());
			}

		}
		return params;
	}

	private static void sendMessage(FragmentActivity activity, HashMap<String, String> params) {
		Message msg = new Message();
		// The handler receives the whole parameter map as obj; the cast requires the activity to
		// be a MainActivity.
		msg.obj = params;
		((MainActivity)activity).handler.sendMessage(msg);		
	}

	public static boolean checkImplicitIntent(Context context, Intent intent) {

		boolean result = false;
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
		// Returns true when at least one activity resolves the intent, and false for an empty
		// match list.
		if (infoList.size() > 0) {
			result = true;
		}
		return result;
	}

}
