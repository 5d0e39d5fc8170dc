package compat

import android.content.pm.PackageInstaller

object InstallSessionCompat {
    /** API 31+: asks to install without a user confirmation where the system allows it. */
    fun applyPolicy(params: PackageInstaller.SessionParams) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
}
