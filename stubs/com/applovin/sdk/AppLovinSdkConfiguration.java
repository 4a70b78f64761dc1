// Stand-in for the AppLovin SDK configuration (AppLovin MAX ad service): handed to the init listener; the app reads nothing from it.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
