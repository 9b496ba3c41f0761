/*
 * Shows a PIN-code dialog with a RecyclerView of relay rows whose checked flags flip when tapped.
 * setPwdData turns a stored comma string such as "1,0,1" into three flags and rebuilds the rows.
 * getRelays and getElectricLock read the flags back, so a code comes out in the same form it went
 * in.
 */
package com.ixdavo.widget

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.PwdData
import com.ixdavo.misc.SysAccess
import com.ixdavo.panel.R
import com.ixdavo.port.adapter.RelayItemAdapter

/**
 * Dialog for a public PIN code: the PIN and the relays (and electric lock) it opens. A new code
 * opens relay 1.
 */
class AddPwdDialog(context: Activity, type: Type) : AddDialog(context, R.layout.dialog_add_pwd_s617) {
    enum class Type {
        normal
    }

    private val relayAdapter = RelayItemAdapter()

    init {
        findViewById<RecyclerView>(R.id.dialog_rv).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = relayAdapter
        }
        // A tap changes the row's item in place and redraws only that row, so getRelays sees the
        // new state without a rebuild.
        relayAdapter.setOnItemClickListener { _, _, position ->
            relayAdapter.getItem(position)?.let {
                it.checked = !it.checked
                relayAdapter.notifyItemChanged(position)
            }
        }
        showRelays(intArrayOf(1, 0, 0), false)
    }

    private fun showRelays(checked: IntArray, electricLock: Boolean) {
        relayAdapter.setNewData(SysAccess.buildCurrentRelayItems(context, checked, electricLock))
    }

    /** Fills in an existing code: its PIN, relays ("1,0,1") and electric lock. */
    fun setPwdData(data: PwdData) {
        setEtName(data.pwd)
        val checked = IntArray(3)
        // Only the first three fields count, and anything other than "1" gives 0: "1,x,1,1" yields
        // [1,0,1].
        data.relays.split(",").forEachIndexed { i, s -> if (i < 3) checked[i] = if (s.trim() == "1") 1 else 0 }
        showRelays(checked, data.electricLock == 1)
    }

    fun getName(): String = findViewById<EditText>(R.id.etName).text.toString()

    /** One 0/1 per relay, e.g. "1,0,1". */
    fun getRelays(): String {
        val states = IntArray(3)
        // Electric-lock rows and indices outside 0..2 are skipped; checked indices 0 and 2 give
        // "1,0,1".
        relayAdapter.data.filter { !it.isElectricLock && it.checked && it.index in 0..2 }.forEach { states[it.index] = 1 }
        return states.joinToString(",")
    }

    /**
     * Gives 1 if any checked row is an electric lock.
     */
    fun getElectricLock(): Int = if (relayAdapter.data.any { it.isElectricLock && it.checked }) 1 else 0
}
