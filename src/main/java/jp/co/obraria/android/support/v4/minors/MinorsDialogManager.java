/*
 * Shows an age notice with agree and decline buttons and records agreement separately for each
 * dialog version. The manager owns the preferences access and the four optional listeners. show()
 * hands the manager to a new fragment, and the fragment's button and close callbacks call back
 * into agree(), decline(), cancel() and dismiss(). Only agree() writes state: two keys suffixed
 * with the version, so a new version number starts out unagreed. Listeners are read when each
 * event happens, so they may be set before or after show().
 */
package jp.co.obraria.android.support.v4.minors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.co.obraria.android.minors.MinorsDialogListener;

/**
 * The minors dialog (a notice to users under age about purchases, with agree and decline), shown as a
 * DialogFragment on the given FragmentManager. An agreement is kept per version in the
 * SharedPreferences file PREFS_NAME with the time it was given, which MinorSender sends.
 */
public class MinorsDialogManager {

    public static final String PREFS_NAME = "jp.co.obraria.android.minors";
    public static final String FRAGMENT_TAG = "MinorsDialog";
    /**
     * With version 3 the keys are "agreed_3" and "agreed_at_3". An int suffix never contains
     * letters, so a key built from one prefix can never equal a key built from the other.
     */
    private static final String KEY_AGREED_PREFIX = "agreed_";
    private static final String KEY_AGREED_AT_PREFIX = "agreed_at_";

    /**
     * Japanese texts for the title, the message and the two button labels, fixed in code.
     */
    private static final String TITLE = "未成年のお客様へ";
    private static final String MESSAGE = "未成年のお客様が有料アイテムを購入する場合は、必ず保護者の方の同意を得てください。";
    private static final String AGREE_LABEL = "同意する";
    private static final String DECLINE_LABEL = "同意しない";

    private final Context mContext;
    /**
     * Version as passed in. isAgreement and getAgreementTime read only the keys for this number,
     * so an agreement to version 1 does not count for version 2.
     */
    private final int mVersion;
    private final FragmentManager mFragmentManager;
    private MinorsDialogListener.OnAgreeListener mOnAgreeListener;
    private MinorsDialogListener.OnDeclineListener mOnDeclineListener;
    private MinorsDialogListener.OnCancelListener mOnCancelListener;
    private MinorsDialogListener.OnDismissListener mOnDismissListener;

    public MinorsDialogManager(Context context, int version, FragmentManager fragmentManager) {
        mContext = context;
        mVersion = version;
        mFragmentManager = fragmentManager;
    }

    /**
     * Fetched again on each call; MODE_PRIVATE keeps the file to this app.
     */
    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return whether this version has been agreed to
     */
    public boolean isAgreement() {
        // Defaults to false, so a missing key (never agreed, or agreed only to another version)
        // reads as not agreed.
        return prefs().getBoolean(KEY_AGREED_PREFIX + mVersion, false);
    }

    /**
     * @return when this version was agreed to (ms), or 0 if it was not
     */
    public long getAgreementTime() {
        return prefs().getLong(KEY_AGREED_AT_PREFIX + mVersion, 0L);
    }

    public int getVersion() {
        return mVersion;
    }

    public void setOnAgreeListener(MinorsDialogListener.OnAgreeListener listener) {
        mOnAgreeListener = listener;
    }

    public void setOnDeclineListener(MinorsDialogListener.OnDeclineListener listener) {
        mOnDeclineListener = listener;
    }

    public void setOnCancelListener(MinorsDialogListener.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setOnDismissListener(MinorsDialogListener.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void show() {
        MinorsDialogFragment fragment = new MinorsDialogFragment();
        // Set before show() so that onCreate, which runs once the transaction executes, finds a
        // manager and keeps the dialog open.
        fragment.mManager = this;
        fragment.show(mFragmentManager, FRAGMENT_TAG);
    }

    void agree() {
        // commit() writes synchronously before the listener runs, so onAgree can already read
        // isAgreement() as true and a nonzero time.
        prefs().edit()
                .putBoolean(KEY_AGREED_PREFIX + mVersion, true)
                .putLong(KEY_AGREED_AT_PREFIX + mVersion, System.currentTimeMillis())
                .commit();
        if (mOnAgreeListener != null) {
            mOnAgreeListener.onAgree();
        }
    }

    /**
     * Declining stores nothing, so a later isAgreement() returns whatever it returned before.
     */
    void decline() {
        if (mOnDeclineListener != null) {
            mOnDeclineListener.onDecline();
        }
    }

    void cancel() {
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel();
        }
    }

    void dismiss() {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    /**
     * The dialog itself. After the activity is recreated the fragment has no manager, and it closes.
     */
    public static class MinorsDialogFragment extends DialogFragment {

        /**
         * A plain field, kept neither in arguments nor in saved state, so it is null in a fragment
         * the system recreates.
         */
        MinorsDialogManager mManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mManager == null) {
                // The state-loss variant avoids an exception when this runs after the activity's
                // state has been saved.
                dismissAllowingStateLoss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Pressing a button closes the AlertDialog by itself, so after agree or decline the
            // fragment's onDismiss follows and the dismiss listener runs as well.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(TITLE)
                    .setMessage(MESSAGE)
                    .setPositiveButton(AGREE_LABEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mManager != null) {
                                mManager.agree();
                            }
                        }
                    })
                    .setNegativeButton(DECLINE_LABEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mManager != null) {
                                mManager.decline();
                            }
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            // For a back key or an outside tap, onCancel runs first and onDismiss after it, so
            // both the cancel and the dismiss listeners fire.
            super.onCancel(dialog);
            if (mManager != null) {
                mManager.cancel();
            }
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            // Also runs for the close started from onCreate when there is no manager; the null
            // check keeps that close silent.
            if (mManager != null) {
                mManager.dismiss();
            }
        }
    }
}
