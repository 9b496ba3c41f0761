/*
 * Callback run once relays are chosen for a recognized face: it hands the OSD data to the home
 * screen, shows the face-OK state, and then unlocks the chosen relays (converted back to string
 * form) and locks for that person.
 */
package com.ixdavo.model.access

import com.ixdavo.misc.OsdData
import com.ixdavo.misc.SysAccess
import com.ixdavo.model.person.PersonItem
import com.ixdavo.port.PortHomeActivity

internal class ProcessFaceCallback(private val osdData: OsdData, private val person: PersonItem) :
    (Array<String>, ArrayList<SysAccess.LockItem>) -> Unit {
    override fun invoke(selectRelays: Array<String>, electricLockList: ArrayList<SysAccess.LockItem>) {
        PortHomeActivity.osdData = osdData
        PortHomeActivity.showFaceOk()

        AccessHelper.processFaceUnlockHandle(
            AccessHelper.fromUnlockRelaysArr(selectRelays),
            person,
            electricLockList
        )
    }
}
