/*
 * Routes web UI request paths to contacts service handlers. setup fills a path-to-handler map, and
 * process looks up the path and hands over the body and result callback. setup must run before
 * process, or every lookup misses.
 */
package com.ixdavo.misc.contacts

import android.util.ArrayMap
import com.ixdavo.model.event.EventResult

object ContactsEvent {
    private const val TAG = "ContactsEvent"
    /**
     * Keys are request paths and values are handler references taking the body and result
     * callback.
     */
    var evenMap = ArrayMap<String, (String, (EventResult) -> Unit) -> Any>()

    fun setup(
    ) {
        setup(ContactsServiceImpl)
    }

    private fun setup(
        service: IContactsService
    ) {
        evenMap["/ui/web/phonebook/read"] = service::contactsRead
        evenMap["/ui/web/phonebook/write"] = service::contactsWrite
        evenMap["/ui/web/speeddial/write"] = service::speeddialWrite
        evenMap["/ui/web/phonebook_setup/read"] = service::contactsSetupRead
        evenMap["/ui/web/phonebook_setup/write"] = service::contactsSetupWrite
        evenMap["/ui/web/phonebook_group/write"] = service::contactsGroupWrite
    }

    fun process(
        url: String,
        body: String,
        resultAction: (EventResult) -> Unit
    ): Boolean {
        // Yields true only when a handler is registered for url, since the Unit result of a
        // handler is never null.
        return evenMap[url]?.invoke(body, resultAction) != null
    }
}
