// Stand-in for the Adjust SDK log levels (Adjust attribution service): the one level the app sets.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
