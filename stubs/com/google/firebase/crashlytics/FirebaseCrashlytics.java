// Stand-in for Firebase Crashlytics (Google crash-report service): records the log lines and exceptions the app hands it.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    /** Messages handed to log, in order. */
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    /** Throwables handed to recordException, in order. */
    public static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }
}
