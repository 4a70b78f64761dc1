/*
 * Static helpers for the library: reading the app version and manifest meta-data, posting the
 * stored application log to the log API, reading asset text, building random or joined strings,
 * and AES-CBC encryption to and from Base64. The methods share no state. The lookup and read
 * helpers record failures through Consts.saveException and return a fallback value, while the AES
 * pair throws. sendAppLog calls getVersionName to build its user agent, and the two AES methods
 * reverse each other when given the same key and vector.
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.Header;

@SuppressLint({
        "WorldReadableFiles", "WorldWriteableFiles"
})
public class Utilities {

    /**
     * アプリのバージョンを得る
     *
     * @param context アプリケーションコンテキスト
     * @return バージョン
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // versionName is returned as read, so it is null when the manifest declares none; only
            // a thrown exception leads to the "1.0" fallback.
            String versionName = packageInfo.versionName;
            return versionName;
        } catch (Exception e) {
            Consts.saveException(e);
            ApplicationLogManager.addLog(context,
                    Consts.TAG_IAB,
                    "Utils#getVersionName() Exception: " + e.getMessage());
        }
        return "1.0"; // 不明
    }

    /**
     * ログ転送
     *
     * @param context アプリケーションコンテキスト
     */
    public static void sendAppLog(final Context context) {

        // logging
        String encodedString = ApplicationLogManager.getAllLogsJsonStringBase64Encoded(context);

        // All stored logs are read and Base64-encoded before the id check, then sent as the single
        // form field q.
        RequestParams rp = new RequestParams();
        rp.put("q", encodedString);
        String uuid = UserId.getAppIdWithPopGate(context);

        // Without an id, nothing is posted and no toast is shown.
        if (TextUtils.isEmpty(uuid)) {
            DLog.d(Consts.TAG,
                    "failed to issue uuid in sendAppLog.");
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The user agent is the launcher's agent, then Consts.UA_SUFFIX, then the app version;
        // when the version lookup fails it ends in 1.0.
        client.setUserAgent(CyLauncherManager.getInstance().getUserAgent()
                + Consts.UA_SUFFIX + getVersionName(context));
        // The app id travels in the X-CY-IDENTIFY header, not in the form body.
        client.addHeader("X-CY-IDENTIFY", uuid);

        DLog.d(Consts.TAG,
                "ua:" + CyLauncherManager.getInstance().getUserAgent());
        DLog.d(Consts.TAG,
                "Consts.LOG_API: " + Consts.LOG_API);
        DLog.d(Consts.TAG,
                "encodedString: " + encodedString);
        // The post is asynchronous, so this method returns before either callback runs.
        client.post(Consts.LOG_API, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DLog.d("SENWelteniaDLog_RESULT", "statusCode: " + statusCode);
                DLog.d(
                        "SENWelteniaDLog_RESULT", "content: " + new String(responseBody));
                // A success toast is the only user-visible outcome; a failed post shows nothing.
                Toast.makeText(context, R.string.lib_social_sent_applog, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                // 今回はハンドリングしない
            }

        });
    }

    /**
     * スプラッシュアクティビティクラスを取得する Public
     *
     * @param context
     * @return Class to be loaded
     */
    public static Class<?> getSplashActivityClass(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                Set<String> keySet = metaData.keySet();
                for (String key : keySet) {
                    // Key matching ignores case, and the first matching key met while iterating
                    // the Bundle wins. Bundle key order is not defined, so keys that differ only
                    // in case should not both be present.
                    if (key.equalsIgnoreCase("customsplashactivity")) {
                        String packageClassName = metaData.getString(key);
                        // The value must be a fully qualified class name such as
                        // com.example.MySplash; if it cannot be loaded, the exception is recorded
                        // and the default class is returned.
                        return Class.forName(packageClassName);
                    }
                }
            }
        } catch (NameNotFoundException nnfe) {
            Consts.saveException(nnfe);
        } catch (ClassNotFoundException e) {
            Consts.saveException(e);
        }
        // load default splash activity.
        return SplashActivity.class;
    }

    /**
     * メインアクティビティクラスを取得する(メタデータで指定がなければ既定のクラス)
     *
     * @param context
     * @return Class to be loaded
     */
    public static Class<?> getMainActivityClass(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                Set<String> keySet = metaData.keySet();
                for (String key : keySet) {
                    // Same lookup as getSplashActivityClass, with the key custommainactivity and
                    // MainActivity as the default.
                    if (key.equalsIgnoreCase("custommainactivity")) {
                        String packageClassName = metaData.getString(key);
                        return Class.forName(packageClassName);
                    }
                }
            }
        } catch (NameNotFoundException nnfe) {
            Consts.saveException(nnfe);
        } catch (ClassNotFoundException e) {
            Consts.saveException(e);
        }
        // load default main activity.
        return MainActivity.class;
    }

    /**
     * assetsからファイルを読み込む
     *
     * @param context アプリケーションコンテキスト
     * @param path ファイルパス
     * @return ファイルの中身
     */
    public static String getAssetsFile(final Context context, final String path) {

        // Starts empty, so a failure returns the text read so far, or an empty string if the asset
        // could not be opened.
        String readTxt = "";
        InputStream inputStream = null;
        BufferedReader bufferReader = null;
        try {
            inputStream = context.getAssets().open(path);
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            bufferReader = new BufferedReader(new InputStreamReader(inputStream));
            String text = "";
            while ((text = bufferReader.readLine()) != null) {
                // readLine drops each terminator and a newline is re-added after every line,
                // including the last: an asset holding a\r\nb comes back as a\nb\n.
                readTxt += text + '\n';
            }

        } catch (Exception e) {
            Consts.saveException(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                // Closing the reader also closes the stream closed just above; a second close on
                // an already closed stream has no effect.
                if (bufferReader != null) {
                    bufferReader.close();
                }
            } catch (Exception e) {
                Consts.saveException(e);
            }
        }

        return readTxt;
    }

    /**
     * ランダムな文字列を作成します.
     *
     * @param length 文字列長
     * @return 作成した文字列
     */
    public static String createRandomString(int length) {
        String ret = "";
        // 62 characters (26 lower-case letters, 26 upper-case letters and 10 digits), matching the
        // bound passed to nextInt.
        char[] bs = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                .toCharArray();
        Random rnd = new Random();
        // A length of zero or less gives an empty string; a length of 8 yields eight characters,
        // each drawn uniformly from bs.
        for (int i = 0; i < length; i++) {
            ret += String.valueOf(bs[rnd.nextInt(62)]);
        }
        return ret;
    }

    /**
     * 文字列を連結します
     *
     * @param strings 連結する文字列
     * @return 文字列
     */
    public static String appendStrings(String... strings) {

        // A null element is appended as the text null, so appendStrings("a", null, "b") gives
        // anullb; calling with no arguments gives an empty string.
        StringBuffer stringBuffer = new StringBuffer();
        for (String string : strings) {
            stringBuffer.append(string);
        }

        return stringBuffer.toString();
    }

    /**
     * AESで暗号化しBase64化する
     *
     * @param cleardata 暗号化対象データ
     * @param key 暗号化キー
     * @param val 暗号化ベクター
     * @return ciphertext 暗号化されたデータ(Base64)
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static String encryptToBase64StringByAES(byte[] cleardata, String key, String val) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        // key.getBytes() uses the platform default charset, and the byte count must be a valid AES
        // key length of 16, 24 or 32, or init throws InvalidKeyException.
        final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        // The vector must encode to exactly 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException.
        final IvParameterSpec ivSpec = new IvParameterSpec(val.getBytes());

        // 暗号化 or 復号器
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        // Padding always adds between 1 and 16 bytes to reach a multiple of 16: 20 input bytes
        // become 32 cipher bytes, and 16 also become 32. NO_WRAP Base64 turns 32 bytes into 44
        // characters with no line breaks.
        final byte[] encrypted = cipher.doFinal(cleardata);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Base64のAESデータを復号する
     *
     * @param encrypteddata 復号対象データ
     * @param key 暗号化キー
     * @param val 暗号化ベクター
     * @return ciphertext 復号されたデータ
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    public static String decryptFromBase64StringByAES(byte[] encrypteddata, String key, String val) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {

        // Base64文字列からbyte配列
        final byte[] encrypted = Base64.decode(encrypteddata, Base64.NO_WRAP);

        // Key and vector must be the same strings, in the same default charset, as at encryption;
        // a wrong key usually surfaces as BadPaddingException from doFinal.
        final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        final IvParameterSpec ivSpec = new IvParameterSpec(val.getBytes());

        // 暗号化 or 復号器
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        final byte[] decrypted = cipher.doFinal(encrypted);
        // The plaintext bytes are read as UTF-8, so text encrypted from another encoding will not
        // come back unchanged.
        return new String(decrypted, "UTF-8");
    }
}
