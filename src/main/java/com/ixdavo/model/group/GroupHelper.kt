/*
 * GroupHelper keeps the groups as id and name pairs in one shared in-memory list, read from an XML
 * file and written back to the same file after every change. loadGroups calls SysTalk.toSoftLink,
 * then pull-parses elements named d0, d1, d2 and so on, in that order, and appends each one to the
 * list. addGroup, editGroupById, deleteGroupById and deleteAllGroups change the list first and
 * then call saveGroups, which rewrites the whole file from the list. The other methods only read
 * the list.
 */
package com.ixdavo.model.group

import android.util.Xml
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.v700.LogUtils
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

/**
 * @desc GroupHelper 分组工具类
 */
object GroupHelper {

    const val GROUP_FILE_PATH = "/ixdavo/cfg/groups.xml"

    const val GROUP_FILE_PATH_HTTP_LINK = "/ixdavo/cfg/http/groups.xml"

    const val GROUP_FILE_PATH_WEB_READ = "/cfg/groups.xml"

    /**
     * 分组最大数200
     */
    const val GROUPS_MAX = 200

    /**
     * Shared by every method. getAllGroup hands out this same object, so a caller's changes to it
     * show up in the next saveGroups.
     */
    private var mGroupsList = ArrayList<GroupItem>()

    private val TAG = javaClass.simpleName

    /**
     * 读取xml
     */
    fun loadGroups() {
        SysTalk.toSoftLink(GROUP_FILE_PATH, GROUP_FILE_PATH_HTTP_LINK)
        var `is`: FileInputStream? = null
        try {
            val xmlPullParser: XmlPullParser = Xml.newPullParser()
            `is` = FileInputStream(GROUP_FILE_PATH)
            xmlPullParser.setInput(`is`, "UTF-8")
            var eventType: Int = xmlPullParser.eventType
            LogUtils.debug(TAG, "eventType" + eventType)
            // 分组节点依次命名为 d0、d1、d2 ...
            var index = 0
            var groupItem: GroupItem? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_DOCUMENT -> LogUtils.debug(TAG, "START_DOCUMENT")
                    XmlPullParser.START_TAG -> {
                        val tagName: String? = xmlPullParser.name
                        LogUtils.debug(TAG, "START_TAG " + tagName)
                        // Only the tag for the current index opens a group. After d0 closes, index
                        // is 1, so an element named d2 at that point is skipped, and its id and
                        // name children are ignored because groupItem is null.
                        if (tagName == "d$index") {
                            // The placeholders -1 and "" stay in place if the id or name child is
                            // missing.
                            groupItem = GroupItem(-1, "")
                        }
                        if (tagName == "id" && groupItem != null) {
                            val temp = xmlPullParser.nextText()
                            // toInt throws on text that is not a number. The outer catch then ends
                            // the load, and groups that closed before it stay in the list.
                            groupItem.id = temp.toInt()
                        }
                        if (tagName == "name" && groupItem != null) {
                            val temp = xmlPullParser.nextText()
                            groupItem.name = temp
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        LogUtils.debug(TAG, "END_TAG " + xmlPullParser.name)
                        // A group is added to the list only when its closing tag matches, and only
                        // then does index move on to the next name.
                        if ("d$index" == xmlPullParser.name) {
                            groupItem?.run { mGroupsList.add(this) }
                            groupItem = null
                            index++
                        }
                    }
                }
                eventType = xmlPullParser.next()
            }
            LogUtils.d(TAG, "readXml 1" + " size =" + mGroupsList.size)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e(TAG, "readXml异常：" + e.message)
        } finally {
            try {
                `is`?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * 写入xml
     */
    fun saveGroups(): Boolean {
        LogUtils.d(TAG, "writeXml 0")
        var saved = false
        var fos: FileOutputStream? = null
        var serializer: XmlSerializer? = null
        try {
            // Opening the stream empties the existing file, so a failure later in this method
            // leaves it partly written.
            fos = FileOutputStream(GROUP_FILE_PATH)
            serializer = Xml.newSerializer()
            serializer.setOutput(fos, "UTF-8")
            serializer.startDocument("UTF-8", true)
            serializer.startTag(null, "sys")
            serializer.startTag(null, "max")
            // max records the count, but loadGroups does not read it. Loading depends only on the
            // d-tag sequence.
            serializer.text(mGroupsList.size.toString())
            serializer.endTag(null, "max")
            // Tags are numbered from 0 in list order, which is the sequence that loadGroups
            // expects when it reads the file back.
            mGroupsList.forEachIndexed { index, it ->
                serializer.startTag(null, "d$index")
                serializer.startTag(null, "id")
                serializer.text(it.id.toString())
                serializer.endTag(null, "id")
                serializer.startTag(null, "name")
                serializer.text(it.name)
                serializer.endTag(null, "name")
                serializer.endTag(null, "d$index")
            }
            serializer.endTag(null, "sys")
            LogUtils.d(TAG, "writeXml 1")
            saved = true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            LogUtils.d(TAG, "writeXml数据导出异常：" + e.message)
        } finally {
            try {
                // The document is ended here in finally. If this step, the flush or the close
                // fails, saved is set back to false.
                serializer?.endDocument()
            } catch (e: IOException) {
                e.printStackTrace()
                saved = false
            }
            try {
                fos?.flush()
                fos?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
                saved = false
            }
        }
        return saved
    }

    /**
     * 是否已达到分组最大值
     */
    fun isGroupMax(): Boolean {
        // For example, with 200 groups this is already true, so a 201st group cannot be added.
        return mGroupsList.size >= GROUPS_MAX
    }

    /**
     * 新增分组
     * @return 保存状态  -3:保存失败  -2:分组数量达到最大  0:保存成功
     */
    fun addGroup(group: GroupItem): Int {
        if (isGroupMax()) {
            return PROCESS_GROUP_FAIL_MAX
        }
        mGroupsList.add(group)
        // If the save fails, the new group is removed again, so the in-memory list no longer
        // contains it.
        if (!saveGroups()) {
            mGroupsList.remove(group)
            return PROCESS_GROUP_FAIL_SAVE
        }
        return PROCESS_GROUP_SUCCESS
    }

    /**
     * 修改分组名称
     */
    fun editGroupById(id: Int, name: String) {
        // An unknown id changes nothing, but the file is still rewritten.
        mGroupsList.find { it.id == id }?.let { groupItem ->
            groupItem.name = name
        }
        saveGroups()
    }

    /**
     * 根据ID删除分组
     */
    fun deleteGroupById(id: Int) {
        LogUtils.e(TAG, "deleteGroupById0")
        mGroupsList.find { it.id == id }?.let { group ->
            LogUtils.e(TAG, "deleteGroupById1")
            // PersonHelper is given the group's id before the group is removed from the list.
            PersonHelper.dissolveGroupUser(group.id)
            mGroupsList.remove(group)
            LogUtils.e(TAG, "deleteGroupById2")
        }
        LogUtils.e(TAG, "deleteGroupById3")
        // This runs even when no group matched the id.
        saveGroups()
        LogUtils.e(TAG, "deleteGroupById4")
    }

    /**
     * 删除全部分组信息
     */
    fun deleteAllGroups() {
        mGroupsList.clear()
        saveGroups()
    }

    /**
     * 根据分组ID获取所在分组名称
     */
    fun getGroupNameById(groupId: Int): String {
        // An unknown id gives an empty name.
        val groupName = mGroupsList.find { it.id == groupId }?.name ?: ""
        return groupName
    }

    fun getAllGroup(): MutableList<GroupItem> {
        return mGroupsList
    }

}
