/*
 * Turns Phonebook.ItemG records into an alphabetised RecyclerView list where a one-letter header
 * row comes before each run of contacts that share an initial. updateData copies the records into
 * ItemData, rebuilds displayList and letterIndexMap, then refreshes the whole view. displayList
 * mixes String headers with ItemData rows, and getItemViewType tells them apart by type.
 * getLetterForPosition and letterIndexMap map between positions and letters in both directions.
 * setAlphaTextSize stores optional sizes that onBindViewHolder applies to each row as it is bound.
 */
package com.ixdavo.misc.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdavo.misc.SysSpecial
import com.ixdavo.panel.R
import com.ixdavo.v700.utils

class ContactAlphaAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the tapped contact; while null, taps do nothing.
     */
    var callBack: ((ItemData) -> Unit)? = null
    private var contacts = arrayListOf<ItemData>()
    /**
     * -1f means not set, so onBindViewHolder keeps the layout's own size; the same holds for the
     * next two fields.
     */
    private var alphaTextSize = -1f
    private var nameTextHeight = -1f
    private var namePictureWidth = -1f

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    // 联系人数据项
    data class ItemData(
        val name: String = "", //名称
        val type: Int = 0, //类型
        val sipAccount: Int = 0, //SIP帐号
        val number: String = "", //号码
        val apartment: String = "", //房号
        val sipAddr: String = "", //sip地址
        val ipAddr: String = "", //ip地址
        val pinyin: String = "",
        val groupId: Int = 0,
        val roomId: String = "",
        val icon: String = "",
        val speedEnable: Int = 0
    )
    // 显示列表：包含联系人和字母
    private val displayList: MutableList<Any> = mutableListOf()

    // 建立数据和显示列表
    private fun buildDisplayList() {
        /**
         * Both are cleared so headers and indexes from earlier data do not remain.
         */
        displayList.clear()
        letterIndexMap.clear()

        // 按拼音排序（字母在前，#在后）
        val sorted = contacts.sortedWith { o1, o2 ->
            val l1 = o1.pinyin.firstOrNull()?.uppercaseChar() ?: '#'
            val l2 = o2.pinyin.firstOrNull()?.uppercaseChar() ?: '#'
            val isLetter1 = l1 in 'A'..'Z'
            val isLetter2 = l2 in 'A'..'Z'
            // Contacts whose pinyin starts with A-Z sort before all others, and within each group
            // they compare by that first character only. For example, "zhang" ('Z') comes before
            // "1abc" ('1'), and an empty pinyin is treated as '#'. sortedWith is stable, so
            // contacts with the same initial keep their input order.
            when {
                isLetter1 && !isLetter2 -> -1
                !isLetter1 && isLetter2 -> 1
                else -> l1.compareTo(l2)
            }
        }

        var currentLetter: String = ""
        for (contact in sorted) {
            // Every initial outside A-Z maps to one "#" header. Such contacts already sort after
            // the letters, so they form a single run under that header.
            val letter = (contact.pinyin.firstOrNull()?.uppercaseChar()?.let { if (it in 'A'..'Z') it.toString() else "#" }) ?: "#"
            if (letter != currentLetter) {
                currentLetter = letter
                // The stored value is the header's own index. For pinyin "an", "bo", "bi" the list
                // becomes ["A", an, "B", bo, bi], with A→0 and B→2.
                letterIndexMap[letter] = displayList.size  // 记录位置
                displayList.add(letter)
            }
            displayList.add(contact)
        }
    }

    // 字母 -> 在显示列表中的位置
    val letterIndexMap = mutableMapOf<String, Int>()
    /**
     * Returns null when the position is out of range. Otherwise it walks backwards to the nearest
     * header, which exists because each contact is preceded by its header.
     */
    fun getLetterForPosition(position: Int): String? {
        if (position !in displayList.indices) return null
        val item = displayList[position]
        if (item is String) return item  // 当前是字母，直接返回
        // 否则向前查找最近的字母项
        return (position - 1 downTo 0)
            .firstNotNullOfOrNull { if (displayList[it] is String) displayList[it] as String else null }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            // 字母标题布局：item_alpha_header.xml
            val view = layoutInflater.inflate(R.layout.item_alpha_header, parent, false)
            HeaderViewHolder(view)
        } else {
            // 联系人项布局：item_contract_s617.xml
            val view = layoutInflater.inflate(R.layout.item_contract_s617, parent, false)
            ItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind(displayList[position] as String)
            // Headers and contact text share the same size value.
            if (alphaTextSize != -1f) {
                holder.tvLetter.setTextSize(alphaTextSize)
            }
        } else if (holder is ItemViewHolder) {
            holder.bind(displayList[position] as ItemData)
            if (alphaTextSize != -1f) {
                holder.tvName.setTextSize(alphaTextSize)
                holder.tvApartment.setTextSize(alphaTextSize)
            }
            if (nameTextHeight != -1f) {
                utils.setViewSize(holder.ll1, -1f, nameTextHeight)
            }
            if (namePictureWidth != -1f) {
                utils.setViewSize(holder.ivUser, namePictureWidth, -1f)
            }
            holder.itemView.setOnClickListener {
                callBack?.invoke(displayList[position] as ItemData)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only header entries are Strings, so this matches what buildDisplayList inserts.
        return if (displayList[position] is String) TYPE_HEADER else TYPE_ITEM
    }

    override fun getItemCount(): Int = displayList.size

    // 更新数据（在UI线程调用）
    fun updateData(newContacts: ArrayList<Phonebook.ItemG>) {
        // Replaces the previous contacts instead of adding to them.
        contacts.clear()
        for(item in newContacts) contacts.add(ItemData(
            name = item.name, //名称
            type = item.type, //类型
            sipAccount = item.sipAccount, //SIP帐号
            number = item.number, //号码
            apartment = item.apartment, //房号
            sipAddr = item.sipAddr, //sip地址
            ipAddr = item.ipAddr, //ip地址
            pinyin = item.pinyin, //拼音
            groupId = item.groupId, //分组ID
            roomId = item.roomId,
            icon = item.icon, //图标
            speedEnable = item.speedEnable //快速呼叫设备
        ))
        buildDisplayList()  // 直接构建
        // A full refresh is used because the whole display list, headers included, was rebuilt.
        notifyDataSetChanged()
    }

    fun setAlphaTextSize(size: Float, height: Float, isNotify: Boolean, width: Float){
        this.alphaTextSize = size
        this.nameTextHeight = height
        this.namePictureWidth = width
        // With isNotify false, the new values only apply to rows bound later.
        if(isNotify) notifyDataSetChanged()
    }

    // 字母标题 ViewHolder
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvLetter: TextView = view.findViewById(R.id.tvLetter)
        fun bind(letter: String) {
            tvLetter.text = letter
        }
    }

    // 联系人项 ViewHolder
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.name1) // 联系人名
        val tvApartment: TextView = view.findViewById(R.id.room1) // 房号
        val ll1: LinearLayout = view.findViewById(R.id.ll1)
        /**
         * Nullable because the layout may not contain this view, in which case findViewById
         * returns null.
         */
        val ivUser: ImageView? = view.findViewById(R.id.ivUser)
        fun bind(contact: ItemData) {
            tvName.text = contact.name
            // When hideNo is 1, the room number is replaced by a dash for every contact.
            if(SysSpecial.contact.hideNo == 1){
                tvApartment.text = "—"
            }else {
                tvApartment.text = contact.apartment
            }
        }
    }
}
