/*
 * Shows a fixed-style dialog whose layout and buttons depend on Type: a message with OK, a
 * selectable list, or a form with apartment and name fields. The constructor inflates the layout
 * for the type, wires OK to okClick and Cancel to cancelClick, then sizes the window from the
 * display. In list mode, listdata and delList are the same objects given to AdapterRv; setListData
 * refills them, and OK copies the chosen items into delData before okClick runs. In list and
 * register modes OK starts disabled and gray.
 */
package com.ixdavo.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.CardData
import com.ixdavo.panel.R
import com.ixdavo.utils.EditTextUtils
import com.ixdavo.v700.Constants
import com.ixdavo.v700.Model

class MyDialog(context: Activity, type: Type) : Dialog(context, R.style.myDialog) {
    enum class Type {
        normal,
        register,
        list
    }

    val types: Type
    var adapterRv: AdapterRv? = null
    val listdata = ArrayList<CardData>()
    private val delDataList = ArrayList<CardData>()
    val delList = ArrayList<Boolean>()
    /**
     * Read-only view of the items copied at OK in list mode; it is emptied only by setListData.
     */
    val delData: List<CardData>
        get() = delDataList

    var okClick: (() -> Unit)? = null
    var cancelClick: (() -> Unit)? = null

    init {
        types = type
        when (type) {
            Type.normal -> {
                setContentView(R.layout.dialog_my_s617)
                // No OK handler here dismisses the dialog, so the okClick callback must do that if
                // it is wanted.
                findViewById<Button2>(R.id.btnOK) .setOnClickListener { okClick?.invoke() }
            }
            Type.list -> {
                // The adapter is built before the layout exists; its callback looks up btnOk only
                // when it fires, which is after setContentView.
                initRvList()
                setContentView(R.layout.dialog_list)
                findViewById<Button2>(R.id.btnOk) .setOnClickListener {
                    // Each returned value is used as an index into listdata; for example, indices
                    // 0 and 2 of a three-item list copy the first and third items.
                    val it = adapterRv!!.getSelectItem()
                    for (i in it) {
                        delDataList.add(listdata[i])
                    }
                    okClick?.invoke()
                }
                findViewById<Button2>(R.id.btnOk).setEnabled(false)
                findViewById<Button2>(R.id.btnOk).setTextColor(Color.GRAY);
                findViewById<RecyclerView>(R.id.dialog_rv).setLayoutManager(LinearLayoutManager(context))
                findViewById<RecyclerView>(R.id.dialog_rv).setAdapter(adapterRv)
            }
            Type.register -> {
                if (Constants.isLayoutRtl(context))
                    setContentView(R.layout.dialog_mm_right_s617)
                else
                    setContentView(R.layout.dialog_mm_s617)

                EditTextUtils.hardenDialog(this)
                findViewById<Button2>(R.id.btnOK).setOnClickListener {
                    okClick?.invoke()
                }
                findViewById<Button2>(R.id.btnOK).setEnabled(false)
                findViewById<Button2>(R.id.btnOK).setTextColor(Color.GRAY);
                findViewById<EditText>(R.id.etApartment).addTextChangedListener(object :
                    TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    // OK follows the apartment field: typing one character enables it in white,
                    // and deleting back to empty disables it in gray.
                    override fun afterTextChanged(s: Editable?) {
                        if (s == null || s.isEmpty()) {
                            findViewById<Button2>(R.id.btnOK).setEnabled(false)
                            findViewById<Button2>(R.id.btnOK).setTextColor(Color.GRAY);
                        } else {
                            findViewById<Button2>(R.id.btnOK).setEnabled(true)
                            findViewById<Button2>(R.id.btnOK).setTextColor(Color.WHITE);
                        }
                    }

                })
            }
        }
        // Cancel runs its callback first and then always dismisses, unlike OK.
        findViewById<Button2>(R.id.btnCancel).setOnClickListener {
            cancelClick?.invoke()
            dismiss() }
        // The back key and outside touches cannot close the dialog, so Cancel or the caller must.
        setCancelable(false)

