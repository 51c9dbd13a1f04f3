/*
 * Shows drawables named by strings, either as stickers or as card backgrounds, and reports taps by
 * position to a RecyclerClickListener. One flag, isSticker, is fixed at construction. It picks
 * both the row layout in onCreateViewHolder and the image view filled in onBindViewHolder, so the
 * two choices always match.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.ads.getDrawableByName
import app.ids.ViewIds
import com.jalsavan.autobusinesscardscanner.R
import callbacks.RecyclerClickListener

class StickerAdapter(
    context: Context,
    isSticker: Boolean,
    stickersOrBackgroundArray: Array<String>,
    recyclerViewClickListener: RecyclerClickListener
) :
    RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {

    inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val context: Context = context
    // true shows stickers, false shows card backgrounds
    private val isSticker: Boolean = isSticker
    /**
     * Names are turned into drawables with getDrawableByName at bind time. No method here replaces
     * the array, so the row count stays as built.
     */
    private val stickersOrBackgrounds = stickersOrBackgroundArray
    private val clickListener: RecyclerClickListener = recyclerViewClickListener
    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {

        if (isSticker) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSticker)
                .setImageDrawable(context.getDrawableByName(context, stickersOrBackgrounds[position]))
        } else {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivCard)
                .setImageDrawable(context.getDrawableByName(context, stickersOrBackgrounds[position]))
        }

        holder.itemView.setOnClickListener {
            // Only the index into the name array is reported, not the name itself.
            clickListener.onItemClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val itemView: View
        if (isSticker) {
            // Inflated from the parent's context, while binding uses the context given to the
            // constructor. attachToRoot is false because RecyclerView adds the row itself.
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_sticker, parent, false)
        } else {
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_card_background, parent, false)
        }
        return StickerViewHolder(itemView)
    }

    override fun getItemCount() = stickersOrBackgrounds.size

}
