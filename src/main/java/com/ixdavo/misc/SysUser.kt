/*
 * Keeps an in-memory list of user groups read from an XML config and writes the whole list back to
 * that file after each change. load rebuilds the list from the file. add, modify, deleteUser and
 * the card and face methods edit entries by group and user index and then call save, which
 * rewrites every group. Face changes also send XML parameter messages through dmsg to the face
 * service paths. verify scans all users for a matching card or face id.
 */
package com.ixdavo.misc

import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import java.io.File

object SysUser {
    private val url = "/ixdavo/cfg/sys_user.xml"
    private val faceUrl = "/ixdavo/data/face/sys_user.xml"
    /**
     * A group's position in this list is the group number used in the XML paths, so removing a
     * group renumbers every later group on the next save.
     */
    private val mGroup = arrayListOf<GroupData>()

    fun load() {
        val xml = dxml()
        // If the file does not load, the current list is kept unchanged; otherwise the list is
        // cleared and rebuilt from scratch.
        if (xml.load(url)) {
            mGroup.clear()
            val groupTotal = xml.getInt("/user/total", 0)
            if (groupTotal > 0) {
                // Groups are appended in order, so mGroup[g] is always the group just added for
                // index g.
                repeat(groupTotal) { g ->
                    mGroup.add(GroupData(arrayListOf()))
                    val userTotal = xml.getInt("/user/group$g/total", 0)
                    if (userTotal > 0) {
                        repeat(userTotal) { u ->
                            mGroup[g].userList.add(
                                UserData(
                                    xml.getText("/user/group$g/user$u/room", ""),
                                    xml.getText("/user/group$g/user$u/name", ""),
                                    // relays are kept as one comma-separated string
                                    xml.getText("/user/group$g/user$u/relay0", "1") + "," +
                                        xml.getText("/user/group$g/user$u/relay1", "0") + "," +
                                        xml.getText("/user/group$g/user$u/relay2", "0"),
                                    xml.getText("/user/group$g/user$u/card", ""),
                                    xml.getText("/user/group$g/user$u/face0", ""),
                                    xml.getText("/user/group$g/user$u/face1", ""),
                                    xml.getText("/user/group$g/user$u/face2", ""),
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies id, name, relays and cardId into the stored user and leaves its face paths as they
     * are.
     */
    fun modify(group: Int, index: Int, user: UserData) {
        mGroup[group].userList[index].id = user.id
        mGroup[group].userList[index].name = user.name
        mGroup[group].userList[index].relays = user.relays
        mGroup[group].userList[index].cardId = user.cardId
        save(group)
    }

    /**
     * Records the face path first, which also saves the file, and then notifies the face service.
     */
    fun addFace(group: Int, index: Int, faceIndex: Int, url: String, id: String) {
        setFaceUrl(group, index, faceIndex, url, id)

        // Two messages go out in this order: the image registration to /face/ex/jpeg, then a
        // feature request with mode 1 for the same id and face slot.
        var xml = dxml()
        val msg = dmsg()
        xml.setText("/params/id", id)
        xml.setInt("/params/uid", faceIndex)
        xml.setInt("/params/rid", 0)
        xml.setInt("/params/black", 0)
        xml.setText("/params/url", url)
        msg.to("/face/ex/jpeg", xml.toString())

        xml = dxml()
        xml.setInt("/params/mode", 1)
        xml.setText("/params/id", id)
        xml.setInt("/params/index", faceIndex)
        msg.to("/face/user/fea", xml.toString())
    }

    fun setFaceUrl(group: Int, index: Int, faceIndex: Int, url: String, id: String) {
        // faceIndex 0, 1 and 2 map to fields face1, face2 and face3, which are saved as XML keys
        // face0, face1 and face2. Any other index changes no face but still sets the id and saves.
        // The /var/ prefix is stripped, so /var/face/a.jpg is stored as face/a.jpg.
        when (faceIndex) {
            0 -> {
                mGroup[group].userList[index].face1 = url.removePrefix("/var/")
            }

            1 -> {
                mGroup[group].userList[index].face2 = url.removePrefix("/var/")
            }

            2 -> {
                mGroup[group].userList[index].face3 = url.removePrefix("/var/")
            }
        }
        mGroup[group].userList[index].id = id
        save(group)
    }

    fun deleteCardById(id: String) {
        LogUtils.e("SysUser","id:$id")
        // Every user whose id matches loses its card, not only the first one.
        mGroup.forEach { it.userList.forEach{
            LogUtils.e("SysUser","id:$id"+"+ iteId:"+ it.id)
            if(it.id == id){
                it.cardId = ""
            }

        } }
        save(0)
    }

    fun clearCard() {
        mGroup.forEach { it.userList.forEach{ it.cardId = "" } }
        save(0)
    }

    /**
     * Removes the stored jpeg for this slot, tells the face service to drop it, and then clears
     * the slot by storing an empty path.
     */
    fun delete(group: Int, index: Int, faceIndex: Int) {
        val xml = dxml()
        val file = File("/ixdavo/data/face/group${group}_user${index}_${faceIndex}.jpg")
        if (file.exists()) {
            file.delete()
        }
        val msg = dmsg()
        xml.setText("/params/id", mGroup[group].userList[index].id)
        xml.setInt("/params/uid", faceIndex)
        msg.to("/face/ex/del", xml.toString())

        setFaceUrl(group, index, faceIndex, "", mGroup[group].userList[index].id)
    }

    fun verifyCard(cardId: String): UserData? {
        return verify(cardId = cardId)
    }

    fun verifyFace(faceId: String): UserData? {
        return verify(faceId = faceId)
    }

    /**
     * Returns the first user, in group order and then list order, whose card or id matches. An
     * empty argument never matches, so calling with both defaults returns null.
     */
    fun verify(cardId: String = "", faceId: String = ""): UserData? {
        mGroup.forEach {
            it.userList.forEach { user ->
                if ((cardId.isNotEmpty() && user.cardId == cardId) ||
                    (faceId.isNotEmpty() && user.id == faceId)
                ) {
                    return user
                }
            }
        }
        return null
    }

    fun add(group: Int, user: UserData) {
        LogUtils.e("SysUser","group:$group"+" mGroup:"+mGroup.size)
        // Only one group is appended here, so group must be at most the current size. With size 1,
        // group 1 creates a new group, while group 3 throws on the next line.
        if (mGroup.size <= group) {
            mGroup.add(GroupData(arrayListOf()))
        }
        mGroup[group].userList.add(user)
        save(group)
    }

    fun save(group: Int) {
        val fi = File(url)
        fi.createNewFile()
        val xml = dxml()
        LogUtils.e("SysUser",mGroup.toString())
        xml.setInt("/user/total", mGroup.size)
        repeat(mGroup.size) { g ->
            xml.setText("/user/group$g/name", "test")
            xml.setInt("/user/group$g/total", mGroup[g].userList.size)
            repeat(mGroup[g].userList.size) { user ->
                xml.setText("/user/group$g/user${user}/room", mGroup[g].userList[user].id)
                xml.setText("/user/group$g/user${user}/name", mGroup[g].userList[user].name)
                xml.setText("/user/group$g/user${user}/card", mGroup[g].userList[user].cardId)
                // relays must hold at least three comma-separated values. "1,0,0" fills relay0 to
                // relay2, while a string with fewer parts throws on the index.
                val relays = mGroup[g].userList[user].relays.split(",").toTypedArray()
                xml.setText("/user/group$g/user${user}/relay0", relays[0])
                xml.setText("/user/group$g/user${user}/relay1", relays[1])
                xml.setText("/user/group$g/user${user}/relay2", relays[2])
                xml.setText("/user/group$g/user${user}/face0", mGroup[g].userList[user].face1)
                xml.setText("/user/group$g/user${user}/face1", mGroup[g].userList[user].face2)
                xml.setText("/user/group$g/user${user}/face2", mGroup[g].userList[user].face3)
            }
        }
        xml.save(url)
    }

    fun deleteUser(group_index: Int, user_index: Int) {
        // Removing the last user of a group also removes the group, which shifts every later group
        // index down by one.
        mGroup[group_index].userList.removeAt(user_index)
        if(mGroup[group_index].userList.isEmpty()){
            mGroup.removeAt(group_index)
        }
        save(group_index)
    }
}
