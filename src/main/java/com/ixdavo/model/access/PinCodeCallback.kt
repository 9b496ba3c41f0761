/*
 * Callback run once relays and locks are chosen: it opens them for the PIN code with a null person
 * and the flag true, then shows a successful port result screen.
 */
package com.ixdavo.model.access

import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysTalk
import com.ixdavo.port.PortUnlockResultActivity

internal class PinCodeCallback(private val pinCode: String) :
    (Array<String>, ArrayList<SysAccess.LockItem>?) -> Unit {

    override fun invoke(selectRelays: Array<String>, electricLockList: ArrayList<SysAccess.LockItem>?) {
        AccessHelper.openRelayByPinCode(pinCode, AccessHelper.fromUnlockRelaysArr(selectRelays), null, true, electricLockList)
        PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, true, true)
    }
}
