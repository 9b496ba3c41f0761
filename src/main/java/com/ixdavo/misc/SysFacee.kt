/*
 * Keeps user records in memory and mirrors each as its own XML file under /ixdavo/data/user/,
 * named by the record's id. load rebuilds the array from those files, add appends a record and
 * writes its file at once, and clear drops the list, sends a clear message and deletes the user
 * and face directories. mMax marks how many slots of the array are live.
 */
package com.ixdavo.misc

import android.util.Log
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.utils
import java.io.File
import java.io.IOException

object SysFacee {

    private const val MAX = 100000
    var mMax = 0
    private val mData = arrayOfNulls<FaceeData>(MAX) //保存映射关系
    private const val path = "/ixdavo/data/user/"

    fun load() {
        mMax = 0
        //遍历/ixdavo/data/user目录，加载所有用户信息
        val folder = File(path)
        // A missing directory is created and load returns with no entries.
        if (!folder.exists() || !folder.isDirectory) {
            Log.e("SysFacee", "/ixdavo/data/user 目录不存在")
            folder.mkdir()
            return
        }
        val files = folder.listFiles()
        //将所有用户信息添加到列表
        for (file in files) {
            if (file.isFile) {
                val name = file.name
                // File names must be "<number>.xml"; any other name throws NumberFormatException
                // out of load, keeping the entries read so far. Files dxml fails to load are
                // skipped.
                val id = Integer.parseInt(name.replace(".xml", ""))
                val xml = dxml()
                val b = xml.load(file.path)
                if (b) {
                    mData[mMax] = FaceeData(
                        id,
                        xml.getText("/sys/identity", ""),
                        xml.getText("/sys/name", ""),
                        xml.getInt("/sys/sex", 0),
                        xml.getText("/sys/remark", "")
                    )
                    mMax++
                }
            }
        }
    }

    data class FaceeData(
        var id: Int,
        var identity: String,
        var name: String,
        var sex: Int,
        var remark: String
    )

    fun getDataById(id: Int): FaceeData? {
        if (mMax > 0) {
            for (x in 0 until mMax) {
                if ((mData[x] != null) && (mData[x]!!.id == id)) {
                    return mData[x]
                }
            }
        }
        return null
    }

    /**
     * Returns the backing array itself, so callers must stop at mMax.
     */
    fun getData(): Array<FaceeData?> {
        return mData
    }

    /**
     * Slots are not nulled; only mMax resets.
     */
    fun clear() {
        mMax = 0
        dmsg().to("/face/local/clear", null)
        utils.deleteDirectory(path)
        utils.deleteDirectory("/ixdavo/data/face/")
    }

    @Throws(IOException::class)
    fun add(faceeData: FaceeData) {
        val folder = File(path)
        // When the directory is missing, it is created and this entry is then added; if it cannot
        // be created, this entry is not added.
        if (!folder.exists() || !folder.isDirectory) {
            if (!folder.mkdir()) return
        }
        // The entry is in memory before the file is written, so an IOException from createNewFile
        // or save leaves memory and disk out of step. Adding an existing id appends a second entry
        // and overwrites its file.
        mData[mMax] = faceeData
        mMax++
        val filePath = path + faceeData.id + ".xml"
        val file = File(filePath)
        file.createNewFile()
        val xml = dxml()
        xml.setText("/sys/identity", faceeData.identity)
        xml.setText("/sys/name", faceeData.name)
        xml.setText("/sys/remark", faceeData.remark)
        xml.setInt("/sys/sex", faceeData.sex)
        xml.save(filePath)
    }
}
