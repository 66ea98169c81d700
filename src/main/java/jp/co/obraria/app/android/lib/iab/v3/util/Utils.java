/*
 * Offers two static helpers: one builds a timestamped identity string from a secret, the other
 * reads the host app's version name from the package manager.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    static public String formatCyIdentify(String secret) {
        Timestamp ts = new Timestamp(new Date().getTime());
        // Pattern uses the device's default time zone and yields fourteen digits, so the result is
        // the secret, two underscores, then that stamp.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = format.format(ts);
        
        return secret + "__" + str;
    }
    
    public static String getVersionName(Context context) {
        String versionName = "1.0";

        // Any exception here keeps the 1.0 fallback.
        try {            
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;           
        } catch (Exception e) {
            // if can't find the version name, use "1.0" as the default version
        }
        
        return versionName;        
    }
}
