/*
 * Joins a phonebook item's name, icon and number into one colon-separated text.
 */
package com.ixdavo.port

import com.ixdavo.misc.contacts.Phonebook

object SpeedDialDataKey : Function1<Phonebook.ItemG, CharSequence> {
  override fun invoke(itemG: Phonebook.ItemG): CharSequence {
    return "${itemG.name}:${itemG.icon}:${itemG.number}"
  }
}
