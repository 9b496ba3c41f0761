package com.ixdavo.model

import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml

/**
 * The 2-wire power-line modem: wire2_pwd is the network key (NMK) index chosen in setup, kept in
 * /ixdavo/cfg/mme.xml; the modem itself is asked over dmsg.
 */
object MMEUtil {
    const val URL = "/ixdavo/cfg/mme.xml"

    @JvmField var wire2_pwd = 0

    @JvmStatic
    fun load() {
        val p = dxml()
        if (p.load(URL)) wire2_pwd = p.getInt("/mme/wire2_pwd", 0)
    }

    @JvmStatic
    fun save() {
        val p = dxml()
        p.setInt("/mme/wire2_pwd", wire2_pwd)
        p.save(URL)
    }

    /** Asks the modem to take the network key of the given index. */
    @JvmStatic
    fun setNMK(index: Int) {
        val p = dxml()
        p.setInt("/params/nmk", index)
        dmsg().to("/control/mme/nmk", p.toString())
    }

    /** 1 once the modem holds the key of the given index, -2 (pending) while it holds another, -1 without an answer. */
    @JvmStatic
    fun isPwdAddrEqual(index: Int): Int {
        val req = dmsg()
        if (req.to("/control/mme/query", null) != 200 || req.mBody == null) return -1
        val nmk = dxml(req.mBody).getInt("/params/nmk", -1)
        return if (nmk == index) 1 else -2
    }

    @JvmStatic
    fun getMMEMac(): String {
        val req = dmsg()
        if (req.to("/control/mme/query", null) != 200 || req.mBody == null) return ""
        return dxml(req.mBody).getText("/params/mac", "")
    }
}
