/*
 * Helpers shared across the app: creating storage folders and card image file names, loading card
 * templates from bundled JSON, building sticker objects from saved sticker data, and starting
 * intents for settings, store pages, sharing and notifications. The functions are independent of
 * one another, except that createCardImageFile accepts the nullable folder the directory helpers
 * return, and it updates the module-level lastCardImageTime on every non-null call. Many failures
 * are caught and reported as null or false, but some calls still throw, as noted on each function.
 */
package app.ads

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.common.module.storage.AppPref
import com.google.common.base.Charsets
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.activities.SplashActivity
import com.jalsavan.autobusinesscardscanner.datalayers.storage.model.Category
import com.xiaopo.flying.sticker.CustomDrawableSticker
import com.xiaopo.flying.sticker.Sticker
import com.xiaopo.flying.sticker.TextSticker
import models.DrawableStickerData
import models.TextStickerData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * A color of 0 returns the receiver unchanged, so transparent black can never be used as a tint.
 * Otherwise the drawable is mutated so the filter is not shared with other drawables built from
 * the same resource. SRC_ATOP keeps the drawable's own alpha and replaces its colors. A null
 * receiver gives null.
 */
fun Drawable?.tintDrawable(color: Int): Drawable? {
    if (color == 0) {
        return this
    }
    val wrapDrawable = this?.mutate()
    val filter =
        PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    wrapDrawable?.colorFilter = filter
    return wrapDrawable

}

/**
 * CLEAR_TASK combined with NEW_TASK removes whatever activities the task already holds before the
 * splash screen starts. The launch is marked with a true extra under launchedFromNotifKey.
 */
fun Context.createSplashIntent(): Intent {
    return Intent(this, SplashActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        putExtra(launchedFromNotifKey, true)
    }
}


/**
 * The token is deleted only when the stored REMOVE_ADS_KEY flag is true; otherwise nothing
 * happens. The deletion task's result is not observed here.
 */
fun clearFcmTokenIfAdsRemoved() {
    val prefs = AppPref.getInstance().sharedPreferences
    if (prefs.getBoolean("REMOVE_ADS_KEY", false)) {
        FirebaseMessaging.getInstance().deleteToken()
    }
}

/**
 * Returns a folder named after the app inside the first external media directory, creating it if
 * needed. A plain file already at that path is deleted and replaced by a folder. The result is
 * null whenever no usable folder exists afterwards, so callers must handle null.
 */
fun Context.getMediaDirectory(): File? {

    var isCreated = false

    val mediaDir: File = File(externalMediaDirs[0], getString(R.string.app_name))
    if (!mediaDir.exists()) {
        isCreated = mediaDir.mkdirs()
    } else {
        if (mediaDir.isFile) {
            try {
                mediaDir.delete()
                isCreated = mediaDir.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            isCreated = true
        }
    }
    return if (isCreated) {
        mediaDir
    } else {
        null
    }
}

/**
 * The buffer is sized by available() and filled by a single read. A missing asset or a read error
 * returns null. Only IOException is caught, so malformed JSON makes Gson throw to the caller.
 */
fun Context.loadCustomCardData(): Category? {
    val gson = Gson()
    try {
        // Open the JSON file from assets
        val inputStream: InputStream = assets.open("json/custom_card_data.json")
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        val json = String(buffer, Charsets.UTF_8)

        // Deserialize JSON into Category object
        return gson.fromJson(json, Category::class.java)
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }
}

/**
 * Both window limits are copies of the current calendar with the hour, minute and second replaced
 * and the millisecond left as it is. Calendar is lenient by default, so a start hour above 11
 * pushes the end past 23 into the next day.
 */
fun getMinutesUntilWindowEnd(): Long {
    val now = Calendar.getInstance()

    val start = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, notificationWindowStartHour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
    }

    val end = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, notificationWindowStartHour + 12)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
    }

    val nowTime = now.time
    val startTime = start.time
    val endTime = end.time

    // Time until the window opens, or until it ends once it has opened
    val millisToStart = startTime.time - nowTime.time
    // Before the window opens this counts down to its start, otherwise to its end. With a start
    // hour of 10 the window is 10:00–22:00: at 08:30 it returns 90, at 12:00 it returns 600, and
    // after 22:00 it goes negative.
    val millisToEnd = if (millisToStart <= 0L) endTime.time - nowTime.time else millisToStart

    // toMinutes truncates toward zero, so 90.5 minutes is reported as 90, and a negative remainder
    // of less than a minute is reported as 0.
    return TimeUnit.MILLISECONDS.toMinutes(millisToEnd)
}


