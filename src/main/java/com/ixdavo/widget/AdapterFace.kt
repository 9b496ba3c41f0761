/*
 * Shows a numbered list of FaceData names, each row with a checkbox, and tracks which row
 * positions are checked. Each bind wires its checkbox to add or remove that position in
 * selectedItems, then passes the new count to itemClick. getSelectItem hands out the live list
 * itself, so callers see later toggles.
 */
package com.ixdavo.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.FaceData
import com.ixdavo.panel.R

class AdapterFace(val list: List<FaceData>, val itemClick: ((Int) -> Unit)) :
    RecyclerView.Adapter<AdapterFace.RvViewHolder>() {

    /**
     * Checked positions live here rather than in the views, so recycled rows can have their state
     * restored when they are bound.
     */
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
        // For example, position 0 with name "A" shows "1.A".
        holder.txtName.text = "${position + 1}.${list[position].name}"
        // A recycled holder still carries the previous row's listener, so it is detached first;
        // otherwise setting isChecked would toggle the old position.
        holder.btnDel.setOnCheckedChangeListener(null)
        holder.btnDel.isChecked = selectedItems.contains(position)
        holder.btnDel.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selectedItems.add(position)
            else selectedItems.remove(position)
            // itemClick receives the number of checked rows, not the tapped position.
            itemClick(selectedItems.size)
        }
    }

    override fun getItemCount(): Int = list.size
}
