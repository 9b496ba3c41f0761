/*
 * Shows speed-dial contacts as horizontal pages. Each page is a PageGridView of ROWS by COLUMNS
 * cells. setList slices the flat contact list into pages of six. Each page is handed to its holder
 * when bound. Taps from every grid go through onContactClickListener, which is read at click time,
 * so it can be set after the pages exist.
 */
package com.ixdavo.port.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.widget.PageGridView
import kotlin.math.min

private const val ROWS = 3
private const val COLUMNS = 2
/**
 * Six contacts per page.
 */
private const val ITEMS_PER_PAGE = ROWS * COLUMNS

class SpeedDialAdapter : RecyclerView.Adapter<SpeedDialHolder>() {

    var onContactClickListener: OnContactClickListener? = null
    private val mList = mutableListOf<List<Phonebook.ItemG>>()

    fun setList(pageCount: Int, list: List<Phonebook.ItemG>) {
        mList.clear()
        // With 14 contacts and pageCount 3, the pages are [0,6), [6,12) and [12,14). subList needs
        // start to be at most list.size, so pageCount must not exceed the number of pages the list
        // fills. The pages are views onto the caller's list.
        if (pageCount > 0) {
            var index = 0
            do {
                val start = index * ITEMS_PER_PAGE
                mList.add(list.subList(start, min(start + ITEMS_PER_PAGE, list.size)))
            } while (++index < pageCount)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedDialHolder =
        SpeedDialHolder(
            PageGridView(
                parent.context,
                ROWS,
                COLUMNS,
                OnContactClickListener { onContactClickListener?.onContactClick(it) }).apply {
                layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            })

    override fun getItemCount(): Int = mList.size

    override fun onBindViewHolder(holder: SpeedDialHolder, position: Int) {
        holder.bind(mList[position])
    }
}
