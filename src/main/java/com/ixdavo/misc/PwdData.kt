/*
 * One access password, the relays it opens, and an electric lock flag.
 */
package com.ixdavo.misc

data class PwdData(
    var pwd: String,
    var relays: String,
    var electricLock: Int = 0 // 是否启用电锁
)
