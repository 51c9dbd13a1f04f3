/*
 * Builds, sizes and shows the app's dialogs and one bottom sheet, mostly as extension functions on
 * Activity or Context. Each function inflates a layout into a fresh Dialog, copies the window
 * attributes, makes the window background transparent, sets the size, wires the buttons and calls
 * show. The choice buttons dismiss the dialog before calling the caller's listener.
 * showCardScanProgress stores its dialog in currentDialog and dismissCardScanProgress later
 * dismisses and clears it, so those two must be called in that order. showDefaultDialerPicker and
 * showBackgroundSelector only supply fixed arguments to the general picker and selector functions.
 */
package app.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import app.ids.ViewIds
import com.common.module.utils.SCREEN_WIDTH
import com.common.module.view.CustomRecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalsavan.autobusinesscardscanner.R
import listeners.ChoiceListener
import callbacks.RecyclerClickListener
import callbacks.TextChangeListener
import constants.AssetNames
import adapter.StickerAdapter
import org.jsoup.helper.StringUtil

// Progress dialog shown while a card is being scanned; shared so it can be dismissed later.
private var currentDialog: Dialog? = null

/**
 * Shows a full-screen text editor, pre-filled with textIfAny; the listener only receives non-blank
 * text, and the dialog stays open until then or until cancel is tapped.
 */
fun Activity.showEditTextDialog(
    textIfAny: String?,
    onTextChangeListener: TextChangeListener
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_edit_text)
    // lp starts as a copy of the current window attributes, so only the size changes; when the
    // dialog has no window this block is skipped and the layout's default size is used.
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = MATCH_PARENT
        lp.height = MATCH_PARENT
        window.attributes = lp
    }
    val cancelImageView: AppCompatImageView = dialog.findViewById(R.id.ivCancel)
    val editText: AppCompatEditText = dialog.findViewById(R.id.edtEditText)
    val doneTextView: AppCompatTextView = dialog.findViewById(R.id.tvDone)

    // Places the cursor after any pre-filled text; null or empty input leaves the field blank.
    if (!textIfAny.isNullOrEmpty()) {
        editText.setText(textIfAny)
        editText.setSelection(textIfAny.length)
    }

    cancelImageView.setOnClickListener {
        dialog.dismiss()
    }

    doneTextView.setOnClickListener {
        // StringUtil.isBlank also treats whitespace-only input as empty, so "   " shows the error
        // instead of reaching the listener.
        if (!StringUtil.isBlank(editText.text.toString())) {
            editText.error = null
            onTextChangeListener.onTextChanged(editText.text.toString())
            dialog.dismiss()
        } else {
            editText.error = getString(R.string.empty_edit_text_msg)
        }
    }
    // The keyboard is toggled from the show listener, so it runs only after the dialog is on
    // screen.
    dialog.setOnShowListener {
        toggleKeyboard(this, editText)
    }
    dialog.show()
}

/**
 * The version string is appended straight after the new_version text. Later cancels the dialog,
 * but Update now only calls the caller's listener and does not close the dialog here.
 */
fun Context.showUpdateAvailableDialog(
    newAppVersion: String,
    updateNowClickListener: View.OnClickListener
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_available)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = MATCH_PARENT
        lp.height = WRAP_CONTENT
        // This second width assignment replaces MATCH_PARENT, leaving a 90% width margin: with
        // SCREEN_WIDTH 1080 the window is 1080 - 108 = 972 px wide.
        lp.width = (SCREEN_WIDTH - SCREEN_WIDTH / 10)
        window.attributes = lp
    }
    val tvAppVersion = dialog.findViewById<TextView>(R.id.tvAppVersion)
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)
    tvAppVersion.text = resources.getString(R.string.new_version) + newAppVersion
    tvUpdateNow.setOnClickListener(updateNowClickListener)
    tvLater.setOnClickListener {
        dialog.cancel()
    }
    // Taps outside the dialog do not close it, but the back button can still cancel it.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = MATCH_PARENT
        lp.height = WRAP_CONTENT
        lp.width = (SCREEN_WIDTH - SCREEN_WIDTH / 10)
        window.attributes = lp
    }

    val ivClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)
    ivClose.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * The dialog is dismissed before onClickOfReset runs, and the clicked reset card is passed to it
 * as the view.
 */
