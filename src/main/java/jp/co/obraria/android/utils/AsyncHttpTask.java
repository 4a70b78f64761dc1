package jp.co.obraria.android.utils;

/**
 * Holds the listener type of an asynchronous HTTP request's result.
 */
public class AsyncHttpTask {

    /**
     * Result of the request, on the main thread.
     */
    public interface OnResponseReceive {
        /**
         * @param statusCode HTTP status, or 0 when no answer came (the connection failed)
         * @param body the answer's body (of an error status too), or null when no answer came
         */
        void onResponseReceive(int statusCode, String body);
    }
}
