/*
 * Binds phonebook group entries to room-name labels. Long names are shortened to fit. The text
 * size can be overridden after creation.
 */
package com.ixdavo.port.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.panel.R

class NewRoomItemAdapter(layoutResId: Int = R.layout.item_light_room_s617) :
    BaseQuickAdapter<Phonebook.ItemG, BaseViewHolder>(layoutResId) {
    private var nameTextSize: Float? = null
    private val TAG = javaClass.simpleName

    override fun convert(helper: BaseViewHolder, item: Phonebook.ItemG) {
        val nickName = item.name
        val tvName = helper.getView<TextView>(R.id.tv_room_name)
        // Only names longer than six characters are cut, to their first six plus "...": "Kitchen
        // Room" becomes "Kitche...". Null or short names pass through unchanged.
        val name = if (!nickName.isNullOrEmpty() && nickName.length > 6) nickName.subSequence(0, 6).toString() + "..." else nickName
        tvName.text = name
        // While no size has been set, the layout's own text size is kept.
        nameTextSize?.let {
            tvName.textSize = it
        }
    }

    fun setNameTextSize(size: Float) {
        nameTextSize = size
        // Rebinds all rows so labels already on screen also take the new size.
        notifyDataSetChanged()
    }
}
