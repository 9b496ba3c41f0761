/*
 * Suspends the caller for 200 ms, then closes the owner's keyboard.
 */
package com.ixdavo.setup.user

import com.ixdavo.v700.KeyboardUtil
import kotlinx.coroutines.delay

suspend fun closeKeyboardLater(owner:PortSetupUserAddLabel) {
        delay(200)
        KeyboardUtil.closeKeyboard(owner)
}
