package app.compat

import android.content.pm.PackageManager

object PackageCompat {
    /** No flags, in the API 33+ form of getPackageInfo. */
    @JvmStatic
    fun packageInfoFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0L)
}
