package com.ixdavo.misc.contacts

import com.ixdavo.model.group.GroupItem
import com.ixdavo.v700.dxml

/**
 * The phonebook groups, kept in /ixdavo/cfg/phonebook_groups.xml as /sys/max and /sys/dN/{id,name}.
 */
object PhonebookG {
    const val URL = "/ixdavo/cfg/phonebook_groups.xml"
    const val GROUPS_MAX = 200

    val groupsList = ArrayList<GroupItem>()

    init {
        load()
    }

    fun load() {
        groupsList.clear()
        val p = dxml()
        if (!p.load(URL)) return
        for (i in 0 until p.getInt("/sys/max", 0)) {
            groupsList.add(GroupItem(p.getInt("/sys/d$i/id", 0), p.getText("/sys/d$i/name", "")))
        }
    }

    fun save() {
        val p = dxml()
        p.setInt("/sys/max", groupsList.size)
        groupsList.forEachIndexed { i, g ->
            p.setInt("/sys/d$i/id", g.id)
            p.setText("/sys/d$i/name", g.name)
        }
        p.save(URL)
    }

    /** With one group or none the phonebook is shown as a flat list. */
    fun isSingleGroup(): Boolean = groupsList.size <= 1

    fun hasGroupId(id: Int): Boolean = groupsList.any { it.id == id }

    /** 0 when added, -2 when the list is full. */
    fun addGroup(group: GroupItem): Int {
        if (groupsList.size >= GROUPS_MAX) return -2
        groupsList.add(group)
        save()
        return 0
    }

    fun editGroupById(id: Int, name: String) {
        groupsList.find { it.id == id }?.name = name
        save()
    }

    fun deleteGroupById(id: Int) {
        groupsList.removeAll { it.id == id }
        save()
    }
}
