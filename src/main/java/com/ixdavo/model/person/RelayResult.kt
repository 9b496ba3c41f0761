/*
 * Holds the relay and electric-lock results, with an optional list of lock items.
 */
package com.ixdavo.model.person

import com.ixdavo.misc.SysAccess

data class RelayResult(val relays: String?, val electricLock: String?, val electricLockList: ArrayList<SysAccess.LockItem>? = null)
