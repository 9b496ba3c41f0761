package com.ixdavo.widget

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.ixdavo.panel.R

/** Dialog to type (or read) one card number for a user. */
class AddCardDialog(context: Activity, type: Type) : AddDialog(context, R.layout.dialog_add_card_s617) {
    enum class Type {
        normal
    }

    /** The card number as typed. */
    val name: String
        get() = findViewById<EditText>(R.id.etName).text.toString()

    fun setContent(content: String) {
        findViewById<TextView>(R.id.txtContent).text = content
    }

    fun setTvName(text: String) {
        findViewById<TextView>(R.id.tvName).text = text
    }
}
