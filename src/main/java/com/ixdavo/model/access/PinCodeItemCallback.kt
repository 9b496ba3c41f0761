/*
 * Callback invoked with the selected relay names and lock list: it converts the array with
 * fromUnlockRelaysArr, opens them for the PIN and its PersonItem with the flag false, then shows a
 * successful port result.
 */
package com.ixdavo.model.access

import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.person.PersonItem
import com.ixdavo.port.PortUnlockResultActivity

internal class PinCodeItemCallback(private val pinCode: String, private val item: PersonItem) :
    (Array<String>, ArrayList<SysAccess.LockItem>?) -> Unit {

    override fun invoke(selectRelays: Array<String>, electricLockList: ArrayList<SysAccess.LockItem>?) {
        AccessHelper.openRelayByPinCode(pinCode, AccessHelper.fromUnlockRelaysArr(selectRelays), item, false, electricLockList)
        PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, true, true)
    }
}