/**
 * The lookup uses the context argument, not the receiver. An unknown name resolves to id 0,
 * getDrawable throws, and the caught exception becomes null.
 */
fun Context.getDrawableByName(context: Context, name: String?): Drawable? {
    val res: Resources = context.resources
    val resourceId: Int = res.getIdentifier(name, "drawable", context.packageName)
    return try {
        res.getDrawable(resourceId)
    } catch (e: java.lang.Exception) {
        null
    }
}

/**
 * Uses the same create-or-replace logic as getMediaDirectory, applied to the external cache
 * directory. A null externalCacheDir throws NullPointerException before any check runs.
 */
fun Context.getExternalCacheDirectory(): File? {
    var isCreated = false
    val dir = externalCacheDir!!
    if (!dir.exists()) {
        isCreated = dir.mkdirs()
    } else {
        if (dir.isFile) {
            try {
                dir.delete()
                isCreated = dir.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            isCreated = true
        }
    }
    return if (isCreated) {
        dir
    } else {
        null
    }
}

/**
 * Holds the last millisecond value used in a card image name. It is shared by every call in the
 * process and never reset.
 */
private var lastCardImageTime = 0L

/**
 * A null folder returns null. Only the File object is built; nothing is written to disk. For
 * example, on day 5 with MONTH 3 and a timestamp T, the name is CARD_IMG_5_3_<year>_T.png.
 */
fun createCardImageFile(dir: File?): File? {
    if (dir == null) {
        return null
    }
    val calendar = Calendar.getInstance()
    // MONTH is zero-based, so January appears as 0. The millisecond suffix keeps names distinct
    // within a day; a name asked for in the same millisecond as the last takes the next one.
    lastCardImageTime = maxOf(System.currentTimeMillis(), lastCardImageTime + 1)
    val file = "CARD_IMG_${calendar[DAY_OF_MONTH]}_${calendar[MONTH]}_${calendar[YEAR]}_$lastCardImageTime"
    return File(dir, "$file.png")
}

/**
 * Reads json/create_card.json the same way loadCustomCardData reads its asset, with the same null
 * and exception behaviour.
 */
fun Context.loadCreateCardData(): Category? {
    val gson = Gson()
    try {
        // Open the JSON file from assets
        val inputStream: InputStream = assets.open("json/create_card.json")
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        val json = String(buffer, Charsets.UTF_8)

        // Deserialize JSON into Category object
        return gson.fromJson(json, Category::class.java)
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }
}

/**
 * The ConnectivityManager is looked up through the application context first, then through this
 * context if that throws; if both lookups fail, the result is false. A network that is still
 * connecting counts as connected.
 */
val Context.isNetworkConnected: Boolean
    get() {
        val connectivityManager =
            try {
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        return try {
            val activeNetworkInfo = connectivityManager?.activeNetworkInfo
            activeNetworkInfo != null  &&
                    activeNetworkInfo.isConnectedOrConnecting
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

fun Context.isValidEmail(email: String?): Boolean {
    val regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
    val pattern: Pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
    val matcher: Matcher = pattern.matcher(email)
    return matcher.matches()
}

/**
 * Only resource drawables that carry a non-empty color code are tinted. An unparsable code is
 * logged and the drawable keeps its colors.
 */
fun createDrawableSticker(
    drawable: Drawable?,
    drawableDatum: DrawableStickerData,
    relativeSticker: Sticker?
): CustomDrawableSticker {
    if (drawableDatum.isResource && !TextUtils.isEmpty(drawableDatum.colorCode)) {
        try {
            drawable.tintDrawable(Color.parseColor(drawableDatum.colorCode))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    val drawableSticker = CustomDrawableSticker(
        drawable, drawableDatum.path,
        drawableDatum.isResource, drawableDatum.width, drawableDatum.height
    ).setRelativeSticker(relativeSticker)
    drawableSticker.setColorCode(drawableDatum.colorCode)
    // Both postRotate and postScale work about the matrix origin. The rotation is applied before
    // the uniform scale.
    drawableSticker.matrix.postRotate(drawableDatum.rotation)
    drawableSticker.matrix.postScale(drawableDatum.scale, drawableDatum.scale)
    drawableSticker.setAlpha(drawableDatum.alpha)
    return drawableSticker
}

/**
 * For bold text, the text is uppercased and written back into textDatum. The caller's data is
 * therefore changed, and later calls see the uppercased text.
 */
fun Context.createTextSticker(textDatum: TextStickerData, relativeSticker: Sticker?): TextSticker {

    if (textDatum.isBold) {
        textDatum.text = textDatum.text.uppercase(Locale.getDefault())
    }

    val textSticker: TextSticker = TextSticker(this)
        .setBoxWidth(textDatum.width)
        .setBold(textDatum.isBold)
        .setItalic(textDatum.isItalic)
        .setText(textDatum.text)
        .setTextSize(this, textDatum.textSize)
        .setLetterSpacing(textDatum.letterSpacing)
        .setUnderline(textDatum.isUnderline)
        .setLineSpacing(textDatum.lineSpacing)
        .setStrikeThrough(textDatum.isStrikeThrough)
        .setShadowRadius(textDatum.shadowRadius)
        .setTextColor(textDatum.textColor, Color.BLACK)
        .setStrokeWidth(textDatum.strokeWidth)
        .setAlpha(textDatum.alpha)
        .setShadowColor(textDatum.shadowColor)

    if (relativeSticker != null) {
        textSticker.setRelativeSticker(relativeSticker)
    }

    textSticker.setTextType(textDatum.textType)
    textSticker.matrix.postRotate(textDatum.rotation)
    textSticker.matrix.postScale(textDatum.scale, textDatum.scale)
    // Each alignment name maps to a code from 1 to 3. Any other value leaves the sticker's default
    // alignment.
    when (textDatum.alignment) {
        "Left" -> textSticker.setAlignment(1)
        "Center" -> textSticker.setAlignment(2)
        "Right" -> textSticker.setAlignment(3)
    }
    // The font is read from assets/fonts/<fontName>; a sticker saved without one (text added in
    // the editor) keeps the default typeface. A missing file makes createFromAsset throw.
    if (!textDatum.fontName.isNullOrEmpty()) textSticker.setTypeface(
        Typeface.createFromAsset(
            assets,
            "fonts" + File.separator + textDatum.fontName
        ), textDatum.fontName
    )
    // A sticker with a box width is fitted to that width; otherwise it is fitted to its text.
    if (textSticker.hasBoxWidth()) {
        textSticker.fitToBoxWidth()
    } else {
        textSticker.fitToText(true)
    }

    return textSticker
}

fun Context.notifyMediaScanner(context: Context, file: File?) {
    // A null or missing file throws IllegalArgumentException. The broadcast goes through the
    // context argument; the receiver is not used.
    require(!(file == null || !file.exists())) { "bmp should not be null" }
    context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
}

/**
 * Start settings screen related to this app
 * */
fun Activity.openAppSettings(requestCode: Int) {
    with(Intent()) {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        data = Uri.fromParts("package", packageName, null)
        // A request code of 0 or below opens the screen without asking for a result.
        if (requestCode > 0) {
            startActivityForResult(this, requestCode)
        } else {
            startActivity(this)
        }
    }
}

/**
 * Starts the Play Store details screen for the app at Marketplace using package name of this application
 * */
fun Activity.openPlayStoreListing() {
    val goToMarket = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=$packageName")
    )
    goToMarket.addFlags(
        Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
    )
    try {
        startActivityForResult(goToMarket, 1)
    } catch (e: ActivityNotFoundException) {
        startActivityForResult(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
            ), 1
        )
    }
}

/**
 * PNG is lossless, so the quality argument of 100 does not change the output. A null bitmap still
 * creates or truncates the file, and that file is returned. An IOException returns null.
 */
fun Context.saveBitmapAsPng(
    file: File,
    bitmap: Bitmap?,
): File? {
    try {
        val out = FileOutputStream(file)
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.flush()
        out.close()
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }
    return file
}

fun Activity.shareText(shareText: String) {
    val sharingIntent = Intent()
    sharingIntent.action = Intent.ACTION_SEND
    // The shared text is the given text, two newlines, and then the web store link for this
    // package.
    sharingIntent.putExtra(
        Intent.EXTRA_TEXT, shareText + "\n\n" +
                "https://play.google.com/store/apps/details?id=" + packageName
    )
    sharingIntent.type = "text/plain"
    startActivityForResult(Intent.createChooser(sharingIntent, "Share"), 2)
}

fun Activity.shareImage(file: File?): Boolean {
    // Share the image file using sharing intent
    val sharingIntent = Intent(Intent.ACTION_SEND)
    sharingIntent.type = "image/*"
    sharingIntent.putExtra(
        Intent.EXTRA_TEXT,
        """
     ${getString(R.string.share_app_message)}
     
     https://play.google.com/store/apps/details?id=$packageName
     """.trimIndent()
    )

    // A null file returns false after the intent is built, and nothing is started.
    if (file == null) {
        return false
    }
    val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".provider",
            file
        )
    } else {
        Uri.fromFile(file)
    }
    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)

    // The result is true once the chooser has started, whatever the user then picks.
    var successfulShare = false
    try {
        startActivityForResult(Intent.createChooser(sharingIntent, "Share via"), 9999)
        successfulShare = true
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return successfulShare
}

fun toggleKeyboard(activity: Activity?, view: View?) {
    // A null activity makes the cast to a non-null InputMethodManager throw.
    val imm = activity?.getSystemService(
        Context.INPUT_METHOD_SERVICE
    ) as InputMethodManager
    imm.toggleSoftInputFromWindow(view?.windowToken, InputMethodManager.SHOW_FORCED, 0)
}

fun Context.showNotification(
    channelId: String,
    notificationId: Int,
    title: String,
    message: String,
    intent: Intent,
) {

    lateinit var builder: NotificationCompat.Builder
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The notification id is the request code, so each notification keeps its own intent and
    // extras. FLAG_IMMUTABLE is required when targeting Android 12 and later.
    val pendingIntent = PendingIntent.getActivity(
        this, notificationId, intent,
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
    )

    // The sound and priority set on the builder take effect only before Android O. From O on, the
    // channel's importance and settings decide them.
    val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val color = ContextCompat.getColor(this, com.module.R.color.colorPrimary)

    //ANDROID OREO NOTIFICATION CHANNEL
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        val notificationChannel = NotificationChannel(
            channelId, getString(R.string.scheduled_notification),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.scheduled_notification)
            enableLights(true)
            lightColor = Color.BLUE
            enableVibration(true)
            setShowBadge(true)
        }

        // Creating a channel with an id that already exists does not reset its importance, lights
        // or vibration.
        notificationManager.createNotificationChannel(notificationChannel)
    }

    builder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        .setAutoCancel(true)
        .setSound(alarmSound)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setColor(color)
        .setContentIntent(pendingIntent)

    notificationManager.notify(notificationId, builder.build())
}

/**
 * The list holds the package names of several app stores.
 */
fun Context.isInstalledFromStore(): Boolean {
    val validInstallers = listOf(
        "com.android.vending",              // Google Play
        "com.google.android.feedback",
        "com.sec.android.app.samsungapps",  // Samsung Store
        "com.realmestore.app",              // Realme Store
        "com.amazon.venezia",               // Amazon Appstore
        "vivo",                             // vivo
        "xiaomi" ,                           // Xiaomi
        "com.heytap.market"
    )

    // The installer is accepted when its name contains any entry as a substring, so the short
    // entries match any installer name that contains them. A null installer or package manager
    // gives false.
    val installer = this.packageManager?.getInstallerPackageName(this.packageName)
    return installer?.let { pkg ->
        validInstallers.any { pkg.contains(it) }
    } ?: false
}
