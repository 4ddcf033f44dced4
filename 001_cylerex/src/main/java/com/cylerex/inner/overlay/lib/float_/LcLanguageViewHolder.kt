/*
 * Binds one language entry of a RecyclerView row, setting its display name and a selected or
 * normal icon.
 */
package com.cylerex.inner.overlay.lib.float_

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.inner.overlay.Log
import com.cylerex.overlay.lib.R
import java.util.Locale

class LcLanguageViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    private val mNameTv: TextView? = itemView.findViewById(R.id.lc_language_name)
    private val mIcon: ImageView? = itemView.findViewById(R.id.lc_language_icon)
    /**
     * A null bean or a bean without a code returns early and leaves the row's previous text and
     * icon in place, which matters when rows are recycled.
     */
    fun init(itemData: LcLanguageBean?, isSelected: Boolean) {
        itemData ?: return
        val bean = itemData
        val code = bean.code ?: return
        // For "auto", the bean's own name is shown when present; otherwise the auto-detect string
        // is shown.
        if (code == "auto") {
            if (bean.name.isNullOrEmpty()) {
                mNameTv?.setText(R.string.ft_auto_language)
            } else {
                mNameTv?.text = bean.name
            }
        } else {
            mNameTv?.text = name(code, bean.name)
        }
        if (isSelected) {
            mIcon?.setImageResource(R.drawable.ft_language_selected)
        } else {
            mIcon?.setImageResource(R.drawable.ft_language_normal)
        }
    }

    /**
     * Returns the tag's display name in the default locale. If that throws, it falls back to the
     * bean name, or to an empty string.
     */
    private fun name(code: String, name: String?): String {
        return try {
            Locale.forLanguageTag(code).displayName
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            Log.errorMsg("name, code:$code, name:$name")
            name ?: ""
        }
    }
}
