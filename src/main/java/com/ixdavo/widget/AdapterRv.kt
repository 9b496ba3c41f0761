/*
 * Lists CardData entries as numbered rows with checkboxes, showing the name or, when that is null
 * or empty, the card. The checked state comes from the caller's delList, indexed by position, and
 * each toggle writes back to it. selectedItems separately records the positions toggled on through
 * this adapter, and its size goes to itemClick. delList needs at least list.size entries, or
 * binding throws.
 */
package com.ixdavo.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.CardData
import com.ixdavo.panel.R

class AdapterRv(
    val list: List<CardData>,
    val delList: ArrayList<Boolean>,
    val itemClick: ((Int) -> Unit)
) : RecyclerView.Adapter<AdapterRv.RvViewHolder>() {

    private val selectedItems = ArrayList<Int>()

    fun getSelectItem(): ArrayList<Int> {
        return selectedItems
    }

    inner class RvViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txtName)
        val btnDel: CheckBox = view.findViewById(R.id.rbBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RvViewHolder {
        return RvViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_rv, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RvViewHolder, position: Int) {
        val txtNam =
            if (list[position].name.isNullOrEmpty()) list[position].card else list[position].name
        holder.txtName.text = "${position + 1}.${txtNam}"
        holder.btnDel.setOnCheckedChangeListener(null)
        holder.btnDel.isChecked = delList[position]
        holder.btnDel.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == delList[position]) return@setOnCheckedChangeListener
            if (isChecked) {
                selectedItems.add(position)
                delList[position] = true
            } else {
                selectedItems.remove(position)
                delList[position] = false
            }
            // The count covers only positions checked through this listener, so entries already
            // true in delList before binding are not included.
            itemClick(selectedItems.size)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Only selectedItems is emptied; delList and the visible checkboxes keep their state.
     */
    fun clear() {
        selectedItems.clear()
    }
}
