/*
 * Shows a list of weekday rows, each with its name and a checked or unchecked image, and logs
 * every bind. Selection lives only in each item's checked flag. setSelectedAll sets all flags at
 * once and redraws the whole list. checkSelectedAll keeps the last row in step with the others: it
 * is checked only when every other-index row is checked. getSelected turns the rows with index
 * below 7 into a semicolon-joined string of 1s and 0s, ordered by week.
 */
package com.ixdavo.port.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixdavo.panel.R
import com.ixdavo.port.bean.WeekItem
import com.ixdavo.v700.LogUtils

class WeekItemAdapter : BaseQuickAdapter<WeekItem, BaseViewHolder> {
    private val TAG = javaClass.simpleName

    constructor() : super(R.layout.item_rv_week)

    constructor(layoutResId: Int) : super(layoutResId)

    override fun convert(helper: BaseViewHolder, item: WeekItem) {
        helper.setText(R.id.txtName, item.weekName)
        if (item.checked) helper.setImageResource(R.id.iv_checked, R.drawable.ic_checked_s617)
        else helper.setImageResource(R.id.iv_checked, R.drawable.bg_btn_white_s617)
        LogUtils.d("${TAG}", "convert   ${item.checked} == checked")
        LogUtils.d("${TAG}", "convert   ${item.index} == index")
        LogUtils.d("${TAG}", "convert   ${item.week} == week")
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        LogUtils.d("${TAG}", "onBindViewHolder   ${position} == position")
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        LogUtils.d("${TAG}", "onBindViewHolder   ${position} == position +payloads")
    }

    fun setSelectedAll(checked: Boolean) {
        data.forEach {
            it.checked = checked
        }
        notifyDataSetChanged()
    }

    /**
     * Checks the last ("all") item when every day item (index != 7) is checked.
     */
    fun checkSelectedAll() {
        // The result is true when no item with an index other than 7 is unchecked, so a list
        // holding only index-7 items also gives true.
        val all = data.firstOrNull { item -> !item.checked && item.index != 7 } == null
        val itemN = data.last()
        if (itemN.checked != all) {
            itemN.checked = all
            // This replaces and refreshes only the last position, and it runs only when the flag
            // actually changed.
            setData(data.size - 1, itemN)
        }
    }

    /**
     * 获取选择的星期数
     */
    fun getSelected(): String {
        val result: String
        // Example: rows with week 2, 1, 3 and checked true, false, true sort to week 1, 2, 3 and
        // give "0;1;1".
        result = data.asSequence().filter { item -> item.index < 7 }.sortedBy { item -> item.week }
            .map { if (it.checked) 1 else 0 }.joinToString(";") { it.toString() }
        LogUtils.d(TAG, " getSelected result = $result")
        return result
    }
}
