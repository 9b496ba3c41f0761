/*
 * Adds one item to SysPhonebook. A 0 result triggers the phonebook-changed notification; any other
 * result is only logged.
 */
package com.ixdavo.model

import android.util.Log
import com.ixdavo.misc.SysPhonebook

suspend fun handleSysPhonebookCreate(name:String,sipAccount:Int,type:Int,number:String,apartment:String) {
    val data = SysPhonebook.Item(name, sipAccount, type, number, apartment)
    val result = SysPhonebook.addItem(data)
    if (result == 0) {
        ApiServiceImpl.notifyPhonebookChangedForApi()
    } else {
        Log.e("ApiServiceImpl", "phonebookListSettings create fail result=$result")
    }
}
