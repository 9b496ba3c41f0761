/*
 * Maps every Int to a semicolon, whatever value it is given.
 */
package com.ixdavo.setup.user

private object SetupUserAddViewModelSetRelaySeparator : (Int) -> CharSequence {
            override fun invoke(it: Int) = ";"
        }
