/*
 * Lists font files from the app's fonts asset folder and draws the same sample text in each font,
 * so the user can pick one. A tap reports the row position to the FontClickListener. setFontNames
 * replaces the list and rebinds every row.
 */
package adapter

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import com.jalsavan.autobusinesscardscanner.R
import listeners.FontClickListener
import java.io.File

class FontAdapter(
    context: Context,
    assetManager: AssetManager,
    fontTypeArray: Array<String>,
    fontItemClick: FontClickListener
) :
    RecyclerView.Adapter<FontAdapter.FontViewHolder>() {

    private var fontNames: Array<String> = fontTypeArray
    inner class FontViewHolder(view: View?): RecyclerView.ViewHolder(view!!)

    private val assetManager: AssetManager = assetManager
    private val context: Context = context
    private val fontClickListener: FontClickListener = fontItemClick
    fun setFontNames(fontTypeArray: Array<String>) {
        fontNames = fontTypeArray
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
        // Skips binding when the position lies past the current array, which leaves the row as it
        // was.
        if (fontNames.size > position){
            val fontName = fontNames[position]
            // The typeface is built from the asset again on every bind. For example, the name
            // "a.ttf" is loaded from "fonts/a.ttf".
            val typeface = Typeface.createFromAsset(assetManager, "fonts" + File.separator + fontName)
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvFontType).setText(R.string.text)
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvFontType).setTypeface(typeface)
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvFontType).setOnClickListener {
                // Only the position is passed, not the font name or the Typeface.
                fontClickListener.onFontClick(position)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_font_type_list, parent, false)
        return FontViewHolder(itemView)
    }

    override fun getItemCount() = fontNames.size
}
