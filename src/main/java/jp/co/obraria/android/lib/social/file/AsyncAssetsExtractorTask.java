package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;

/**
 * Copies each zip under an asset directory to the external package data directory, checks it
 * against the asset's SHA-1, and unzips it there. The version is saved only after full success, so
 * any failure retries everything on the next run.
 */
public class AsyncAssetsExtractorTask extends AsyncTask<String, Integer, Boolean> {
    private String mDefaultFileDirectory;
    private String mIsInitialized;
    private Context mContext;
    private int mVersion = 0;

    SharedPreferences sharedPreferences;

    public AsyncAssetsExtractorTask(Context context, String defaultFileDirectory, int version) {
        mContext = context;
        // One preference key per asset directory, so directories are versioned independently.
        mDefaultFileDirectory = defaultFileDirectory;
        // flag for monitoring already unzipped files
        mIsInitialized = "lib_social_" + mDefaultFileDirectory;
        mVersion = version;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {

        if (mDefaultFileDirectory == null || mDefaultFileDirectory.length() == 0) {
            return false;
        }

        // Set here and read in onPostExecute; the early return above leaves it null but returns
        // false, so it is never dereferenced.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // to check assets already extracted
        int version = sharedPreferences.getInt(mIsInitialized, -1);

        // -1 means no version was ever stored for this directory.
        if (version != mVersion ) {

            if (version == -1 || version < mVersion) { // for the first boot or a newer version

                String[] assetFiles = Utils.getAssetsFiles(mContext, mDefaultFileDirectory);
                if (assetFiles != null && assetFiles.length >= 1) {

                    String destinationDir = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;
                    AssetManager assetManager = mContext.getResources().getAssets();
                    boolean result = true;
                    for (int i = 0; i < assetFiles.length; i++) {

                        //Check one of the zip file expanded in the target directory.
                        //if not, do a process of creating

                        boolean doUnZip = false;
                        String targetAssetFilePathName = destinationDir + assetFiles[i];
                        String assetFilePathName = mDefaultFileDirectory + File.separator + assetFiles[i];
                        File targetAssetFile = new File(targetAssetFilePathName);
                        // An existing copy is reused only if its hash matches the asset; a null
                        // hash from a read error forces a fresh copy.
                        if (targetAssetFile.exists()) {
                            String targetAssetFileSha1Hash = Utils.getSha1Hash(targetAssetFilePathName.toString());
                            String assetFileSha1Hash = Utils.getSha1HashFromAssets(assetManager, assetFilePathName);
                            if (targetAssetFileSha1Hash == null || assetFileSha1Hash == null || !targetAssetFileSha1Hash.equalsIgnoreCase(assetFileSha1Hash)) {
                                doUnZip = true;
                            }
                        } else {
                            doUnZip = true;
                        }

                        if (doUnZip) {
                            //not yet expanded
                            if (Utils.copyAssetsFile(mContext, assetManager, mDefaultFileDirectory, assetFiles[i], destinationDir)) {
                                // to determine if the file assets file is correct zip file
                                String targetAssetFileSha1Hash = Utils.getSha1Hash(targetAssetFilePathName.toString());
                                String assetFileSha1Hash = Utils.getSha1HashFromAssets(assetManager, assetFilePathName);

                                if (targetAssetFileSha1Hash != null && assetFileSha1Hash != null && targetAssetFileSha1Hash.equalsIgnoreCase(assetFileSha1Hash)) {
                                    boolean ret = Utils.unZip(assetFiles[i], destinationDir);
                                    if (!ret) {
                                        // A failed file does not stop the loop; later files are
                                        // still processed. Its copy is removed, so the next run
                                        // unzips it again.
                                        targetAssetFile.delete();
                                        result = false; // 6, Failed to extract zip file.
                                    }

                                } else {
                                    result = false;  // 5, Failed to verify zip file.
                                }

                            } else {
                                result = false; // 4, Failed to copy zip file into internal storage.
                            }
                        }
                    }

                    return result;
                } else {
                    // An empty or unlistable directory also fails, so no version is stored.
                    return false; // 3, Invalid zip file.
                }

            } else {
                return true;
            }
        }

        return true; // 1, Nothing to do.

    }

    @Override
    protected void onPostExecute(Boolean mResult) {
        super.onPostExecute(mResult);
        if (mResult) {
            sharedPreferences.edit().putInt(mIsInitialized, mVersion).commit();
        }
    }
}
