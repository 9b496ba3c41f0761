/*
 * Adds one contact to Phonebook. Only a 0 result from addItem triggers ApiServiceImpl's
 * phonebook-changed notification; any other code is just logged.
 */
package com.ixdavo.model

import android.util.Log
import com.ixdavo.misc.contacts.Phonebook

suspend fun handlePhonebookCreate(name:String,sipAccount:Int,type:Int,number:String,apartment:String,sipAddr:String,ipAddr:String) {
    val data = Phonebook.ItemG(name,sipAccount,type,number,0,apartment,sipAddr,ipAddr,"",0)
    val result = Phonebook.addItem(data)
    if (result == 0) {
        ApiServiceImpl.notifyPhonebookChangedForApi()
    } else {
        Log.e("ApiServiceImpl", "phonebookListSettings create touch fail result=$result")
    }
}
