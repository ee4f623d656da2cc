// Stand-in for Play Core's in-app update API (the real library only answers through the Play Store,
// which this machine can't reach). Only the members the app calls.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {}

    /** Every call hands out the same manager, so a test that sets an update sees it in the app. */
    public static AppUpdateManager create(Context context) {
        return AppUpdateManager.INSTANCE;
    }
}