fun Activity.showResetAlertDialog(onClickOfReset: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_reset_alert)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WRAP_CONTENT
        lp.height = MATCH_PARENT
        window.attributes = lp
    }
    val cancelText: AppCompatTextView = dialog.findViewById(R.id.tvCancel)
    val resetLayout: CardView = dialog.findViewById(R.id.cvReset)
    cancelText.setOnClickListener {
        dialog.dismiss()
    }
    resetLayout.setOnClickListener {
        dialog.dismiss()
        onClickOfReset.onClick(it)
    }
    dialog.show()
}

/**
 * Adds one row per number, in list order; with an empty list only the title shows. Tapping a row
 * dismisses the dialog and reports that row's exact number string.
 */
fun Context.showPhoneNumberPicker(
    title: String,
    iconRes: Int,
    phoneNos: List<String>,
    phoneSelectionListener: ChoiceListener
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_phone_number_picker)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WRAP_CONTENT
        lp.height = WRAP_CONTENT
        lp.width = (SCREEN_WIDTH - SCREEN_WIDTH / 10)
        window.attributes = lp
    }

    dialog.findViewById<AppCompatTextView>(ViewIds.tvTitle).text = title

    phoneNos.forEach { numberStr ->
        val inflater = LayoutInflater.from(this)
        // The row is inflated against the LinearLayout, without attaching, so it gets that
        // parent's layout params; the next line then adds it explicitly.
        val view =
            inflater.inflate(R.layout.item_phone_number, dialog.findViewById<LinearLayout>(ViewIds.llPhoneNumbers), false)
        dialog.findViewById<LinearLayout>(ViewIds.llPhoneNumbers).addView(view)
        view.findViewById<AppCompatTextView>(ViewIds.tvPhoneNumber).text = numberStr
        view.setOnClickListener {
            dialog.dismiss()
            phoneSelectionListener.onChoice(numberStr)
        }
        // iconRes is placed on the start (left) side; the zeros mean no drawable on the other
        // three sides.
        view.findViewById<AppCompatTextView>(ViewIds.tvPhoneNumber)
            .setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        view.requestLayout()
    }

    dialog.show()
}

/**
 * Reuses the phone picker with a fixed dialer title and the call icon.
 */
fun Context.showDefaultDialerPicker(
    phoneNos: List<String>,
    phoneSelectionListener: ChoiceListener
) {
    val title = getString(R.string.open_default_dialer_to_call)
    showPhoneNumberPicker(
        title,
        R.drawable.ic_call,
        phoneNos,
        phoneSelectionListener
    )
}

/**
 * Does nothing when no progress dialog is stored; clearing the reference makes repeated calls
 * harmless. Dismissing this way does not trigger the cancel listener given to
 * showCardScanProgress.
 */
fun Context.dismissCardScanProgress() {
    currentDialog?.dismiss()
    currentDialog = null
}

fun Activity.showBackgroundSelector(
    recyclerViewClickListener: RecyclerClickListener
) {
    showBackgroundSelectorDialog(false, recyclerViewClickListener)
}

/**
 * forPunch selects the sticker names and a 6-column vertical grid; otherwise the background names
 * are shown with the recycler's own layout manager.
 */
