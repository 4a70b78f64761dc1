package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and asks for one runtime permission. The answer of a request comes back through the
 * activity's onRequestPermissionsResult with the given request code.
 */
public class RuntimePermissionChecker {

    public static boolean hasSelfPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode, String permission) {
        ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
    }
}
