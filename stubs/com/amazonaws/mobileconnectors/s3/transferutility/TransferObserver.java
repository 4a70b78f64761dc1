// Stand-in for the S3 transfer observer (Amazon S3 storage service): hands one upload's reports,
// on the main thread, to the listener set on it.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {
    private final int mId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TransferListener mListener;

    TransferObserver(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setTransferListener(TransferListener listener) {
        mListener = listener;
    }

    /** Reports reach the listener set when they run, so one set right after upload() gets them all. */
    void state(final TransferState state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStateChanged(mId, state);
                }
            }
        });
    }

    void progress(final long bytesCurrent, final long bytesTotal) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onProgressChanged(mId, bytesCurrent, bytesTotal);
                }
            }
        });
    }

    void error(final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(mId, e);
                }
            }
        });
    }
}
