package jp.co.obraria.android.lib.cylibrary.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of a request parameter or header value sent to the game's servers.
 */
public class Popgate {

    /**
     * @return URL-safe Base64 of the UTF-8 bytes of text, without padding or line breaks
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