fun Activity.showBackgroundSelectorDialog(
    forPunch: Boolean,
    recyclerViewClickListener: RecyclerClickListener
) {
    val dialog = BottomSheetDialog(this)
    dialog.setContentView(R.layout.dialog_background_selector)
    // The collapsed sheet shows half the screen width plus padding, e.g. 540 px plus xlargePadding
    // on a 1080 px wide screen.
    dialog.behavior.peekHeight = (SCREEN_WIDTH / 2
            + resources.getDimensionPixelSize(com.module.R.dimen.xlargePadding))
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = MATCH_PARENT
        lp.height = MATCH_PARENT
        window.attributes = lp
    }
    if (forPunch) {
        // findViewById on the bottom sheet may return null, so the safe calls skip the setup when
        // the list view is absent.
        dialog.findViewById<CustomRecyclerView>(ViewIds.rvBackgrounds)
            ?.setLayoutManager(GridLayoutManager(this, 6, GridLayoutManager.VERTICAL, false))
    }
    val adapter = StickerAdapter(
        this,
        forPunch,
        if (forPunch) AssetNames().getStickerNames() else AssetNames().getBackgroundNames(),
        object : RecyclerClickListener {
            // The chosen position is forwarded first and the sheet is closed afterwards, so any
            // selection also dismisses the sheet.
            override fun onItemClick(position: Int) {
                recyclerViewClickListener.onItemClick(position)
                dialog.dismiss()
            }
        })
    dialog.findViewById<CustomRecyclerView>(ViewIds.rvBackgrounds)?.setAdapter(adapter)
    dialog.show()
}

/**
 * Stores the new dialog in currentDialog before showing it, overwriting any earlier reference.
 * Only dismissCardScanProgress can then reach the newest dialog.
 */
fun Context.showCardScanProgress(
    dialogCancelListener: DialogInterface.OnCancelListener
) {
    val dialog = Dialog(this)
    currentDialog = dialog;
    dialog.setContentView(R.layout.dialog_card_scan_progress)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WRAP_CONTENT
        lp.height = WRAP_CONTENT
        lp.width = (SCREEN_WIDTH - SCREEN_WIDTH / 10)
        window.attributes = lp
    }
    // The dialog cannot be closed by outside taps, so only the back button cancels it and reaches
    // dialogCancelListener.
    dialog.setCanceledOnTouchOutside(false)
    dialog.setCancelable(true)
    dialog.show()
    // The caller receives the dialog that was cancelled.
    dialog.setOnCancelListener {
        dialogCancelListener.onCancel(it)
    }
}

/**
 * The user cannot cancel this dialog, so tapping tvBuy is the only way to close it.
 */
fun showBuyAdFreePending(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = MATCH_PARENT
        lp.height = WRAP_CONTENT
        lp.width = (SCREEN_WIDTH - SCREEN_WIDTH / 10)
        window.attributes = lp
    }
    dialog.setCancelable(false)
    val buyInapp = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    buyInapp.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Update now calls openPlayStoreListing and then cancels the dialog; Later only cancels it.
 */
fun Activity.showUpdateCheckDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = MATCH_PARENT
        lp.height = WRAP_CONTENT
        lp.width = (SCREEN_WIDTH - SCREEN_WIDTH / 10)
        window.attributes = lp
    }
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)
    tvUpdateNow.setOnClickListener {
        openPlayStoreListing()
        dialog.cancel()
    }
    tvLater.setOnClickListener {
        dialog.cancel()
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * The dialog is dismissed before the caller's listener runs, and the delete button is passed to it
 * as the clicked view.
 */
fun Activity.showDeleteCardConfirmation(onClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_delete_card_confirmation)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = MATCH_PARENT
        lp.height = MATCH_PARENT
        window.attributes = lp
    }
    val cancelButton = dialog.findViewById<AppCompatButton>(ViewIds.btnCancel)
    val deleteButton = dialog.findViewById<AppCompatButton>(ViewIds.btnDelete)
    cancelButton.setOnClickListener {
        dialog.dismiss()
    }
    deleteButton.setOnClickListener {
        dialog.dismiss()
        onClickListener.onClick(it)
    }
    dialog.show()
}
