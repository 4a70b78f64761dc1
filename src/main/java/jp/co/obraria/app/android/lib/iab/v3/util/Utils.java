/*
 * Static helpers that read this package's version name and build a Popgate-encoded identifier from
 * a uuid plus the current time.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;

public class Utils {
	
	public static String getVersionName(Context context){
		// Returned when the package lookup throws, because every exception is swallowed.
		String version = "1.0";

		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		}
		catch (Exception e){
		}
		
		return version;
	}
	
    /**
     * Returns Popgate.encode of uuid, "__" and a 14-digit yyyyMMddHHmmss stamp in the default time
     * zone.
     */
    public static String formatCyIdentify(String uuid){
    	// For example, uuid "abc" at 15:04:05 gives "abc__" plus 14 digits ending in 150405,
    	// before encoding.
    	SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
    	String timeStamp = fmt.format(new Timestamp(new Date().getTime()));
    	String cyID = uuid + "__" + timeStamp;
    	cyID = Popgate.encode(cyID);
        return cyID;
    }

}
