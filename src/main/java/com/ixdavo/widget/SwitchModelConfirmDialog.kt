/*
 * Asks the user to confirm or cancel with two buttons and reports the choice to one optional
 * listener. The constructor inflates the layout, sizes the window like MyDialog (wrap height, 73%
 * or 92% width), then binds the buttons. Each button dismisses first and only then calls onOK or
 * onCancel; with no listener set, it just closes.
 */
package com.ixdavo.widget

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import com.ixdavo.panel.R
import com.ixdavo.v700.Model

class SwitchModelConfirmDialog : Dialog {

    private lateinit var btnCancel: Button2
    private lateinit var btnOK: Button2

    constructor(context: Activity) : super(context, R.style.myDialog) {
        setContentView(R.layout.dialog_switch_model_confirm)
        val params = getWindow()!!.getAttributes()
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        var width=0.73
        if (Model.isAndroid10())
            width=0.92
        params.width = (context.getWindowManager().getDefaultDisplay().width * width).toInt()
        getWindow()!!.setAttributes(params)
        // This must follow setContentView, since it looks up the buttons in that layout.
        findView()
    }

    private var mOnSwitchModelConfirmListener: OnSwitchModelConfirmListener? = null

    private fun findView() {
        btnCancel = findViewById<Button2>(R.id.btnCancel)
        btnOK = findViewById<Button2>(R.id.btnOK)

        btnCancel.setOnClickListener {
            dismiss()
            if (mOnSwitchModelConfirmListener != null) {
                mOnSwitchModelConfirmListener!!.onCancel()
            }
        }
        btnOK.setOnClickListener {
            dismiss()
            if (mOnSwitchModelConfirmListener != null) {
                mOnSwitchModelConfirmListener!!.onOK()
            }
        }
    }

    interface OnSwitchModelConfirmListener {
        fun onOK()
        fun onCancel()
    }

    fun setOnSwitchModelConfirmListener(onSwitchModelConfirmListener: OnSwitchModelConfirmListener) {
        // Replaces any earlier listener, because there is only one slot.
        mOnSwitchModelConfirmListener = onSwitchModelConfirmListener
    }
}
