package com.ixdavo.widget.keylayout

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdavo.panel.R
import com.ixdavo.v700.Constants
import com.ixdavo.widget.TextCombox
import com.ixdavo.widget.TextEdit

class SettingItemAdapter(private val context: Context, private val mItems: ArrayList<SettingItem>) :
    RecyclerView.Adapter<SettingItemViewHolder>() {

    /**
     * Called when RecyclerView needs a new [SettingItemViewHolder] of the given type to represent
     * an item.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingItemViewHolder {
        LayoutInflater.from(parent.context)
            .inflate(R.layout.setting_item_option_layout, parent, false)
        val view = if (Constants.isLayoutRtl(context)) {
            if (viewType == SettingItem.SETTING_TYPE_OPTION) {
                // Four layouts, chosen by direction and type. NUM, PWD, TEXT and IP all share the
                // input layout.
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_item_option_rtl_layout, parent, false)
            } else {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_item_input_rtl_layout, parent, false)
            }
        } else {
            if (viewType == SettingItem.SETTING_TYPE_OPTION) {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_item_option_layout, parent, false)
            } else {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_item_input_layout, parent, false)
            }
        }
        return SettingItemViewHolder(view)
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: SettingItemViewHolder, position: Int) {
        holder.setIsRecyclable(true)
        val settingItem = mItems[position]
        holder.tvTitle.text = settingItem.title
        if (settingItem.type == SettingItem.SETTING_TYPE_OPTION) {
            // The text array is set before setSelect, so selectedIndex counts within this item's
            // array.
            holder.tcOption?.setTextArray(settingItem.mTextArray)
            holder.tcOption?.setSelect(settingItem.selectedIndex)
            holder.tcOption?.setEnabled(settingItem.isEnabled)
            if (settingItem.isEnabled) {
                holder.tcOption?.setTextColor(context.resources.getColor(R.color.white))
            } else {
                holder.tcOption?.setTextColor(context.resources.getColor(R.color.text_color_disable))
            }
            // The holder's views are reused, so this binding is refreshed on every bind, not kept
            // from creation.
            settingItem.itemLayout = holder.tcOption
            // Runs on each bind, not once, and only when both the listener and the option view
            // exist.
            settingItem.mOnBindLayoutListener?.let { holder.tcOption?.let { it1 ->
                it.onViewBind(
                    it1
                )
            } }
        } else {
            // 1: IP input mode, 0: normal input mode
            if (settingItem.type == SettingItem.SETTING_TYPE_IP) {
                holder.tvEdit?.mMode = 1
            } else {
                holder.tvEdit?.mMode = 0
            }
            holder.tvEdit?.setText(settingItem.mText)
            holder.tvEdit?.setLength(settingItem.mTextLength)
            holder.tvEdit?.setEnabled(settingItem.isEnabled)
            if (settingItem.isEnabled) {
                holder.tvEdit?.setTextColor(context.resources.getColor(R.color.white))
            } else {
                holder.tvEdit?.setTextColor(context.resources.getColor(R.color.text_color_disable))
            }
            settingItem.itemLayout = holder.tvEdit
            // Same as the option branch. It fires on every rebind and is skipped if the layout has
            // no edit view.
            settingItem.mOnBindLayoutListener?.let { holder.tvEdit?.let { it1 ->
                it.onViewBind(
                    it1
                )
            } }
        }
    }

    /**
     * The item type doubles as the view type, so onCreateViewHolder receives SettingItem constants
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        val settingItem = mItems[position]
        return settingItem.type
    }

    fun updateItems(items: List<SettingItem>) {
        // mItems is the list passed to the constructor, so the caller's list changes too. items is
        // copied before clear(), so passing that same list keeps its contents.
        val newItems = ArrayList(items)
        mItems.clear()
        mItems.addAll(newItems)
        // Rebinds every row, so each item's listener fires again.
        notifyDataSetChanged()
    }
}
