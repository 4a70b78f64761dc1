package jp.co.obraria.android.lib.cylibrary.notification;

/**
 * Holder of the push agreement dialog's callback. The dialog itself is not part of this build.
 */
public class PushAgreementDialog {

    /**
     * Called when the push agreement dialog has been dismissed.
     */
    public interface DismissHooker {
        void handleDismiss();
    }
}
