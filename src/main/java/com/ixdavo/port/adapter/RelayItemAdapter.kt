/*
 * Binds RelayItem rows as a selectable list of relays and electric locks. Each row shows a display
 * name and a checked or unchecked image taken from item.checked. The two getters split the current
 * checked rows into relay indices and lock indices as semicolon-joined strings. The host changes
 * item.checked and refreshes the list so the checks reflect the selection.
 */
package com.ixdavo.port.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixdavo.misc.SysAccess
import com.ixdavo.panel.R
import com.ixdavo.port.bean.RelayItem
import com.ixdavo.v700.LogUtils

class RelayItemAdapter(layoutResId: Int = R.layout.item_rv_relay_s617) :
    BaseQuickAdapter<RelayItem, BaseViewHolder>(layoutResId) {
    private val TAG = javaClass.simpleName

    override fun convert(helper: BaseViewHolder, item: RelayItem) {
        // Lock rows use the lock's display name and ignore the index. Relay rows look their name
        // up by index.
        val displayName = if (item.isElectricLock) {
            SysAccess.getElectricLockDisplayName(mContext)
        } else {
            SysAccess.getRelayDisplayName(mContext, item.index)
        }
        helper.setText(R.id.txtName, SysAccess.formatRelayNameForUi(displayName))
        if (item.checked) {
            helper.setImageResource(R.id.iv_checked, R.drawable.ic_checked_s617)
        } else {
            helper.setImageResource(R.id.iv_checked, R.drawable.bg_btn_white_s617)
        }
        LogUtils.d(TAG, "convert   ${item.checked} == checked")
        LogUtils.d(TAG, "convert   ${item.index} == index")
        LogUtils.d(TAG, "convert   ${item.isElectricLock} == isElectricLock")
    }

    fun getSelectedRelays(): String {
        var result = ""
        // Checked relay rows with indices 0 and 2 give "0;2", and no checked relays give an empty
        // string. Lock rows are excluded even if checked.
        data.filter {
            !it.isElectricLock && it.checked
        }.forEach {
            result += "${it.index};"
        }
        // Removes the trailing semicolon left by the loop.
        if (result.length > 0) {
            result = result.substring(0, result.length - 1)
        }
        LogUtils.d(TAG, "getSelectedRelays result = $result")
        return result
    }

    /**
     * Same as getSelectedRelays, but collects only checked lock rows.
     */
    fun getSelectedElectricLocks(): String {
        var result = ""
        data.filter {
            it.isElectricLock && it.checked
        }.forEach {
            result += "${it.index};"
        }
        if (result.length > 0) {
            result = result.substring(0, result.length - 1)
        }
        LogUtils.d(TAG, "getSelectedElectricLocks result = $result")

        return result
    }

}
