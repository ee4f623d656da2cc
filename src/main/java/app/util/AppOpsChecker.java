package app.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;

public final class AppOpsChecker {
    @TargetApi(19)
    public static boolean isAppOpAllowed(int uid, Context context, String pkg) {
        l2.b_2 wrapper = l2.c_2.a(context);
        try {
            AppOpsManager manager = (AppOpsManager) wrapper.a.getSystemService(Context.APP_OPS_SERVICE);
            if (manager == null) {
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            }
            // checkPackage throws SecurityException when pkg does not belong to uid; that case
            // returns false instead of propagating.
            manager.checkPackage(uid, pkg);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
