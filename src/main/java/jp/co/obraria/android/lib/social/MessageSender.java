package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message to every registered handler, in the order they were registered.
 */
public class MessageSender {

    private final List<MessageHandler> mHandlers = new CopyOnWriteArrayList<MessageHandler>();

    public void registerHandler(MessageHandler handler) {
        mHandlers.add(handler);
    }

    public void notifyHandlers(Context context, int what, Map<String, String> data) {
        for (MessageHandler handler : mHandlers) {
            handler.handleMessage(context, what, data);
        }
    }
}
