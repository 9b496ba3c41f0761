/*
 * A contacts store that can load and save, with each call reporting a Boolean result.
 */
package com.ixdavo.misc.contacts

interface IContactManager {
    fun load(): Boolean
    fun save(): Boolean
}
