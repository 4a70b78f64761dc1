/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package jp.co.obraria.appli.android.sgk;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "jp.co.obraria.appli.android.sgk.permission.C2D_MESSAGE";
  }
}
