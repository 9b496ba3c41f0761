/*
 * Keeps the enrolled cards in a list held in memory, filled from cards.xml when the object is
 * first used. Verify and add match card numbers ignoring case, and save rebuilds the whole file
 * from the list.
 */
package com.ixdavo.misc

import com.ixdavo.v700.dxml

/**
 * The cards enrolled on the MCU models, kept in /ixdavo/cfg/cards.xml as /sys/max and
 * /sys/dN/{room,card,name,relay}.
 */
object SysCard {
    const val URL = "/ixdavo/cfg/cards.xml"

    private val cardList = ArrayList<CardData>()

    init {
        load()
    }

    fun load() {
        // Cleared first so a reload replaces the list; an unreadable file leaves it empty.
        cardList.clear()
        val p = dxml()
        if (!p.load(URL)) return
        // Reads entries d0 up to d(max-1); a missing /sys/max gives 0 and no cards.
        for (i in 0 until p.getInt("/sys/max", 0)) {
            cardList.add(
                CardData(
                    p.getText("/sys/d$i/room", "0"), p.getText("/sys/d$i/card", ""),
                    p.getText("/sys/d$i/name", ""), p.getInt("/sys/d$i/relay", 0)
                )
            )
        }
    }

    fun save() {
        // Starts from a new dxml rather than loading the file, so the file is rebuilt from the
        // list alone.
        val p = dxml()
        p.setInt("/sys/max", cardList.size)
        cardList.forEachIndexed { i, c ->
            p.setText("/sys/d$i/room", c.roomId)
            p.setText("/sys/d$i/card", c.card)
            p.setText("/sys/d$i/name", c.name)
            p.setInt("/sys/d$i/relay", c.relay)
        }
        p.save(URL)
    }

    /** Room id packed as building * 1000000 + unit * 10000 + floor * 100 + family. */
    fun getRoomId(b: Int, u: Int, f: Int, r: Int): String =
        (b.toLong() * 1000000 + u * 10000 + f * 100 + r).toString()

    /** The enrolled card, or null when unknown. */
    fun verify(card: String): CardData? = cardList.find { it.card.equals(card, ignoreCase = true) }

    fun add(data: CardData, save: Boolean) {
        // Removes every entry with the same number, ignoring case, so afterwards exactly one entry
        // holds it.
        cardList.removeAll { it.card.equals(data.card, ignoreCase = true) }
        cardList.add(data)
        if (save) save()
    }

    fun reset() {
        // Empties memory only; the file changes on the next save.
        cardList.clear()
    }
}
