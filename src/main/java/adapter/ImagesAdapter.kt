package adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import com.jalsavan.autobusinesscardscanner.R

/**
 * Page 0 always shows frontImage and page 1 backImage. Position alone picks the bitmap.
 */
class ImagesAdapter(
    private val context: Context,
    private var frontImage: Bitmap?,
    private var backImage: Bitmap?,
    private var clickEnabled: Boolean,
    private val cardClickListener: PageSelectListener
) :
    RecyclerView.Adapter<ImagesAdapter.ImageViewHolder>() {

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setFrontImage(bitmap: Bitmap?) {
        frontImage = bitmap
        notifyItemChanged(0)
    }

    fun setBackImage(bitmap: Bitmap?) {
        backImage = bitmap
        notifyItemChanged(1)
    }

    /**
     * The item count depends on clickEnabled, so a full refresh is needed rather than a single
     * item change.
     */
    fun setClickEnabled(enabled: Boolean) {
        clickEnabled = enabled
        notifyDataSetChanged()
    }

    fun setImages(front: Bitmap?, back: Bitmap?, clickEnabled: Boolean) {
        frontImage = front
        backImage = back
        this.clickEnabled = clickEnabled
        // Both pages and the page count may change, so the whole list is refreshed.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        if (position == 0) {
            val frontImage = frontImage
            // A null bitmap leaves whatever image the reused view already holds.
            if (frontImage != null) {
                holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivImage)
                    .setImageBitmap(frontImage)
            }
        } else {
           val backImage = backImage
            if (backImage != null) {
                holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivImage)
                    .setImageBitmap(backImage)
            }

            // Only the back page gets a click listener, so onPageSelect always receives 1. With
            // clickEnabled false and no back image there is one page. Either condition gives two.
            if (clickEnabled)
                holder.itemView.setOnClickListener {
                    cardClickListener.onPageSelect(position)
                }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_images, parent, false)
        return ImageViewHolder(itemView)
    }

    // a second page is shown when clicks are enabled or a back image exists
    override fun getItemCount() = if (!clickEnabled && backImage == null) 1 else 2
}
