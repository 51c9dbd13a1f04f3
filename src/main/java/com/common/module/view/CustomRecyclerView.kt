package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.module.R

/**
 * RecyclerView that shows an empty view while its adapter holds no items. The empty view holds
 * ivEmptyImage, pbEmpty and tvEmptyText, which [setEmptyData] fills.
 */
class CustomRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var emptyView: View? = null

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        getAdapter()?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyView()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateEmptyView()
    }

    fun setEmptyData(message: String, showProgress: Boolean) = setEmptyData("", message, 0, showProgress)

    fun setEmptyData(title: String, message: String, showProgress: Boolean) =
        setEmptyData(title, message, 0, showProgress)

    fun setEmptyData(message: String, @DrawableRes image: Int, showProgress: Boolean) =
        setEmptyData("", message, image, showProgress)

    private fun setEmptyData(title: String, message: String, @DrawableRes image: Int, showProgress: Boolean) {
        val view = emptyView ?: return
        view.findViewById<View>(R.id.pbEmpty)?.visibility = if (showProgress) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.ivEmptyImage)?.apply {
            if (image != 0) setImageResource(image)
            visibility = if (image != 0) View.VISIBLE else View.GONE
        }
        view.findViewById<TextView>(R.id.tvEmptyText)?.text =
            listOf(title, message).filter { it.isNotEmpty() }.joinToString("\n")
        updateEmptyView()
    }

    private fun updateEmptyView() {
        val view = emptyView ?: return
        val empty = (adapter?.itemCount ?: 0) == 0
        view.visibility = if (empty) View.VISIBLE else View.GONE
        visibility = if (empty) View.GONE else View.VISIBLE
    }
}
