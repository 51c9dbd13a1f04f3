package versioncheck

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import app.ads.formatUpdateDate
import com.jalsavan.autobusinesscardscanner.R
import org.jsoup.Jsoup

/**
 * Reads the app's store listing (url from R.string.store_listing_url + package name) and reports,
 * on the main thread, the published version and date and whether that version is newer than the
 * installed one. The listing carries them in elements with itemprop="softwareVersion" and
 * itemprop="datePublished". Nothing is reported when the listing can't be read.
 */
class VersionChecker(private val context: Context) {

    fun checkVersion(packageInfo: PackageInfo, listener: VersionCheckListener) {
        val url = context.getString(R.string.store_listing_url) + context.packageName
        Thread {
            try {
                val doc = Jsoup.connect(url).timeout(10_000).get()
                val version = doc.select("[itemprop=softwareVersion]").first()?.text()?.trim()
                if (version.isNullOrEmpty()) return@Thread
                val rawDate = doc.select("[itemprop=datePublished]").first()?.text()?.trim().orEmpty()
                val date = try { formatUpdateDate(rawDate) } catch (e: Exception) { rawDate }
                val isNewer = compareVersions(version, packageInfo.versionName ?: "0") > 0
                Handler(Looper.getMainLooper()).post {
                    listener.onVersionCheck(packageInfo, version, date, isNewer)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /** Compares dotted version strings numerically, part by part ("1.10" > "1.9"). */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
