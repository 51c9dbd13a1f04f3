// Stand-in for ML Kit entity extraction (com.google.mlkit.nl.entityextraction), written from this
// app's callers; the ML Kit library is not available here. Emails, urls, street addresses, phone
// numbers, dates and times, money amounts and IBANs are found with plain regular expressions (no
// model, so the "model" is always downloaded); flight, tracking and payment-card numbers and ISBNs,
// which no plain pattern tells apart from other codes on a card, are not looked for. Results come
// back as real play-services Tasks, worked on a background thread.
package com.google.mlkit.nl.entityextraction

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executors

class Entity(val type: Int) {
    companion object {
        const val TYPE_ADDRESS = 1
        const val TYPE_DATE_TIME = 2
        const val TYPE_EMAIL = 3
        const val TYPE_FLIGHT_NUMBER = 4
        const val TYPE_IBAN = 5
        const val TYPE_ISBN = 6
        const val TYPE_PAYMENT_CARD = 7
        const val TYPE_PHONE = 8
        const val TYPE_TRACKING_NUMBER = 9
        const val TYPE_URL = 10
        const val TYPE_MONEY = 11
    }
}

class EntityAnnotation(val start: Int, val end: Int, val annotatedText: String, val entities: List<Entity>)

class EntityExtractionParams private constructor(val text: String) {
    class Builder(private val text: String) {
        fun build() = EntityExtractionParams(text)
    }
}

class EntityExtractorOptions private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build() = EntityExtractorOptions(language)
    }

    companion object {
        const val ENGLISH = "english"
    }
}

object EntityExtraction {
    @JvmStatic
    fun getClient(options: EntityExtractorOptions) = EntityExtractor()
}

class EntityExtractor internal constructor() : LifecycleEventObserver {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "entities").apply { isDaemon = true } }

    val isModelDownloaded: Task<Boolean> get() = Tasks.forResult(true)

    fun downloadModelIfNeeded(): Task<Void> = Tasks.forResult(null)

    fun annotate(params: EntityExtractionParams): Task<List<EntityAnnotation>> =
        Tasks.call(executor) { find(params.text) }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) executor.shutdown()
    }

    private fun find(text: String): List<EntityAnnotation> {
        val found = mutableListOf<EntityAnnotation>()
        // Earlier patterns win where matches overlap (an email's domain is no url).
        for ((type, regex) in PATTERNS) {
            for (m in regex.findAll(text)) {
                val r = m.range
                if (found.none { r.first < it.end && it.start <= r.last }) {
                    found += EntityAnnotation(r.first, r.last + 1, text.substring(r), listOf(Entity(type)))
                }
            }
        }
        return found.sortedBy { it.start }
    }

    private companion object {
        const val STREET = "street|st|avenue|ave|road|rd|boulevard|blvd|lane|ln|drive|dr|way|court|ct|" +
                "place|pl|parkway|pkwy|square|sq|highway|hwy|terrace|circle|cir"
        const val MONTH = "jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|" +
                "sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?"
        const val CURRENCY = "USD|EUR|GBP|INR|JPY|CNY|CAD|AUD|CHF"
        val PATTERNS = listOf(
            Entity.TYPE_EMAIL to Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}"),
            Entity.TYPE_URL to Regex("(?i)\\b(?:https?://|www\\.)[^\\s,;]+[^\\s,;.]|(?<![@\\w.])[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:com|org|net|io|co|biz|info|app|dev|us|uk|in|de)\\b(?:/[^\\s,;]*)?"),
            // A house number, words up to a street suffix, the rest of that line and an optional
            // next line holding a postal code ("Springfield, IL 62704").
            Entity.TYPE_ADDRESS to Regex("(?i)\\b\\d{1,6}\\s+(?:[\\w.'-]+\\s+){0,5}(?:$STREET)\\b\\.?[^\\n]*(?:\\n(?![^\\n]*(?:@|\\d[\\d\\s().-]{6,}\\d))[^\\n]*\\b\\d{4,6}\\b[^\\n]*)?"),
            // 7 to 15 digits with optional +, spaces, dots, dashes and brackets.
            Entity.TYPE_PHONE to Regex("(?<![\\w+])\\+?\\(?\\d(?:[ ().-]{0,2}\\d){6,14}(?!\\w)"),
            // Written dates ("14 March 2019", "March 14, 2019"), numeric dates ("31/12/2027") and
            // clock times ("9:30", "5 pm").
            Entity.TYPE_DATE_TIME to Regex("(?i)\\b(?:\\d{1,2}(?:st|nd|rd|th)?\\s+(?:$MONTH)\\.?,?\\s+\\d{4}|" +
                    "(?:$MONTH)\\.?\\s+\\d{1,2}(?:st|nd|rd|th)?,?\\s+\\d{4}|\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4}|" +
                    "\\d{1,2}:\\d{2}(?:\\s?[ap]\\.?m\\b\\.?)?|\\d{1,2}\\s?[ap]\\.?m\\b\\.?)(?!\\w)"),
            // A currency sign or code before or after a number ("$950.00", "EUR 1,200", "80 GBP").
            Entity.TYPE_MONEY to Regex("(?:[\\$€£¥₹]|\\b(?:$CURRENCY)\\s?)\\d[\\d,]*(?:\\.\\d+)?|" +
                    "\\b\\d[\\d,]*(?:\\.\\d+)?\\s?(?:[€£]|(?:$CURRENCY)\\b)"),
            // Two letters, two check digits and 11 to 30 letters or digits, written without spaces.
            Entity.TYPE_IBAN to Regex("\\b[A-Z]{2}\\d{2}[A-Z0-9]{11,30}\\b")
        )
    }
}
