/*
 * Single-method callback, usable as a lambda, reporting a tapped contact.
 */
package com.ixdavo.port.adapter

import com.ixdavo.misc.contacts.Phonebook

fun interface OnContactClickListener {
    fun onContactClick(item: Phonebook.ItemG)
}
