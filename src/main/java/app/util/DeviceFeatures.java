/*
 * Decides from system features and the SDK level whether isWearDevice returns true. Each feature
 * lookup is cached in a static Boolean field, so the package manager is asked about it at most
 * once per process.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.util.PlatformVersion;

public final class DeviceFeatures {

    /**
     * Null means the feature has not been queried yet; isWearDevice fills it in lazily.
     */
    public static Boolean watchFeature;
    public static Boolean sdk24Check;

    public static Boolean cnGoogleFeature;
    public static Boolean sdk30Check;

    @TargetApi(26)
    public static boolean isWearDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        if (DeviceFeatures.watchFeature == null) {
            DeviceFeatures.watchFeature = pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
        }

        // A watch below API 24 returns true; otherwise true requires the cn.google feature and not
        // both PlatformVersion.isAtLeastO() and API below 30.
        if (!DeviceFeatures.watchFeature || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (DeviceFeatures.cnGoogleFeature == null) {
                DeviceFeatures.cnGoogleFeature = context.getPackageManager()
                        .hasSystemFeature("cn.google");
            }
            // Example: a non-watch device on API 29 where isAtLeastO is true returns false even
            // with cn.google present, while on API 30 it returns true if cn.google is present.
            if (!DeviceFeatures.cnGoogleFeature || PlatformVersion.isAtLeastO() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return false;
            }
        }
        return true;
    }
}
