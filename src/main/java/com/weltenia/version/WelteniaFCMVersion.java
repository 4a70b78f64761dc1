/*
 * Exposes BUILD, the version string for the Weltenia FCM code.
 */
package com.weltenia.version;

public class WelteniaFCMVersion {
    public static final String BUILD = "2.2.8";
}
