// Stand-in for the Facebook Audience Network settings (Facebook ad service): records the data processing options the app sets.
package com.facebook.ads;

public class AdSettings {

    /** Last options handed to setDataProcessingOptions. */
    public static String[] dataProcessingOptions;

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }
}
