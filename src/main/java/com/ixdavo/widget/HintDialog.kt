/*
 * A dialog that shows text given through setContent, with a close icon that runs cancelClick, if
 * set, and then dismisses. Its width is a fraction of the display width, and its height fits the
 * content.
 */
package com.ixdavo.widget

import android.app.Activity
import android.app.Dialog
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.ixdavo.panel.R
import com.ixdavo.v700.Model

class HintDialog(context: Activity) : Dialog(context, R.style.myDialog) {
    var cancelClick: (() -> Unit)? = null

    init {
        setContentView(R.layout.dialog_hint)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            // cancelClick runs before dismiss, so the dialog is still showing while it runs.
            cancelClick?.let { it1 -> it1() }
            dismiss()
        }
        // The back key and touches outside do not close it, so the close icon is the dialog's own
        // way to dismiss.
        setCancelable(false)

        val attributes = window!!.attributes
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        // For example, a display 1000 px wide gives 920 px when Model.isAndroid10() is true and
        // 730 px otherwise.
        attributes.width =
            (context.windowManager.defaultDisplay.width * if (Model.isAndroid10()) 0.92 else 0.73).toInt()
        window!!.attributes = attributes
    }

    /**
     * This works at any time after construction because init has already set the content view.
     */
    fun setContent(content: String) {
        findViewById<TextView>(R.id.tvContent).text = content
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
