/*
 * Callback for a version check's store version, date and publish flag.
 */
package versioncheck

import android.content.pm.PackageInfo

interface VersionCheckListener {
    fun onVersionCheck(
        packageInfo: PackageInfo,
        playStoreVersion: String?,
        playStoreDate: String?,
        isPublish: Boolean
    )
}
