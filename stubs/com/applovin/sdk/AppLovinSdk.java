// Stand-in for the AppLovin SDK entry point (AppLovin MAX ad service): records the mediation
// provider and debugger calls, and reports initialisation done on the main thread.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static final AppLovinSdk sInstance = new AppLovinSdk();

    /** Set by initializeSdk. */
    public static boolean initialized;
    /** Last value handed to setMediationProvider. */
    public static String mediationProvider;
    /** Times showMediationDebugger was called. */
    public static int mediationDebuggerShown;

    public static AppLovinSdk getInstance(Context context) {
        return sInstance;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public void showMediationDebugger() {
        mediationDebuggerShown++;
    }
}
