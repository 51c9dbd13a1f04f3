package app.ads

import android.content.Context
import java.io.File

/** The last ad-config JSON from the server ([adDataFileName] in the app's files dir), or null. */
fun Context.readAdData(): String? =
    File(filesDir, adDataFileName).takeIf { it.exists() }?.readText()

fun Context.writeAdData(json: String) = File(filesDir, adDataFileName).writeText(json)
