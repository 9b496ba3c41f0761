/*
 * Mutable phonebook entry whose nullable text fields default to empty strings and whose sync
 * defaults to 1.
 */
package com.ixdavo.cloud.sip

data class PhonebookItem(
    var build: String? = "",
    var unit: String? = "",
    var room: String? = "",
    var name: String? = "",
    var id: String? = "",
    var action: String? = "",
    var sync: Int = 1
)
