/*
 * Binds phonebook entries into list rows that show the name and the apartment, with a dash instead
 * of the apartment when SysSpecial.contact.hideNo is 1. setNameTextSize stores a text size, row
 * height and picture width, and convert applies them to every row it binds afterwards.
 */
package com.ixdavo.misc.contacts

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixdavo.misc.SysSpecial
import com.ixdavo.panel.R
import com.ixdavo.v700.utils

class ContractItem907Adapter @JvmOverloads constructor(
    layoutResId: Int = R.layout.item_contract_s617
) : BaseQuickAdapter<Phonebook.ItemG, BaseViewHolder>(layoutResId) {
    /**
     * The three size fields stay null until setNameTextSize runs, and while null the layout's own
     * sizes are left untouched.
     */
    private var namePictureWidth: Float? = null
    private var nameTextHeight: Float? = null
    private var nameTextSize: Float? = null
    private val TAG = javaClass.simpleName
    override fun convert(helper: BaseViewHolder, item: Phonebook.ItemG) {
        val name1 = helper.getView<TextView>(R.id.name1)
        val room1 = helper.getView<TextView>(R.id.room1)
        val ivUser = helper.getView<ImageView>(R.id.ivUser)
        val ll1 = helper.getView<LinearLayout>(R.id.ll1)
        name1.text = item.name
        if (SysSpecial.contact.hideNo == 1) {
            room1.text = "—"
        } else {
            room1.text = item.apartment
        }
        // The same size is applied to both name and apartment so the two columns stay aligned.
        nameTextSize?.also { nameTextSize ->
            name1.setTextSize(nameTextSize)
            room1.setTextSize(nameTextSize)
        }
        nameTextHeight?.also { height ->
            utils.setViewSize(ll1, -1.0f, height)
        }
        namePictureWidth?.also { width ->
            utils.setViewSize(ivUser, width, -1.0f)
        }
    }

    fun setNameTextSize(
        size: Float,
        height: Float,
        isNotify: Boolean,
        width: Float
    ) {
        nameTextSize = size
        nameTextHeight = height
        namePictureWidth = width
        // Without a notify, the new sizes only reach rows that get bound later.
        if (isNotify) {
            notifyDataSetChanged()
        }
    }
}
