package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.storage.Reader;

/**
 * On message 1 (storage permission settled) makes the ls.round identifiers that do not exist yet,
 * then tells the listener on the main thread.
 */
public class LsRoundHandler implements MessageHandler {

    /**
     * Told once the identifiers exist.
     */
    public interface LsGenerateListener {
        void onFinishGenerate();
    }

    private final LsGenerateListener mListener;

    public LsRoundHandler(LsGenerateListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Context context, int what, Map<String, String> data) {
        if (what != 1) {
            return;
        }
        Reader.generate(context, new Encoder(Consts.getSecretKeyForLsRound()));
        DLog.d(Consts.TAG, "LsRoundHandler#handleMessage() ls.round identifiers are ready");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onFinishGenerate();
            }
        });
    }
}