        val params = window!!.attributes
        if (type== Type.list) {
            // List dialogs take 60% of the display height, for example 768 px on a 1280-px
            // display; the other types wrap their content.
            params.height = (context.getWindowManager().getDefaultDisplay().height * 0.6).toInt()
        }else{
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // Width is 73% of the display, or 92% when Model.isAndroid10() is true: 584 or 736 px on
        // an 800-px display.
        var width=0.73
        if (Model.isAndroid10())
            width=0.92
        params.width = (context.getWindowManager().getDefaultDisplay().width * width).toInt();
        window!!.attributes = params
    }

    private fun initRvList() {
        clearList()
        // A fresh adapter is bound to the same listdata and delList objects; its Int callback
        // enables OK when the value is nonzero and disables it on zero.
        adapterRv = AdapterRv(
            listdata,
            delList
        ) {
            if (it != 0) {
                findViewById<Button2>(R.id.btnOk).setEnabled(true)
                findViewById<Button2>(R.id.btnOk).setTextColor(Color.WHITE);
            } else {
                findViewById<Button2>(R.id.btnOk).setEnabled(false)
                findViewById<Button2>(R.id.btnOk).setTextColor(Color.GRAY);
            }
        }
    }

    private fun clearList() {
        listdata.forEach {
            it.isSelected = false;
        }
    }

    fun setListData(list: ArrayList<CardData>) {
        listdata.clear()
        delDataList.clear()
        initRvList()
        delList.clear()
        listdata.addAll(list)
        // One false flag is added per item, so delList stays parallel to listdata; an empty list
        // gives the empty range 0..-1 and no flags.
        for (i in 0..list.size - 1) {
            delList.add(false)
        }
        findViewById<Button2>(R.id.btnOk).setEnabled(false)
        findViewById<Button2>(R.id.btnOk).setTextColor(Color.GRAY);
        // The adapter is attached and refreshed only when the layout contains dialog_rv.
        if (findViewById<RecyclerView>(R.id.dialog_rv) != null) {
            findViewById<RecyclerView>(R.id.dialog_rv).setAdapter(adapterRv)
            findViewById<RecyclerView>(R.id.dialog_rv).getAdapter()!!.notifyDataSetChanged()
        }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.txtTitle).text = title
    }

    fun setContent(content: String) {
        findViewById<TextView>(R.id.txtContent).text = content
    }

    fun getApartment() =
        findViewById<EditText>(R.id.etApartment).text.toString()

    fun getName() = findViewById<EditText>(R.id.etName).text.toString()

    fun clearApartment() {
        if (findViewById<EditText>(R.id.etApartment) != null) {
            // Setting empty text fires the apartment watcher in register mode, so OK is disabled
            // again.
            findViewById<EditText>(R.id.etApartment).setText("")
        }
    }

    fun setListNo(no: String) {
        if (findViewById<TextView>(R.id.txtNo) != null) {
            // Both labels get the apartment_ string followed by no; txtNoT is also made visible.
            findViewById<TextView>(R.id.txtNo).setText(context.getString(R.string.apartment_) + no)
        }
        if (findViewById<TextView>(R.id.txtNoT) != null) {
            findViewById<TextView>(R.id.txtNoT).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtNoT).setText(context.getString(R.string.apartment_) + no)
        }
    }

    fun hintName() {
        val llname = findViewById<RelativeLayout>(R.id.llname)
        // GONE removes the name row from the layout, so no gap is left where it was.
        llname.visibility = View.GONE
    }

    fun hintCancel() {
        val btnCancel = findViewById<Button2>(R.id.btnCancel)
        btnCancel.visibility = View.GONE
    }

    fun setOkBtnName(name: String) {
        // The message and form layouts use btnOK while the list layout uses btnOk, so both ids are
        // tried.
        if (findViewById<Button2>(R.id.btnOK) != null) {
            findViewById<Button2>(R.id.btnOK).setText(name)
        }
        if (findViewById<Button2>(R.id.btnOk) != null) {
            findViewById<Button2>(R.id.btnOk).setText(name)
        }

    }

    fun setOkEnable(enable: Boolean) {
        // Only btnOK is changed, not the list layout's btnOk; the colors match the apartment
        // watcher.
        findViewById<Button2>(R.id.btnOK).setEnabled(enable)
        if (enable) {
            findViewById<Button2>(R.id.btnOK).setTextColor(Color.WHITE);
        } else {
            findViewById<Button2>(R.id.btnOK).setTextColor(Color.GRAY);
        }
    }
}
