package app.ads

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/** File and content-uri helpers. */
object UriUtils {

    /** A content uri for [file] through the app's FileProvider (authority `<package>.provider`). */
    fun getUriForFile(file: File, context: Context): Uri? =
        FileProvider.getUriForFile(context, context.packageName + ".provider", file)

    /** The image file at [path] as a drawable, or null when there is none. */
    fun getDrawableFromPath(path: String?): Drawable? =
        if (path.isNullOrEmpty() || !File(path).isFile) null else Drawable.createFromPath(path)

    /** Makes sure the directory [path] exists and returns it. */
    fun getDirectoryPath(context: Context, path: String): String {
        File(path).mkdirs()
        return path
    }

    fun copyUriToFile(uri: Uri, file: File, context: Context) {
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(file).use { input.copyTo(it) }
        }
    }
}
