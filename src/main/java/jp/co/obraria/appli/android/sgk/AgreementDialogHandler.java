/*
 * Shows the terms agreement dialog in response to message 1. Once the user has agreed, it
 * broadcasts message 9 through the same MessageSender, which AdjustHandler treats as its signal to
 * initialise Adjust. Agreement comes either at once, when the dialog reports an earlier agreement,
 * or later through onAgree; both paths also set the tracker user id. Agree, decline and cancel
 * taps are each sent to Google Analytics under one category, each with its own label.
 */
package jp.co.obraria.appli.android.sgk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Map;

import jp.co.obraria.android.agreement.AgreementDialog;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MessageHandler;
import jp.co.obraria.android.lib.social.MessageSender;

/**
 * 約款同意画面を表示する
 *
 */
public class AgreementDialogHandler implements  MessageHandler {

	/**
	 * Kept so the inner dialog can broadcast message 9 after the user agrees.
	 */
	private MessageSender mMessageSender;

	/**
	 * Category and labels for the dialog's Google Analytics events; the action comes from
	 * Consts.GA_BUTTON_ACTION.
	 */
	public static final String GA_AGREEMENTDIALOG_CATEGORY = "CY許諾画面";
	public static final String GA_AGREEMENTDIALOG_AGREE_LABEL = "同意";
	public static final String GA_AGREEMENTDIALOG_DECLINE_LABEL = "同意しない";
	public static final String GA_AGREEMENTDIALOG_CANCEL_LABEL = "キャンセル";

	/**
	 * @param messageSender リスナー登録するMessage sender
	 */
	public AgreementDialogHandler(MessageSender messageSender) {
		messageSender.registerHandler(this);
		mMessageSender = messageSender;
	}

	@Override
	public void handleMessage(Context context, int what, Map<String, String> data) {

        switch (what) {
        case 1:
            // The dialog is built even when it will not be shown, because isAgreed is asked of
            // this instance.
            final CustomAgreementDialog dialog = new CustomAgreementDialog(
                    context,
                    Consts.getAgreementDialogVersionForGooglePlay(),
                    "http://agreement.example/SGK/004/",
                    true,
                    context.getString(R.string.agreement_dialog_title),
                    null, // message
                    null  // positive button label
            );

            // If the user already agreed, the dialog is not shown and message 9 goes out at once.
            // Otherwise the broadcast waits for onAgree, and decline or cancel send nothing to the
            // other handlers.
            if (dialog.isAgreed()) {
                mMessageSender.notifyHandlers(context, 9, null);
		        TrackerWrapper.setUserId(UserId.getAppId(context));
            } else {
                dialog.show();
            }
        }
	}

	/**
	 * カスタムした同意ダイアログ
	 *
	 */
	class CustomAgreementDialog extends AgreementDialog {

		/**
		 * The dialog's own context is kept for the user id, the broadcast and starting the
		 * external viewer.
		 */
		private Context mContext;

		public CustomAgreementDialog(Context context, int version,
				String languageUrl, boolean show) {
			super(context, version, languageUrl, show);
            mContext = context;
		}

		public CustomAgreementDialog(Context context, int version,
				String languageUrl, boolean toBeChecked, String title,
				String message, String positiveButtonLabel) {
			super(context, version, languageUrl, toBeChecked, title, message,
					positiveButtonLabel);
            mContext = context;
		}

		@Override
		public void onAgree() {
			// The base handling runs first, then the GA event, then the user id, and finally
			// message 9, which starts Adjust initialisation.
			super.onAgree();

			// GA送信
			TrackerWrapper.sendEvent(GA_AGREEMENTDIALOG_CATEGORY,
					Consts.GA_BUTTON_ACTION, GA_AGREEMENTDIALOG_AGREE_LABEL, 1L);
	        TrackerWrapper.setUserId(UserId.getAppId(mContext));
			mMessageSender.notifyHandlers(mContext, 9, null);
		}

		@Override
		public void onDecline() {
			super.onDecline();

			// GA送信
			TrackerWrapper.sendEvent(GA_AGREEMENTDIALOG_CATEGORY,
					Consts.GA_BUTTON_ACTION, GA_AGREEMENTDIALOG_DECLINE_LABEL, 1L);
		}

		@Override
		public void onCancel() {
			super.onCancel();

			// GA送信
			TrackerWrapper.sendEvent(GA_AGREEMENTDIALOG_CATEGORY,
					Consts.GA_BUTTON_ACTION, GA_AGREEMENTDIALOG_CANCEL_LABEL, 1L);
		}

		@Override
		public boolean onUrlLinkTapped(WebView view, String url) {
			// Webの約款等のリンクはアプリ内ブラウザでは開かず、外部で開く
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The link opens through an ACTION_VIEW intent in an outside app. Returning true tells
			// the dialog the link has been handled.
			mContext.startActivity(intent);

			return true;
		}
	}
}
