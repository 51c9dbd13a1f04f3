/*
 * Converts between epoch milliseconds and day, month-name and year text in the device locale.
 */
package app.ads

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Long?.formatTimestamp(): String {
    return try {
        val formatter = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        // A null receiver throws, and the result is an empty string.
        formatter.format(this?.let { Date(it) })
    }catch (e:Exception){
        e.printStackTrace()
        ""
    }
}

fun String?.parseDateToMillis(): Long {
    val formatter = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
    return try {
        // Null or unparsable text returns 0.
        formatter.parse(this)!!.time
    } catch (e: Exception) {
        0L
    }
}

fun formatUpdateDate(updateDate: String): String {
    val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    // Text the Date(String) constructor cannot parse throws IllegalArgumentException to the
    // caller.
    return sdf.format(Date(updateDate))
}
