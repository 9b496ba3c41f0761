/*
 * Binds a fixed list of delivery residents to RecyclerView rows, showing each resident's name and
 * a room label. Tapping a row's message icon passes that row's position to itemClick.
 */
package com.ixdavo.setup.delivery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.cloud.network.entity.response.DeliveryResidentResponse
import com.ixdavo.panel.R
import com.ixdavo.v700.sys

class AdapterRvDelivery(
    private val list: List<DeliveryResidentResponse>,
    private val itemClick: (Int) -> Unit
) : RecyclerView.Adapter<AdapterRvDelivery.RvViewHolder>() {

    inner class RvViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val tvNumber: TextView = view.findViewById(R.id.tv_number)
        val ivMsg: ImageView = view.findViewById(R.id.iv_msg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RvViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_delivery, parent, false)
        return RvViewHolder(view)
    }

    override fun onBindViewHolder(holder: RvViewHolder, position: Int) {
        val item = list[position]
        holder.tvName.text = item.fullName ?: ""
        val buildingName = item.buildingName ?: ""
        val unitName = item.unitName ?: ""
        val roomName = item.roomName ?: ""
        // In panel mode 1 the label joins building, unit and room, e.g. "A/2/301". Any other mode
        // shows the room alone. Null parts become empty strings, so "A//301" can appear.
        holder.tvNumber.text = if (sys.panel.mode == 1) "$buildingName/$unitName/$roomName" else roomName

        // Each bind replaces the icon's listener, so a recycled row reports the position it was
        // last bound to.
        holder.ivMsg.setOnClickListener {
            itemClick.invoke(position)
        }
    }

    override fun getItemCount(): Int = list.size
}
