package com.ixdavo.widget

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import com.ixdavo.panel.R
import com.ixdavo.v700.Model

/** Dialog to type (or read) one card number for a user, on the MyDialog pattern. */
class AddCardDialog(context: Activity, type: Type) : Dialog(context, R.style.myDialog) {
    enum class Type {
        normal
    }

    private var okBlock: (() -> Unit)? = null

    /** The card number as typed. */
    val name: String
        get() = findViewById<EditText>(R.id.etName).text.toString()

    init {
        setContentView(R.layout.dialog_add_card_s617)
        findViewById<Button2>(R.id.btnOK).setOnClickListener { okBlock?.invoke() }
        findViewById<Button2>(R.id.btnCancel).setOnClickListener {
            cancel()
        }
        val params = window!!.attributes
        // Same width as MyDialog: 73% of the display, 92% on Android 10 models.
        params.width = (context.windowManager.defaultDisplay.width * if (Model.isAndroid10()) 0.92 else 0.73).toInt()
        window!!.attributes = params
    }

    /** OK keeps the dialog open; the block dismisses it once the card is accepted. */
    fun setOkClick(block: () -> Unit) {
        okBlock = block
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.txtTitle).text = title
    }

    fun setContent(content: String) {
        findViewById<TextView>(R.id.txtContent).text = content
    }

    fun setTvName(text: String) {
        findViewById<TextView>(R.id.tvName).text = text
    }

    fun setEtName(text: String) {
        val et = findViewById<EditText>(R.id.etName)
        et.setText(text)
        et.setSelection(et.text.length)
    }

    fun setOkBtnName(text: String) {
        findViewById<Button2>(R.id.btnOK).text = text
    }

    fun setCancelBtnName(text: String) {
        findViewById<Button2>(R.id.btnCancel).text = text
    }
}
