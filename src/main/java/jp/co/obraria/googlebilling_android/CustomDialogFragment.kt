package jp.co.obraria.googlebilling_android

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Both buttons have empty listeners, so either one only closes the dialog and reports nothing
 * back.
 */
class CustomDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A detached fragment has no activity to build the dialog with, so this throws rather than
        // return null.
        return activity?.let {
            // Build an AlertDialog using the Builder class.
            val builder = AlertDialog.Builder(it)

            // Set properties of the dialog.
            builder
                .setMessage(R.string.sample_alert_message)
                // In this case, a simple OK action will just close the dialog.
                .setPositiveButton(R.string.sample_alert_button1) { _, _ -> }
                .setNegativeButton(R.string.sample_alert_button2) { _, _ -> }

            // Create the AlertDialog and return it.
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
