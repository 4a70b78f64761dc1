// Stand-in for an AppLovin MAX ad (AppLovin MAX ad service): the ad unit and the names the app reports.
package com.applovin.mediation;

public class MaxAd {
    private final String mAdUnitId;

    public MaxAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkName() {
        return "stand-in";
    }

    public String getCreativeId() {
        return "";
    }
}
