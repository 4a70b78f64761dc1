package jp.co.obraria.android.lib.cylibrary.http;

import org.apache.http.Header;

/**
 * Result of a request made by AsyncHttpClient. Both methods are called on the main thread.
 */
public abstract class AsyncHttpResponseHandler {

    /**
     * A 2xx answer.
     */
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    /**
     * Any other answer (its status, headers and body), or statusCode 0 with null headers and body when no
     * answer came (error is then the exception).
     */
    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
