/*
 * Holds one PageGridView page. bind casts the item view back to that grid and hands it the page's
 * contacts.
 */
package com.ixdavo.port.adapter

import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.widget.PageGridView

class SpeedDialHolder(view: PageGridView) : RecyclerView.ViewHolder(view) {
    fun bind(contacts: List<Phonebook.ItemG>) {
        (itemView as PageGridView).setContacts(contacts)
    }
}
