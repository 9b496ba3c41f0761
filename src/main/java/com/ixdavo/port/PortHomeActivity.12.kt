package com.ixdavo.port

import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.panel.BaseLabel

// HomeMenuSlot groups the three resource ids that describe a single home
// menu entry: its container, icon and text views.
class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {
    /**
     * Being a data class, slots holding the same three ids compare equal and hash alike.
     */
    private data class HomeMenuSlot(
        val containerId: Int,
        val iconId: Int,
        val textId: Int
    )

}
