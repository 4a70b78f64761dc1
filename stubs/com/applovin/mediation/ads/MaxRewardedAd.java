// Stand-in for the AppLovin MAX rewarded ad (AppLovin MAX ad service): a load always succeeds,
// and showing an ad records the ad unit id and reports displayed, rewarded and hidden, in that
// order. Every callback runs on the main thread.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaxRewardedAd {

    /** Ad unit ids of the ads shown, in order. */
    public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

    private final String mAdUnitId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener mListener;
    private boolean mReady;

    private MaxRewardedAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** A new ad object each call. */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        mListener = listener;
    }

    public boolean isReady() {
        return mReady;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                mListener.onAdLoaded(new MaxAd(mAdUnitId));
            }
        });
    }

    public void showAd() {
        mReady = false;
        shown.add(mAdUnitId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MaxAd ad = new MaxAd(mAdUnitId);
                mListener.onAdDisplayed(ad);
                mListener.onUserRewarded(ad, new MaxReward());
                mListener.onAdHidden(ad);
            }
        });
    }
}
