// Stand-in for an AppLovin MAX reward (AppLovin MAX ad service): handed to onUserRewarded; the app reads nothing from it.
package com.applovin.mediation;

public class MaxReward {
}
