package app.ads

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runtime-permission checks, requests and the rationale dialog. An empty permission array counts as
 * granted.
 */
object PermissionUtils {
    private const val ASKED_PREFS = "permission_requests"

    fun hasPermissions(activity: Activity, permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        val asked = activity.getSharedPreferences(ASKED_PREFS, Context.MODE_PRIVATE).edit()
        permissions.forEach { asked.putBoolean(it, true) }
        asked.apply()
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /**
     * True while the system prompt can still be shown for a missing permission: it was never asked
     * for, or the system wants it explained. False once the user has denied it for good, when only
     * the app settings can grant it.
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean {
        val asked = activity.getSharedPreferences(ASKED_PREFS, Context.MODE_PRIVATE)
        return permissions.any {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED &&
                    (!asked.getBoolean(it, false) || ActivityCompat.shouldShowRequestPermissionRationale(activity, it))
        }
    }

    /** Explains why a permission is needed; Allow runs [onAllow], Cancel or back runs [onCancel]. */
    fun showPermissionDialog(
        activity: Activity,
        message: String,
        rationaleMessage: String,
        onAllow: () -> Unit,
        onCancel: () -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setMessage(if (rationaleMessage.isEmpty()) message else message + "\n\n" + rationaleMessage)
            .setPositiveButton(android.R.string.ok) { _, _ -> onAllow() }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }
}
