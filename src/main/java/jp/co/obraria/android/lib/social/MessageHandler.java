package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.Map;

/**
 * Receives the messages a MessageSender hands out. Message ids in use: 0 tutorial, 1 after
 * permission, 2 new intent, 3 purchase, 4 tapjoy, 5 start, 6 resume (splash), 9 trackers start,
 * 12/13 resume/pause (main), 15 destroy, 16 adjust token. data may be null.
 */
public interface MessageHandler {
    void handleMessage(Context context, int what, Map<String, String> data);
}
