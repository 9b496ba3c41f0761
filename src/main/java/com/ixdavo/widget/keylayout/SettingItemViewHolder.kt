/*
 * Caches a row's title, edit and option views, found once when the holder is made.
 */
package com.ixdavo.widget.keylayout

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdavo.panel.R
import com.ixdavo.widget.TextCombox
import com.ixdavo.widget.TextEdit

class SettingItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvTitle: TextView
    /**
     * Nullable because findViewById returns null when the inflated row layout has no such view.
     */
    val tvEdit: TextEdit?
    val tcOption: TextCombox?

    init {
        tvTitle = itemView.findViewById(R.id.tvSettingTitle)
        tvEdit = itemView.findViewById(R.id.teSettingEdit)
        tcOption = itemView.findViewById(R.id.tcSettingOption)
    }
}
