// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), written from this app's
// callers. ML Kit's recognizer is native Android code that can't load on this host, so the image
// is written to a temporary PNG and read by Debian's `tesseract` (TSV output); each tesseract
// paragraph becomes one text block whose lines are joined with "\n". Results come back as real
// play-services Tasks, worked on a background thread.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String)
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() : LifecycleEventObserver {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image) }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) executor.shutdown()
    }

    private fun recognize(image: InputImage): Text {
        var bitmap = image.bitmapInternal
        if (image.rotationDegrees != 0) {
            val m = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        }
        val png = File.createTempFile("ocr", ".png")
        try {
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.absolutePath, "-", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IllegalStateException("tesseract failed")
            // TSV columns: level page block par line word left top width height conf text.
            val blocks = linkedMapOf<String, LinkedHashMap<String, MutableList<String>>>()
            tsv.lines().drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
                .forEach { c ->
                    blocks.getOrPut("${c[2]}.${c[3]}") { linkedMapOf() }.getOrPut(c[4]) { mutableListOf() }.add(c[11])
                }
            return Text(blocks.values.map { lines ->
                Text.TextBlock(lines.values.joinToString("\n") { it.joinToString(" ") })
            })
        } finally {
            png.delete()
        }
    }
}
