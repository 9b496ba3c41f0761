/*
 * Keeps face records in a fixed array of 100000 slots, where only indices below mMax are live, and
 * persists them as one "id-name-uid" text line per record. insert, rm and reset change the array
 * and stamp mSaveTs. process writes the file through save once that stamp is at least two seconds
 * old, so changes reach disk only if process is called periodically. load empties the array and
 * rebuilds it by passing each file line to loadCard. All lookups scan the live range linearly.
 */
package com.ixdavo.misc

import com.ixdavo.v700.LogUtils
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import java.util.StringTokenizer
import kotlin.math.abs

object SysFace {
    private const val MAX = 100000
    private const val url: String = "/ixdavo/cfg/sys_face.xml"

    private var mSaveTs: Long = 0
    private val mData = arrayOfNulls<FaceData>(MAX) //保存映射关系
    /**
     * Count of live entries; slots at or above it may still hold old references and are ignored by
     * every reader.
     */
    private var mMax = 0                         //数据最大索引


    /**
     * Appends at index mMax; when the array is full the record is dropped and no save is
     * scheduled.
     */
    fun insert(data: FaceData) {
        if (mMax >= MAX) {
            return
        }
        mSaveTs = System.currentTimeMillis()
        mData[mMax] = data
        mMax++
    }

    fun rm(id: Int) {
        if (mMax > 0) {
            for (x in 0 until mMax) {
                if ((mData[x] != null) && (mData[x]!!.id == id)) {
                    // Swap-remove: the last live entry moves into the freed slot, so order is not
                    // kept and only the first match goes. Example: ids [5,7,9], rm(5) gives mMax 2
                    // and [9,7].
                    mMax--                      //找到一个匹配，把数据删除掉
                    mData[x] = mData[mMax]
                    mSaveTs = System.currentTimeMillis()
                    return
                }
            }
        }
    }

    /**
     * Only shrinks the live range; stamping mSaveTs makes the next due process write an empty
     * file.
     */
    fun reset() {
        mMax = 0
        mSaveTs = System.currentTimeMillis()
    }

    /**
     * Matches on the same id field as getDataById but returns only the first hit, or null.
     */
    fun getDataByFaceId(faceId: Int): FaceData? {
        if (mMax > 0) {
            for (x in 0 until mMax) {
                if ((mData[x] != null) && (mData[x]!!.id == faceId)) {
                    return mData[x]
                }
            }
        }

        return null
    }

    /**
     * Returns a new list of every match, empty when none.
     */
    fun getDataById(id: Int): ArrayList<FaceData> {
        val lis = ArrayList<FaceData>()
        if (mMax > 0) {
            for (x in 0 until mMax) {
                if ((mData[x] != null) && (mData[x]!!.id == id)) {
                    lis.add(mData[x]!!)
                }
            }
        }
        return lis
    }

    // Counts the entries with the given id
    fun getIndex(id: Int): Int {
        var num = 0
        if (mMax > 0) {
            for (x in 0 until mMax) {
                if ((mData[x] != null) && (mData[x]!!.id == id)) {
                    num++
                }
            }
        }
        return num
    }


    /**
     * Overwrites the file from scratch, leaving it empty when mMax is 0; fd.sync pushes the bytes
     * to storage before close. Errors are printed and swallowed.
     */
    fun save() {
        try {
            val out = FileOutputStream(url)
            if (mMax > 0) {
                for (x in 0 until mMax) {
                    val data = mData[x]!!
                    val info = String.format(
                        Locale.ENGLISH,
                        "%d-%s-%d\n",
                        data.id,
                        data.name,
                        data.uid
                    )
                    out.write(info.toByteArray())
                }
            }
            out.flush()
            out.fd.sync()
            out.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // Saves pending changes once they are at least 2 seconds old
    fun process() {
        // Zero means no change is pending.
        if (mSaveTs == 0L) {
            return
        }
        // abs also covers a clock set backwards. Example: change at 1000 ms, process at 2500
        // returns, at 3000 saves.
        if (abs(System.currentTimeMillis() - mSaveTs) < 2000) {
            return
        }
        // Cleared before saving, so a failed save is not retried until the next change.
        mSaveTs = 0
        save()
    }

    /**
     * Parses one "id-name-uid" line, e.g. "3-abc-12" becomes FaceData(3, "abc", 12); tokens after
     * the third are ignored. Lines with fewer tokens or non-numeric id or uid are printed and
     * skipped with mMax unchanged.
     */
    fun loadCard(s: String) {
        if (mMax >= MAX) {
            return
        }
        try {
            val c = StringTokenizer(s, "-")
            val id = c.nextToken().toInt()
            val name = c.nextToken()
            val uid = c.nextToken().toInt()

            mData[mMax] = FaceData(id, name, uid)

            mMax++
        } catch (e: NoSuchElementException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Nulls every slot first; a missing file leaves the store empty and is only logged. mSaveTs is
     * untouched, so loading schedules no save.
     */
    fun load() {
        mMax = 0
        for (x in 0 until MAX) {
            mData[x] = null
        }
        try {
            val inp = FileInputStream(url)
            val r = BufferedReader(InputStreamReader(inp))
            var s: String? = ""
            while ((r.readLine().also { s = it }) != null) {
                loadCard(s!!)
            }
            r.close()
            inp.close()
        } catch (e: Exception) {
            LogUtils.e("misc", "SysFace:${e.message}")
        }
    }

}
