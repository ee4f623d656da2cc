// Stand-in for Play Core's AppUpdateManager: answers "no update available" unless a test's own call
// to setUpdateAvailable says otherwise.
package com.google.android.play.core.appupdate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppUpdateManager {
    static final AppUpdateManager INSTANCE = new AppUpdateManager();

    private Integer availableVersionCode;

    /** Makes the store report this version code as available (null: no update). */
    public void setUpdateAvailable(Integer versionCode) {
        availableVersionCode = versionCode;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(new AppUpdateInfo(availableVersionCode));
    }
}
