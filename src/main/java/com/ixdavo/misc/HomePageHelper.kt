/*
 * Keeps the home page layout and its ordered page list in the shared mConfig, persisted as XML at
 * FILE_PATH. load reads the file and falls back to reset when the file cannot be loaded. reset
 * rebuilds the default pages and calls save, and stopFace also saves after it edits the list. save
 * writes mConfig.length entries from the list, so length must never exceed the list size.
 */
package com.ixdavo.misc

import android.util.Log
import com.ixdavo.v700.Model
import com.ixdavo.v700.dxml

object HomePageHelper {
    private const val TAG = "HomePageHelper"
    private const val FILE_PATH = "/ixdavo/cfg/homepage.xml"
    /**
     * Default page count is 3 on 907D models and 5 otherwise; it is also the fallback when the
     * file has no length key.
     */
    private var MAX = 5

    var mConfig = HomePageConfig()

    fun load() {
        if (Model.is907D()) {
            MAX = 3
        }
        mConfig.list.clear()
        val p = dxml()
        val b = p.load(FILE_PATH)
        if (b) {
            mConfig.layout = p.getInt("/params/layout", 0)
            mConfig.length = p.getInt("/params/length", MAX)
            val length = mConfig.length
            if (length > 0) {
                var i = 0
                do {
                    val index = i
                    i++
                    val item = HomePageItemConfig().apply {
                        // A missing type key defaults to the slot index, so slot 2 becomes type 2.
                        type = p.getInt("/params/list_${index}_type", index)
                        name = p.getText("/params/list_${index}_name", "")
                    }
                    mConfig.list.add(item)
                } while (i < length)
            }
            return
        }
        reset()
    }

    fun save() {
        val p = dxml().apply {
            setInt("/params/layout", mConfig.layout)
            setInt("/params/length", mConfig.length)
        }
        val length = mConfig.length
        if (length > 0) {
            var i = 0
            do {
                val index = i
                i++
                p.apply {
                    setInt("/params/list_${index}_type", mConfig.list[index].type)
                    setText("/params/list_${index}_name", mConfig.list[index].name)
                }
            } while (i < length)
        }
        p.save(FILE_PATH)
    }

    fun reset() {
        Log.e(TAG, "HomePageHelper reset")
        mConfig.layout = 0
        mConfig.list.clear()
        MAX = if (Model.is907D()) 3 else 5
        val count = MAX
        if (count > 0) {
            var index: Int
            var next = 0
            do {
                index = next
                next = index + 1
                // Each default page gets a type equal to its slot index, for example types 0, 1
                // and 2 on a 907D.
                val item = HomePageItemConfig(index, "")
                mConfig.list.add(item)
            } while (next < count)
        }
        mConfig.length = MAX
        save()
    }

    /**
     * Int flag that is 1 when layout is 4 and 0 otherwise.
     */
    fun isFace() = if (mConfig.layout == 4) 1 else 0

    fun stopFace() {
        for (item in mConfig.list) {
            if (item.type == 3) {
                // Removing inside the for loop works here only because the break ends the
                // iteration right after the change.
                mConfig.list.remove(item)
                mConfig.length--
                save()
                break
            }
        }
    }

    fun hasFacePage(): Boolean {
        if (SysSpecial.face.enable == 1) {
            for (item in mConfig.list) {
                if (item.type == 3) {
                    return true
                }
            }
        }
        return false
    }
}
