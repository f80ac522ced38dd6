// An R8 outline of the app (not Flutter code): the API-31 PackageInstaller.SessionParams setup of the app updater.
package io.flutter.plugin.platform;

import android.content.pm.PackageInstaller;

public final class InstallSessionParams {
    private InstallSessionParams() {
    }

    public static void skipUserAction(PackageInstaller.SessionParams params) {
        // Needs API 31; on older releases this method does not exist, so callers must check the
        // SDK level first.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
