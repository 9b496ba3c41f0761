/*
 * Shows a modal dialog for picking a parcel count for the given number and returns the chosen
 * count as text. The edit field starts at 1. The up and down buttons step it by one within 0 to
 * 99, and a text watcher enables or greys out those buttons after every change. OK hands the text
 * to okClick and Cancel calls cancelClick, and both close the dialog.
 */
package com.ixdavo.setup.delivery

import android.app.Activity
import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixdavo.panel.R
import com.ixdavo.utils.EditTextUtils
import com.ixdavo.widget.Button2

class DeliveryDialog(context: Activity, number: String): Dialog(context, R.style.myDialog) {
    init {
        setContentView(R.layout.dialog_delivery)
        EditTextUtils.hardenDialog(this)
        findViewById<TextView>(R.id.tvNum).text = context.getString(R.string.dialog_delivery_content1) + number
        // Starts the count at 1 and moves the cursor to the end of the text.
        findViewById<EditText>(R.id.etNum).setText("1")
        findViewById<EditText>(R.id.etNum).setSelection(findViewById<EditText>(R.id.etNum).text.length)
        findViewById<EditText>(R.id.etNum).addTextChangedListener(object :  TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Runs after every edit, including the setText calls from the step buttons. A value of
            // 0 or less disables the down button, and 99 or more disables the up button. Values in
            // between enable both. Empty text leaves the buttons as they were.
            override fun afterTextChanged(p0: Editable?) {
                val etTxt = findViewById<EditText>(R.id.etNum).text.toString()
                if (etTxt.isNotEmpty()){
                    val volume = etTxt.toInt()
                    if (volume <= 0) {
                        findViewById<ImageView>(R.id.ivNumDown).setImageResource(R.drawable.ic_input_del_gray)
                        findViewById<ImageView>(R.id.ivNumDown).isEnabled = false
                        findViewById<ImageView>(R.id.ivNumUp).setImageResource(R.drawable.ic_input_add)
                        findViewById<ImageView>(R.id.ivNumUp).isEnabled = true
                    } else if (volume >= 99) {
                        findViewById<ImageView>(R.id.ivNumDown).setImageResource(R.drawable.ic_input_del)
                        findViewById<ImageView>(R.id.ivNumDown).isEnabled = true
                        findViewById<ImageView>(R.id.ivNumUp).setImageResource(R.drawable.ic_input_add_gray)
                        findViewById<ImageView>(R.id.ivNumUp).isEnabled = false
                    } else {
                        findViewById<ImageView>(R.id.ivNumDown).setImageResource(R.drawable.ic_input_del)
                        findViewById<ImageView>(R.id.ivNumDown).isEnabled = true
                        findViewById<ImageView>(R.id.ivNumUp).setImageResource(R.drawable.ic_input_add)
                        findViewById<ImageView>(R.id.ivNumUp).isEnabled = true
                    }
                }
            }
        })

        // Decrements only while the value is above 0, so stepping stops at 0. For example, 1
        // becomes 0, and the watcher then disables this button.
        findViewById<ImageView>(R.id.ivNumDown).setOnClickListener {
            val etTxt = findViewById<EditText>(R.id.etNum).text.toString()
            if (etTxt.isNotEmpty()) {
                val volume = etTxt.toInt()
                if (volume > 0) {
                    findViewById<EditText>(R.id.etNum).setText((volume - 1).toString())
                    findViewById<EditText>(R.id.etNum).setSelection(findViewById<EditText>(R.id.etNum).text.length)
                }
            }
        }

        // Increments only below 99. For example, 98 becomes 99, and the watcher then greys out the
        // up button.
        findViewById<ImageView>(R.id.ivNumUp).setOnClickListener {
            val etTxt = findViewById<EditText>(R.id.etNum).text.toString()
            if (etTxt.isNotEmpty()) {
                val volume = etTxt.toInt()
                if (volume < 99) {
                    findViewById<EditText>(R.id.etNum).setText((volume + 1).toString())
                    findViewById<EditText>(R.id.etNum).setSelection(findViewById<EditText>(R.id.etNum).text.length)
                }
            }
        }

        // With an empty field nothing happens and the dialog stays open. Otherwise the raw text
        // goes to okClick before the dialog closes.
        findViewById<Button2>(R.id.btnOK).setOnClickListener {
            val parcelNum = findViewById<EditText>(R.id.etNum).text.toString()
            if (parcelNum.isNotEmpty()) {
                okClick?.invoke(parcelNum)
                dismiss()
            }
        }
        // Cancel always closes the dialog, calling cancelClick first if it is set.
        findViewById<Button2>(R.id.btnCancel).setOnClickListener {
            cancelClick?.invoke()
            dismiss()
        }
    }

    /**
     * This initializer runs after the init block, so the caller must assign these callbacks after
     * construction. The listeners read them at click time, so a later assignment still takes
     * effect.
     */
    var okClick: ((parcelNum: String) -> Unit)? = null
    var cancelClick: (() -> Unit)? = null
}
