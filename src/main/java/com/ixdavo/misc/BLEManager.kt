/*
 * Caches the Bluetooth MAC address and version text read from /var/etc/bt_mac and /var/etc/bt.txt.
 * Before reading, it sends a chmod command as XML through dmsg to /upgrade/root/cmd and then
 * sleeps 500 ms. initBtMacAddress retries up to tryTimes, while the accessors make one
 * refreshBtVersionOnce attempt whenever their cached field is still empty. Fields are only
 * overwritten by non-empty reads, so once set they keep their value.
 */
package com.ixdavo.misc

import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml

object BLEManager {
    val TAG = BLEManager.javaClass.simpleName
    var btMac: String = ""
    var btVersion: String = ""




    /**
     * Returns the cached btMac at once when it is already set. Otherwise each pass sleeps, reads
     * both files and stops early once both fields are filled; an exception such as an interrupted
     * sleep ends the loop. The result is the last raw read of bt_mac, so it is empty if that final
     * read was empty, even when an earlier pass filled btMac. A tryTimes of 0 or less skips the
     * loop and returns "".
     */
    fun initBtMacAddress(tryTimes: Int = 1): String {
        if (btMac.isNotEmpty()) {
            LogUtils.e(TAG,"initBtMacAddress :" + btMac)
            return btMac
        }
        val xml: dxml
        xml = dxml()
        xml.setText("/params/cmd", "chmod 0777 /var/etc/bt_mac /var/etc/bt.txt &")
        dmsg().to("/upgrade/root/cmd", xml.toString())

        var mac:String = ""
        var vs: String = ""
        var count = 0

        while (count < tryTimes) {
            try {
                Thread.sleep(500)
                mac = SysTalk.readFileSafe("/var/etc/bt_mac")
                vs = SysTalk.readFileSafe("/var/etc/bt.txt")
                if(vs.isNotEmpty()){
                    btVersion = vs
                }
                if (mac.isNotEmpty()) {
                    btMac = mac
                }
                if (btMac.isNotEmpty() && btVersion.isNotEmpty()) {
                    break
                }
                count++
            } catch (e: Exception) {
                break
            }
        }
        LogUtils.e(TAG,"initBtMacAddress :" + mac + " " + btMac)
        LogUtils.e(TAG,"initBtMacAddress :" + vs + " " + btVersion)
        return mac
    }



    /**
     * Counts Bluetooth as supported once a MAC is known, making at most one refresh attempt per
     * call while it is empty.
     */
    fun supportBLE(): Boolean {
        if( btMac.isEmpty() ){
            refreshBtVersionOnce()
        }

        return btMac.isNotEmpty()
    }
    fun getBtMacUppercase() : String {
        if( btMac.isEmpty() ){
            refreshBtVersionOnce()
        }
        LogUtils.i(TAG,"getBtMacUppercase btMac ："+ btMac)
        return btMac.uppercase()
    }
    /**
     * Any exception is logged and swallowed, leaving both fields unchanged.
     */
    private fun refreshBtVersionOnce() {
        try {
            val xml = dxml().apply {
                setText("/params/cmd", "chmod 0777 /var/etc/bt_mac /var/etc/bt.txt &")
            }
            dmsg().to("/upgrade/root/cmd", xml.toString())

            Thread.sleep(500)

            val mac = SysTalk.readFileSafe("/var/etc/bt_mac")
            val vs = SysTalk.readFileSafe("/var/etc/bt.txt")

            // 更新内存缓存，后续走快速路径
            if (!mac.isNullOrEmpty()) btMac = mac
            if (!vs.isNullOrEmpty())  btVersion = vs

            LogUtils.e(TAG,"refreshBtVersionOnce :" + mac + " " + btMac  + " , " + vs + " " + btVersion)
        } catch (e: Exception) {
            LogUtils.e(TAG,"refreshBtVersionOnce error: " + e.message)
        }
    }

    fun getBtVersionCode(): String {
        LogUtils.i(TAG,"getBtVersionCode btVersion ："+ btVersion)
        if( btVersion.isEmpty() ){
            refreshBtVersionOnce()
            LogUtils.i(TAG,"refreshBtVersionOnce btVersion ："+ btVersion)
        }
        if( btVersion.isNotEmpty()){
            // Keeps only the text before the first space: "1.2.3 build5" gives "1.2.3", and text
            // without a space is returned whole.
            var vv = btVersion.split(" ")
            if( vv.size > 1 ){
                return vv[0]
            }
            return btVersion
        }
        return ""
    }



}
