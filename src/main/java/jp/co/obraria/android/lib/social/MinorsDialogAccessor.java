/*
 * Keeps one process-wide instance that wraps a MinorsDialogManager, which shows the minors consent
 * dialog and sends the consent record. getInstance must run before any other method, because it
 * builds the manager. It rebuilds the manager only when it is given a different activity, so
 * listeners set through the showMinorDialog overloads stay in place while the same activity is
 * reused. The send methods read the app id through the context stored by the last getInstance
 * call.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.minors.MinorSender;
import jp.co.obraria.android.minors.MinorsDialogListener;
import jp.co.obraria.android.support.v4.minors.MinorsDialogManager;
import jp.co.obraria.android.utils.AsyncHttpTask;

/**
 *未成年ダイアログを操作するクラス
 *
 */
public class MinorsDialogAccessor {

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static MinorsDialogAccessor self = new MinorsDialogAccessor();

    private MinorsDialogAccessor() {
    }

    /**
     * Null until the first getInstance call, and every instance method dereferences it.
     */
    private MinorsDialogManager mMinorsDialog = null;
    /**
     * The activity passed to the last getInstance call, compared by reference to decide whether
     * the manager must be rebuilt.
     */
    private Context mContext = null;


    /**
     * インスタンスを取得する(アクティビティが変わった場合はダイアログを作り直す)
     * @param context FragmentActivity
     * @return インスタンス
     */
    public static MinorsDialogAccessor getInstance(FragmentActivity context) {
        // Identity check: passing the same activity again returns the existing manager. Any other
        // activity, even one of the same class, gets a new manager bound to its own support
        // FragmentManager.
        if (self.mContext != context) {
            self.mMinorsDialog =
                    new MinorsDialogManager(context, Consts.getMinorsDialogVersion(), context.getSupportFragmentManager());
            self.mContext = context;
        }
        return self;
    }

    /**
     *同意済みチェック
     *@return 同意済み:TRUE / 未同意:FALSE
     */
    public Boolean isAgreed() {
        return mMinorsDialog.isAgreement();
    }


    /**
     * ダイアログを表示する
     * @param listener : OnAgreeListener ダイアログイベントリスナ
     *
     */
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener listener) {

        // A null listener leaves whatever agree listener the manager already holds in place.
        if (listener != null) {
            mMinorsDialog.setOnAgreeListener(listener);
        }
        mMinorsDialog.show();
    }

    /**
     * ダイアログ表示
     * @param agree OnAgreeListener
     * @param decline OnDeclineListener
     */
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener agree,
            MinorsDialogListener.OnDeclineListener decline) {
        // Each overload sets only its own listener, and only if it is non-null, then delegates to
        // the next shorter overload. The chain ends in the one-argument form, which sets the agree
        // listener and calls show().
        if (decline != null) {
            mMinorsDialog.setOnDeclineListener(decline);
        }
        showMinorDialog(agree);
    }

    /**
     * ダイアログ表示
     * @param agree OnAgreeListener
     * @param decline OnDeclineListener
     * @param cancel OnCancelListener
     */
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener agree,
            MinorsDialogListener.OnDeclineListener decline,
            MinorsDialogListener.OnCancelListener cancel) {
        if (cancel != null) {
            mMinorsDialog.setOnCancelListener(cancel);
        }
        showMinorDialog(agree, decline);
    }

    /**
     * ダイアログ表示
     * @param agree OnAgreeListener
     * @param decline OnDeclineListener
     * @param cancel OnCancelListener
     * @param dismiss OnDismissListener
     */
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener agree,
            MinorsDialogListener.OnDeclineListener decline,
            MinorsDialogListener.OnCancelListener cancel, MinorsDialogListener.OnDismissListener dismiss) {
        if (dismiss != null) {
            mMinorsDialog.setOnDismissListener(dismiss);
        }
        showMinorDialog(agree, decline, cancel);
    }

    /**
     *同意履歴送信
     */
    public void sendToCYLauncherServer() {
        sendToCYLauncherServer(null);
    }

    /**
     *同意履歴送信
     *@param listener HTTP通信結果コールバック(nullの場合コールバックなし)
     */
    public void sendToCYLauncherServer(AsyncHttpTask.OnResponseReceive listener) {
        // Any exception from reading the id or sending is passed to Consts.saveException and not
        // rethrown.
        try {
            String uuid = UserId.getAppId(mContext);
            // With no app id, nothing is sent and the listener is not invoked.
            if (TextUtils.isEmpty(uuid))
                return;

            MinorSender.sendToCYLauncherServer(mContext, mMinorsDialog, uuid, listener);

        } catch (Exception e) {
            Consts.saveException(e);
        }
    }
}
