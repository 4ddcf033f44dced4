/*
 * RecyclerView adapter that shows LcLanguageBean rows and keeps a single selected index. Tapping a
 * different row moves the selection, rebinds every row and passes the new item to clickListener.
 * update swaps in a new list and rebinds, but leaves selectedPosition as it was.
 */
package com.cylerex.inner.overlay.lib.float_

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.overlay.lib.R

class LcLanguageAdapter(
    private var list: List<LcLanguageBean>? = null,
    private var clickListener: IItemClickListener? = null,
    private var selectedPosition: Int = 0
) : RecyclerView.Adapter<LcLanguageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LcLanguageViewHolder {
        return LcLanguageViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.ft_item_language,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: LcLanguageViewHolder, position: Int) {
        holder.init(itemData(position), selectedPosition == position)
        holder.itemView.setOnClickListener {
            // Reads the holder's current position at tap time rather than the bound position,
            // because rows can move after binding. Tapping the already selected row does nothing.
            if (selectedPosition != holder.adapterPosition) {
                selectedPosition = holder.adapterPosition
                cusNotifyDataSetChanged()
                clickListener?.onClick(itemData(selectedPosition))
            }
        }
    }

    private fun itemData(position: Int): LcLanguageBean? {
        // A position outside the list gives null instead of throwing.
        if ((position in 0 until itemCount)) {
            return list?.get(position)
        }
        return null
    }

    /**
     * 获取列表长度
     */
    override fun getItemCount() = list?.size ?: 0

    fun update(languages: List<LcLanguageBean>?) {
        this.list = null
        this.list = languages
        cusNotifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun cusNotifyDataSetChanged() {
        notifyDataSetChanged()
    }

    /**
     * Null when the list is empty or null, or when the kept selection falls outside a shorter list
     * given to update.
     */
    fun getSelectedLanguageCode(): String? {
        return itemData(selectedPosition)?.code
    }
}
