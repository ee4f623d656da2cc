/*
 * Checks whether a package name belongs to a given uid by using AppOpsManager.checkPackage.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;

public final class AppOpsChecker {
    @TargetApi(19)
    public static boolean isAppOpAllowed(int uid, Context context, String pkg) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager == null) {
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            }
            // checkPackage throws SecurityException when the package does not match the uid, and
            // that becomes false; a missing service instead throws NullPointerException out of the
            // method.
            manager.checkPackage(uid, pkg);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
