/*
 * Exposes BUILD, the version string for the compliance code.
 */
package jp.co.obraria.android.compliance.version;

public final class ComplianceVersion {
    public static final String BUILD = "1.0.3";
}
