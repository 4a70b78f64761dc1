package jp.co.obraria.android.ls.round;

/**
 * Build settings of the ls.round library.
 */
public class Settings {

    /** Debug switches (WebView debugging and the like) of the screens that read it. */
    public static final boolean DEBUG = false;
}
