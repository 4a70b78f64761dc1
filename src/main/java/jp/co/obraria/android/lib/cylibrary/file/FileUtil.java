package jp.co.obraria.android.lib.cylibrary.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Paths of the external storage.
 */
public class FileUtil {

    /**
     * The app's own external files directory (Context#getExternalFilesDir(null)), used since scoped storage.
     *
     * @param mkdirs create the directory when it does not exist
     * @return its path, or null when shared storage is not available
     */
    public static String getExternalStoragePackageDataDir(Context context, boolean mkdirs) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return null;
        if (mkdirs && !dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The shared "Android/data" directory of the external storage; the old resource location is this
     * plus the package name.
     */
    public static String getExternalStorageDataDirPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data";
    }
}
