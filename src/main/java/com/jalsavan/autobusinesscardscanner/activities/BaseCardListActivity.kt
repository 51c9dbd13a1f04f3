/*
 * Shared base for screens that list business cards and let the user pick several. Card taps and
 * long-presses arrive through CardActionListener and change selectedCards, which the adapter also
 * holds. While cards are selected, the toolbar shows their count and the selection bar with its
 * select-all checkbox is visible. setupRecyclerView must run before any card event, since the
 * handlers dereference adapter with !!. Emptying the selection goes through clearSelection.
 */
package com.jalsavan.autobusinesscardscanner.activities

import adapter.CardsAdapter
import adapter.CardsAdapter.CardActionListener
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.view.CustomRecyclerView
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardDao
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable
import app.ids.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

abstract class BaseCardListActivity : BaseActivity(), CardActionListener {
    /**
     * Runs on the IO dispatcher; SupervisorJob keeps one failed child from cancelling the others.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    protected var adapter: CardsAdapter? = null
        private set

    protected var businessCardDao: BusinessCardDao? = null

    protected var loadJob: Job? = null

    /**
     * The same list object is handed to CardsAdapter in setupRecyclerView, so it is changed in
     * place and never reassigned.
     */
    protected val selectedCards = ArrayList<CardsTable>()
    protected var refreshJob: Job? = null

    override fun getLayoutId() = R.layout.activity_my_work

    abstract fun getSourceScreen(): String

    /**
     * A tap only starts a selection: with cards already selected it does nothing. In a one-card
     * list the first tap makes size 1 equal itemCount 1, so the checkbox is ticked and its label
     * flips to de-select all.
     */
    override fun onCardClick(cardsTable: CardsTable) {
        if (selectedCards.isEmpty()) {
            selectedCards.add(cardsTable)
            showSelectionBar()
            findViewById<AppCompatTextView>(ViewIds.tvSelectAll).setText(R.string.select_all)
            if (selectedCards.size == adapter!!.itemCount) {
                // The listener is detached while isChecked is set so this programmatic change does
                // not fire onSelectAllToggled and reselect every card.
                findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).setOnCheckedChangeListener(null)
                findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).isChecked = true
                findViewById<AppCompatTextView>(ViewIds.tvSelectAll).setText(R.string.de_select_all)
                attachSelectAllListener()
            }
            updateSelectionCount()
        }
    }

    /**
     * With no selection a long-press opens the card's details; otherwise it toggles the card.
     * Removing any card unticks select-all, and removing the last one, going from 1 to 0, ends
     * selection mode through clearSelection.
     */
    override fun onCardLongClick(cardsTable: CardsTable) {
        if (selectedCards.isEmpty()) {
            val intent =
                Intent(this, CardDetailsActivity::class.java).putExtra("from", getSourceScreen())
                    .putExtra("cardId", cardsTable.id)
            startActivityForResult(intent, 1983)
        } else if (selectedCards.contains(cardsTable)) {
            selectedCards.remove(cardsTable)
            findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).setOnCheckedChangeListener(null)
            findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).isChecked = false
            findViewById<AppCompatTextView>(ViewIds.tvSelectAll).setText(R.string.select_all)
            attachSelectAllListener()
            updateSelectionCount()
            if (selectedCards.isEmpty()) {
                clearSelection()
            }
        } else {
            selectedCards.add(cardsTable)
            if (selectedCards.size == adapter!!.itemCount) {
                findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).setOnCheckedChangeListener(null)
                findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).isChecked = true
                findViewById<AppCompatTextView>(ViewIds.tvSelectAll).setText(R.string.de_select_all)
                attachSelectAllListener()
            }
            updateSelectionCount()
        }
    }

    /**
     * The checkbox block runs only when the box is ticked, so a call from the unchecked branch of
     * onSelectAllToggled skips it.
     */
    protected fun clearSelection() {
        if (findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).isChecked) {
            findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).setOnCheckedChangeListener(null)
            findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).isChecked = false
            findViewById<AppCompatTextView>(ViewIds.tvSelectAll).setText(R.string.select_all)
            attachSelectAllListener()
        }
        selectedCards.clear()
        adapter?.notifyDataSetChanged()
        findViewById<LinearLayout>(ViewIds.llSelectionBar).visibility = View.GONE
        updateTitle()
    }

    protected fun setupRecyclerView() {
        adapter = CardsAdapter(this, arrayListOf(), selectedCards, this)

        // The adapter starts with no cards, and llEmptyViewMain is set as the list's empty view
        // with the please-wait text.
        findViewById<CustomRecyclerView>(ViewIds.rvCards).setEmptyView(findViewById(R.id.llEmptyViewMain))
        findViewById<CustomRecyclerView>(ViewIds.rvCards).setEmptyData(
            getString(R.string.please_wait),
            true
        )

        findViewById<CustomRecyclerView>(ViewIds.rvCards).adapter = adapter
    }

    protected fun attachSelectAllListener() {
        findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).setOnCheckedChangeListener(this::onSelectAllToggled)
    }

    /**
     * Ticking replaces the selection with every card in the adapter, so 2 of 5 selected become 5;
     * unticking clears the whole selection.
     */
    private fun onSelectAllToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            selectedCards.clear()
            selectedCards.addAll(adapter!!.cards)
            adapter?.notifyDataSetChanged()
            updateSelectionCount()
            findViewById<AppCompatTextView>(ViewIds.tvSelectAll).setText(R.string.de_select_all)
        } else {
            clearSelection()
        }
    }

    private fun updateTitle() {
        // Puts back the activity title that updateSelectionCount replaced with the number of
        // selected cards.
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text = title
    }

    private fun showSelectionBar() {
        findViewById<LinearLayout>(ViewIds.llSelectionBar).visibility = View.VISIBLE
    }

    private fun updateSelectionCount() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).setText(selectedCards.size.toString())
    }
}
