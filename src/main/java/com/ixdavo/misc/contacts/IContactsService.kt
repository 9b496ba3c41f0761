/*
 * Handlers that ContactsEvent binds to phonebook, speed dial, setup and group paths. Each one
 * takes the raw request body and reports its outcome through the callback, not a return value.
 */
package com.ixdavo.misc.contacts

import com.ixdavo.model.event.EventResult

interface IContactsService {
    fun contactsRead(body: String, resultAction: (EventResult) -> Unit)
    fun contactsWrite(body: String, resultAction: (EventResult) -> Unit)
    fun speeddialWrite(body: String, resultAction: (EventResult) -> Unit)
    fun contactsSetupRead(body: String, resultAction: (EventResult) -> Unit)
    fun contactsSetupWrite(body: String, resultAction: (EventResult) -> Unit)
    fun contactsGroupWrite(body: String, resultAction: (EventResult) -> Unit)
}
