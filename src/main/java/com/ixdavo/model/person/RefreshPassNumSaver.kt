/*
 * Callable object whose invocation saves the local person list through LocalPersonManager.
 */
package com.ixdavo.model.person

internal object RefreshPassNumSaver : () -> Unit {
    override fun invoke() {
        LocalPersonManager.save()
    }
}
