/*
 * Binds PwdData rows, showing a 1-based index, the password and the names of the outputs it opens.
 * Edit and delete taps are reported as child clicks for the host to handle. getRelay builds the
 * output text from the item's comma-separated relay flags, plus the electric lock when it applies.
 */
package com.ixdavo.port.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixdavo.misc.PwdData
import com.ixdavo.misc.SysAccess
import com.ixdavo.panel.R
import com.ixdavo.v700.Model

class PwdItemAdapter(layoutResId: Int = R.layout.item_rv_pwd) :
    BaseQuickAdapter<PwdData, BaseViewHolder>(layoutResId) {
    private val TAG = javaClass.simpleName

    override fun convert(helper: BaseViewHolder, item: PwdData) {
        helper.run {
            setText(R.id.tvIndex, "${adapterPosition + 1}")
                .setText(R.id.tvPwd, item.pwd)
                .setText(R.id.tvRelays, getRelay(item))
                .addOnClickListener(R.id.iv_edit)
                .addOnClickListener(R.id.iv_delete)
        }
    }

    private fun getRelay(item: PwdData): String {

        val relaysStr = item.relays
        val delims = ","
        // Position i in the split list is relay i, and only an exact "1" selects it. For example,
        // "1,0,1" lists relays 0 and 2.
        val numbers = relaysStr.split(delims)
        val sb = StringBuilder()
        for (i in numbers.indices) {
            if ("1" == numbers[i]) {
                sb.append(SysAccess.formatRelayNameForUi(SysAccess.getRelayDisplayName(mContext, i)))
                sb.append(",")
            }
        }
        // The lock name is added only when the item's flag is 1, the model supports a lock and
        // SysAccess actually returns one.
        if (item.electricLock == 1 && Model.supportElectricLock()) {
            val electricLock = SysAccess.getElectricLock()
            if (null != electricLock) {
                sb.append(SysAccess.getElectricLockDisplayName(mContext))
                sb.append(",")
            }
        }
        // Drops the trailing comma. On S414 the names are put one per line instead. No selected
        // outputs gives an empty string.
        if (sb.length > 0) {
            sb.deleteCharAt(sb.length - 1)
            if (Model.isS414()) {
                return sb.toString().replace(",", "\n")
            }
        }
        return sb.toString()
    }
}
