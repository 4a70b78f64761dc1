package jp.co.obraria.android.minors;

/**
 * Listeners of the minors dialog (MinorsDialogManager).
 */
public interface MinorsDialogListener {

    /** The agree button was pressed (the agreement is already kept). */
    interface OnAgreeListener {
        void onAgree();
    }

    /** The decline button was pressed. */
    interface OnDeclineListener {
        void onDecline();
    }

    /** The dialog was closed without an answer (back key or a tap outside). */
    interface OnCancelListener {
        void onCancel();
    }

    /** The dialog was closed, whatever the answer. */
    interface OnDismissListener {
        void onDismiss();
    }
}
