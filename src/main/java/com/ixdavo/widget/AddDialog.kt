package com.ixdavo.widget

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import com.ixdavo.panel.R
import com.ixdavo.v700.Model

/** The add/edit dialogs of one typed value (AddCardDialog, AddPwdDialog), on the MyDialog pattern. */
open class AddDialog(context: Activity, layout: Int) : Dialog(context, R.style.myDialog) {
    private var okBlock: (() -> Unit)? = null

    init {
        setContentView(layout)
        findViewById<Button2>(R.id.btnOK).setOnClickListener { okBlock?.invoke() }
        findViewById<Button2>(R.id.btnCancel).setOnClickListener { cancel() }
        val params = window!!.attributes
        // Same width as MyDialog: 73% of the display, 92% on Android 10 models.
        params.width = (context.windowManager.defaultDisplay.width * if (Model.isAndroid10()) 0.92 else 0.73).toInt()
        window!!.attributes = params
    }

    /** OK keeps the dialog open; the block dismisses it once the value is accepted. */
    fun setOkClick(block: () -> Unit) {
        okBlock = block
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.txtTitle).text = title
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
