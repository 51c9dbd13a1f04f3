package com.jalsavan.autobusinesscardscanner.activities

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

import app.ids.ViewIds

import com.jalsavan.autobusinesscardscanner.R

/**
 * Applies the outcome of a card save to an EditCardScreen: it hides the progress bar, shows a
 * success or error message and closes the screen either way.
 */
internal class SaveResultHandler(private val screen: EditCardScreen, private val saved: Boolean) {

    /**
     * Handle Result Of Save operation
     */
    fun handle() {
        screen.findViewById<LinearLayout>(ViewIds.llProgress).visibility = View.GONE
        if (saved) {
            screen.showMessage(
                screen.getString(R.string.card_saved_msg),
                true
            )
            // Only a successful save sets RESULT_OK; on failure the screen finishes without
            // setting a result.
            screen.setResult(Activity.RESULT_OK)
            screen.finish()
        } else {
            screen.showMessage(
                screen.getString(R.string.error_saving_card_details)
            )
            screen.finish()
        }
    }
}
