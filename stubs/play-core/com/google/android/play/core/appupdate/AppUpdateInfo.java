// Stand-in for Play Core's AppUpdateInfo (see AppUpdateManager).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final Integer availableVersionCode;

    AppUpdateInfo(Integer availableVersionCode) {
        this.availableVersionCode = availableVersionCode;
    }

    public int updateAvailability() {
        return availableVersionCode == null ? UpdateAvailability.UPDATE_NOT_AVAILABLE : UpdateAvailability.UPDATE_AVAILABLE;
    }

    /** An available update may be installed either way. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return availableVersionCode != null;
    }

    public int availableVersionCode() {
        return availableVersionCode == null ? 0 : availableVersionCode;
    }
}
