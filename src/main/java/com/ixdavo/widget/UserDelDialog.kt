/*
 * Shows a non-cancelable dialog that lists `ItemData` names, each with a checkbox, and lets the
 * user pick rows. `UserDelAdapter` keeps the checked row positions and reports the count back
 * through its `itemClick` callback. The dialog uses that count to enable the OK button only while
 * at least one row is checked. On OK the checked rows are copied from `listData` into `delData`
 * before `okClick` runs, so callers should read `delData` inside that callback. `setListData`
 * replaces the rows and resets both the selection and the button.
 */
package com.ixdavo.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants
import com.ixdavo.v700.Model

class UserDelDialog(context: Activity): Dialog(context, R.style.myDialog) {
    /**
     * Runs before the dialog dismisses itself on Cancel.
     */
    var cancelClick: (()->Unit)? = null
    /**
     * The OK handler does not dismiss the dialog; only `delData` is filled before this runs.
     */
    var okClick: (()->Unit )? = null
    /**
     * The adapter holds this same list, so change it through `setListData`, which also notifies
     * the adapter.
     */
    val listData = ArrayList<ItemData>()
    private val delDataItems = ArrayList<ItemData>()
    /**
     * Read-only view of the rows chosen at the last OK click; `setListData` empties it.
     */
    val delData: List<ItemData>
        get() = delDataItems

    init {
        setContentView(if (Constants.isLayoutRtl(context)) R.layout.dialog_list_2_rtl_s617 else R.layout.dialog_list_2_s617)
        // Starts disabled because no row is checked yet.
        findViewById<Button2>(R.id.btnOk).isEnabled = false
        findViewById<Button2>(R.id.btnOk).setTextColor(Color.GRAY)
        findViewById<RecyclerView>(R.id.dialog_rv).layoutManager = LinearLayoutManager(context)
        // The lambda receives the current number of checked rows: any nonzero count enables OK
        // with white text, and zero greys it out again.
        val adapter1 = UserDelAdapter(if (Constants.isLayoutRtl(context)) R.layout.item_rv_user_del_rtl_s617 else R.layout.item_rv_user_del_s617, listData) {
            // 有选中项时才允许确认
            if (it != 0) {
                findViewById<Button2>(R.id.btnOk).isEnabled = true
                findViewById<Button2>(R.id.btnOk).setTextColor(-1)
            } else {
                findViewById<Button2>(R.id.btnOk).isEnabled = false
                findViewById<Button2>(R.id.btnOk).setTextColor(Color.GRAY)
            }
        }
        findViewById<RecyclerView>(R.id.dialog_rv).adapter = adapter1
        findViewById<Button2>(R.id.btnOk).setOnClickListener {
            // Rebuilt on every click in the order rows were checked. For example, checking row 3
            // and then row 0 gives `listData[3]`, `listData[0]`.
            delDataItems.clear()
            for(i in adapter1.selectItem) {
                delDataItems.add(
                    listData[i]
                )
            }
            okClick?.invoke()
        }
        findViewById<Button2>(R.id.btnCancel).setOnClickListener {
            cancelClick?.invoke()
            dismiss()
        }
        val dialogWindow = window!!
        val p = dialogWindow.attributes // 获取对话框当前的参数值
        // Width is a fraction of the display width; for example, 1080 px × 0.73 gives 788 px.
        p.width = (context.windowManager.defaultDisplay.width * if(Model.isAndroid10()) 0.92 else 0.73).toInt()
        window!!.attributes = p
        // Back and outside taps do not close it, so only Cancel dismisses.
        setCancelable(false)
    }

    fun setListData(list:ArrayList<ItemData>) {
        listData.clear()
        delDataItems.clear()
        listData.addAll(list)
        findViewById<Button2>(R.id.btnOk).isEnabled = false
        findViewById<Button2>(R.id.btnOk).setTextColor(Color.GRAY)
        // Only resets the adapter if the list view was found.
        if(findViewById<RecyclerView>(R.id.dialog_rv) != null) {
            (findViewById<RecyclerView>(R.id.dialog_rv).adapter as UserDelAdapter).selectItem.clear()
            (findViewById<RecyclerView>(R.id.dialog_rv).adapter)!!.notifyDataSetChanged()
        }
    }

    fun setTxtTitle(title: String) {
        findViewById<TextView>(R.id.txtTitle).text = title
    }

    fun setName(title: String) {
        findViewById<TextView>(R.id.txtTitle).text = title
    }

    fun setNo(no:String) {
        // Appends to whatever text is already there, for example "No." plus "12" gives "No. 12";
        // each call appends again.
        findViewById<TextView>(R.id.txtNo).text = "${findViewById<TextView>(R.id.txtNo).text} $no"
    }

    fun setOkBtnName(name: String) {
        findViewById<Button2>(R.id.btnOk).text = name
    }

    /**
     * The adapter tracks selection by position and never reads `checked`.
     */
    data class ItemData(var id: Int, var name:String, var postion: Int, var checked: Boolean = false)

    class UserDelAdapter(val resource: Int, val list: List<ItemData>, val itemClick:((Int)->Unit)) : RecyclerView.Adapter<UserDelAdapter.RvViewHolder>() {

        /**
         * Positions of checked rows, in the order they were checked.
         */
        private val selectedPositions = ArrayList<Int>()

        val selectItem: ArrayList<Int>
            get() = selectedPositions

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RvViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(resource, parent, false)
            )

        override fun onBindViewHolder(holder: RvViewHolder, position: Int) {
            holder.txtName.text = list[position].name
            // Detached first so that setting `isChecked` on a recycled holder does not fire the
            // previous row's listener and alter the selection.
            holder.btnDel.setOnCheckedChangeListener(null)
            holder.btnDel.isChecked = selectedPositions.contains(position)
            holder.btnDel.setBackgroundResource(if (holder.btnDel.isChecked) R.drawable.ic_checked_s617 else R.drawable.bg_btn_white_s617)
            holder.btnDel.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked) {
                    selectedPositions.add(position)
                    holder.btnDel.setBackgroundResource(R.drawable.ic_checked_s617)
                } else {
                    selectedPositions.remove(position)
                    holder.btnDel.setBackgroundResource(R.drawable.bg_btn_white_s617)
                }
                // Every toggle reports the new count to the dialog.
                itemClick(selectedPositions.size)
            }
            holder.txtName.setOnClickListener {
                // Tapping the name toggles the checkbox, which runs the listener above.
                holder.btnDel.isChecked = !holder.btnDel.isChecked
            }
        }

        inner class RvViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val txtName: TextView = view.findViewById(R.id.txtName)
            val btnDel: CheckBox = view.findViewById(R.id.rbBtn)

        }

        override fun getItemCount() = list.size
    }
}
