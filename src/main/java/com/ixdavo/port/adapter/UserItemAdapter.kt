/*
 * Binds each PersonItem to a user list row showing its 1-based position, name and room, and routes
 * clicks on the edit and delete icons through the adapter's child-click listener.
 */
package com.ixdavo.port.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixdavo.model.person.PersonItem
import com.ixdavo.panel.R

class UserItemAdapter @JvmOverloads constructor(layoutResId: Int = R.layout.item_rv_user) : BaseQuickAdapter<PersonItem, BaseViewHolder>(layoutResId) {
    private val TAG: String = javaClass.simpleName
    override fun convert(helper: BaseViewHolder, item: PersonItem) {
        helper
                .setText(R.id.tvIndex, (helper.getAdapterPosition() + 1).toString())
                .setText(R.id.tvName, item.name)
                .setText(R.id.tvRoom, if (item.type == 2) "-" else item.getDisplayRoom())
                .setVisible(R.id.iv_edit, item.type != 2)
                .setVisible(R.id.iv_delete, item.type != 2)
                .addOnClickListener(R.id.iv_edit)
                .addOnClickListener(R.id.iv_delete)
    }
}
