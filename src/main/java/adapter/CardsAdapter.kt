/*
 * Shows card records as rows with name, job title, address and front image, and marks rows whose
 * card is in a selection list that the caller keeps. Taps and long presses go to the caller's
 * CardActionListener, and then that row is rebound so its mark follows any change the listener
 * made to the selection.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import app.ids.ViewIds
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable

class CardsAdapter(
    private val context: Context,
    lstCards: List<CardsTable>,
    lstSelectedCards: ArrayList<CardsTable>,
    private val itemClickListener: CardActionListener
) : RecyclerView.Adapter<CardsAdapter.CardViewHolder>() {

    var cards: List<CardsTable> = lstCards
        private set
    /**
     * Holds the caller's own ArrayList rather than a copy, so outside changes to the selection
     * show up the next time a row is bound.
     */
    private val selectedCards: ArrayList<CardsTable> = lstSelectedCards

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface CardActionListener {
        fun onCardClick(card: CardsTable)
        fun onCardLongClick(card: CardsTable)
    }

    /**
     * A null list is stored as an empty one, so getItemCount gives 0 instead of failing, and every
     * row is then rebound.
     */
    fun updateCards(newCards: List<CardsTable>?) {
        cards = if (newCards != null)
            newCards
        else
            ArrayList()
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvFullName).text = card.fullName
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvJobTitle).text = card.jobTitle
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAddress).text = card.address
        Glide.with(context).load(card.frontImagePath)
            .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivCard))

        holder.itemView.setOnClickListener {
            itemClickListener.onCardClick(card)
            // Rebinds only this row, so its tick and selected state reflect the selection after
            // the listener has run.
            notifyItemChanged(position)
        }

        holder.itemView.setOnLongClickListener {
            itemClickListener.onCardLongClick(card)
            notifyItemChanged(position)
            return@setOnLongClickListener true
        }

        // Membership uses contains and therefore CardsTable's equals. The tick icon and the row's
        // selected state both follow this same test.
        if (selectedCards.contains(card))
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected).visibility = View.VISIBLE
        else
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected).visibility = View.GONE

        holder.itemView.isSelected = selectedCards.contains(card)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_my_work, parent, false)
        return CardViewHolder(itemView)
    }

    override fun getItemCount() = cards.size
}
