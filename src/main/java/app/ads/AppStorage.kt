package app.ads

import android.os.Build
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.application.BaseApplication
import java.io.File

/**
 * Mutable process-wide flag shared by every file in this package.
 */
var launched = false
val adDataFileName = "adDataFile"
val launchedFromNotifKey = "launchedFromNotif"
val notificationWindowStartHour = 10

// Newer Android versions use the external cache dir; older ones a folder named after the app.
val cacheDir =
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) BaseApplication.instance.baseContext.externalCacheDirs[0].toString()
    else BaseApplication.instance.getExternalFilesDirs(null)[0].absolutePath + File.separator + BaseApplication.instance.getString(
        R.string.app_name
    )

/**
 * The dot prefix makes this temp folder hidden inside cacheDir.
 */
val tempDir = cacheDir + File.separator + ".temp"
