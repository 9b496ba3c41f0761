/*
 * Holds card-reader and Wiegand settings as fields of two nested objects, filled from
 * sys_secret.xml when SysRFIC itself is first used and on each load. Save writes the fields back
 * into the loaded file. wiegandOutput sends one key as a message, using the current output bit
 * length and order.
 */
package com.ixdavo.misc

import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml

/**
 * Card and Wiegand reader settings, kept in /ixdavo/cfg/sys_secret.xml (OverseaMigrator moves the
 * legacy /sys/relays and /sys/wiegand_relays lists before load runs).
 */
object SysRFIC {
    const val URL = "/ixdavo/cfg/sys_secret.xml"

    const val CARD_MODE_COMPAT = 0
    const val CARD_MODE_ALL = 1
    const val CARD_DISPLAY_16 = 0
    const val CARD_DISPLAY_10 = 1
    const val CARD_ORDER_FORWARD = 0
    const val CARD_ORDER_BACK = 1
    /**
     * Wiegand frame lengths kept as the bit count itself, so the stored value is the number of
     * bits.
     */
    const val WIEGAND_MODE_26 = 26
    const val WIEGAND_MODE_34 = 34
    const val WIEGAND_MODE_58 = 58

    /** Card encryption on (1) or off (0); the same setting as card.mifareEnable. */
    @JvmField
    var mSecret = 0

    /**
     * Card reader settings. cardRelays is a ";"-separated relay list, as in the default "0;1".
     */
    object card {
        @JvmField var cardMode = 0
        @JvmField var cardOrder = CARD_ORDER_FORWARD
        @JvmField var cardDisplay = CARD_DISPLAY_16
        @JvmField var cardAuthEnable = 1
        @JvmField var cardRelays = "0;1"
        @JvmField var electricLock = 0
        @JvmField var mifareEnable = 0
        @JvmField var mifareSector = 0
        @JvmField var mifareBlock = 0
        @JvmField var mifareKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
    }

    /**
     * Input and output each have their own bit length and order; wiegandOutput uses only the
     * output pair.
     */
    object Wiegand {
        @JvmField var inputBits = WIEGAND_MODE_26
        @JvmField var inputOrder = CARD_ORDER_FORWARD
        @JvmField var outputBits = WIEGAND_MODE_26
        @JvmField var outputOrder = CARD_ORDER_FORWARD
        @JvmField var wiegandRelays = "0;1;2"
        @JvmField var electricLock = 0
    }

    /**
     * Runs when SysRFIC is first accessed. Touching only card or Wiegand does not trigger it,
     * because each nested object has its own initializer.
     */
    init {
        load()
    }

    @JvmStatic
    fun load() {
        val p = dxml()
        // On an unreadable file every field keeps its value and mSecret is not updated.
        if (!p.load(URL)) return
        // Each read passes the field's current value as the default, so the field itself is the
        // fallback for that node.
        card.cardMode = p.getInt("/sys/mode", card.cardMode)
        card.cardOrder = p.getInt("/sys/order", card.cardOrder)
        card.cardDisplay = p.getInt("/sys/display", card.cardDisplay)
        card.cardAuthEnable = p.getInt("/sys/auth_enable", card.cardAuthEnable)
        card.cardRelays = p.getText("/sys/card/relays", card.cardRelays)
        card.electricLock = p.getInt("/sys/card/electric_lock", card.electricLock)
        // The /sys/secret node feeds mifareEnable, which is copied into mSecret at the end of
        // load.
        card.mifareEnable = p.getInt("/sys/secret", card.mifareEnable)
        card.mifareSector = p.getInt("/sys/sector", card.mifareSector)
        card.mifareBlock = p.getInt("/sys/block", card.mifareBlock)
        card.mifareKey = p.getText("/sys/key", card.mifareKey)
        Wiegand.inputBits = p.getInt("/sys/wiegand_input/bits", Wiegand.inputBits)
        Wiegand.inputOrder = p.getInt("/sys/wiegand_input/order", Wiegand.inputOrder)
        Wiegand.wiegandRelays = p.getText("/sys/wiegand_input/open_relays", Wiegand.wiegandRelays)
        Wiegand.electricLock = p.getInt("/sys/wiegand_input/electric_lock", Wiegand.electricLock)
        Wiegand.outputBits = p.getInt("/sys/wiegand_output/bits", Wiegand.outputBits)
        Wiegand.outputOrder = p.getInt("/sys/wiegand_output/order", Wiegand.outputOrder)
        // mSecret changes only here, so setting card.mifareEnable alone leaves mSecret different
        // until the next load.
        mSecret = card.mifareEnable
    }

    @JvmStatic
    fun save() {
        val p = dxml()
        // Loads first so nodes not written below are kept. The result is not checked, so writing
        // goes ahead even on an unreadable file.
        p.load(URL)
        p.setInt("/sys/mode", card.cardMode)
        p.setInt("/sys/order", card.cardOrder)
        p.setInt("/sys/display", card.cardDisplay)
        p.setInt("/sys/auth_enable", card.cardAuthEnable)
        p.setText("/sys/card/relays", card.cardRelays)
        p.setInt("/sys/card/electric_lock", card.electricLock)
        // The saved value comes from mifareEnable, not from mSecret.
        p.setInt("/sys/secret", card.mifareEnable)
        p.setInt("/sys/sector", card.mifareSector)
        p.setInt("/sys/block", card.mifareBlock)
        p.setText("/sys/key", card.mifareKey)
        p.setInt("/sys/wiegand_input/bits", Wiegand.inputBits)
        p.setInt("/sys/wiegand_input/order", Wiegand.inputOrder)
        p.setText("/sys/wiegand_input/open_relays", Wiegand.wiegandRelays)
        p.setInt("/sys/wiegand_input/electric_lock", Wiegand.electricLock)
        p.setInt("/sys/wiegand_output/bits", Wiegand.outputBits)
        p.setInt("/sys/wiegand_output/order", Wiegand.outputOrder)
        p.save(URL)
    }

    /** Sends a keypad key ("0".."9", "*", "#") out on the Wiegand output. */
    @JvmStatic
    fun wiegandOutput(key: String) {
        // This dxml only builds the message body; no config file is written.
        val p = dxml()
        p.setText("/params/key", key)
        p.setInt("/params/bits", Wiegand.outputBits)
        p.setInt("/params/order", Wiegand.outputOrder)
        dmsg().to("/control/wiegand/output", p.toString())
    }
}
