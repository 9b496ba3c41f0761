/*
 * Binds CardItem rows into a card list and collects the filled-in cards as one string. An empty
 * card shows the "add" label and a real card shows its formatted number. Row 0 carries an add
 * icon, shown only while the list is below the per-person card limit. Every other row carries a
 * remove icon. Both icons report taps through the same iv_right child click, so the host's
 * child-click handler tells add from remove by position. After editing, the host reads the result
 * back through getCards.
 */
package com.ixdavo.port.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixdavo.model.access.CardUtil
import com.ixdavo.panel.R
import com.ixdavo.port.bean.CardItem
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model

class CardItemAdapter(layoutResId: Int = R.layout.item_rv_card) :
    BaseQuickAdapter<CardItem, BaseViewHolder>(layoutResId) {
    private val TAG = javaClass.simpleName

    override fun convert(helper: BaseViewHolder, item: CardItem) {
        LogUtils.d(TAG, "convert   ${item.checked} == checked")
        LogUtils.d(TAG, "convert   ${item.index} == index")
        LogUtils.d(TAG, "convert   ${item.card} == card")
        helper.run {
            if (TextUtils.isEmpty(item.card))
                setText(R.id.tv_card, mContext.getString(R.string.add))
            else
                setText(R.id.tv_card, CardUtil.getShowCardNum(item.card))

            setGone(R.id.ivAdd, TextUtils.isEmpty(item.card))
            if (helper.adapterPosition == 0) {
                // With a limit of 5 and 5 rows already in data, the add icon is hidden, so no
                // further card can be requested.
                setVisible(R.id.iv_right, data.size < Model.getPersonMaxCards())
                setImageResource(R.id.iv_right, R.drawable.ic_card_add_s617)
            } else {
                setVisible(R.id.iv_right, true)
                setImageResource(R.id.iv_right, R.drawable.ic_card_remove_s617)
            }
            addOnClickListener(R.id.iv_right)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        LogUtils.d(TAG, "onBindViewHolder   $position == position")
    }

    override fun onBindViewHolder(
        holder: BaseViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        LogUtils.d(TAG, "onBindViewHolder   $position == position +payloads")

    }

    fun getCards(): String {
        // Blank entries, such as the placeholder "add" row, are skipped. Cards "123", "" and "456"
        // give "123;456", and a list with no cards gives an empty string.
        val list = data.filter { it.card.length > 0 }
        LogUtils.d(TAG, "getCards  $list")
        val result = list.map {
            it.card
        }.joinToString(";")

        LogUtils.d(TAG, " getCards   $result")
        return result
    }

}
