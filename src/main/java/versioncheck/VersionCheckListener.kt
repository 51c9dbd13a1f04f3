package versioncheck

import android.content.pm.PackageInfo

interface VersionCheckListener {
    fun onVersionCheck(
        packageInfo: PackageInfo,
        playStoreVersion: String?,
        playStoringDate: String?,
        isPublish: Boolean
    )
}
