/*
 * Lays out one page of contact tiles in a grid and forwards taps to the listener. The constructor
 * inflates ITEMS_PER_PAGE (six) tiles once; setContacts binds the first six contacts into them and
 * makes the rest INVISIBLE. onMeasure and onLayout size and place every child from the rows and
 * columns passed to the constructor. They split the width after side padding and column gaps, and
 * the height after row gaps only.
 */
package com.ixdavo.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.panel.R
import com.ixdavo.port.adapter.OnContactClickListener
import com.ixdavo.widget.blurview.GlideBlurView

class PageGridView : ViewGroup {
    private val rows: Int
    private val columns: Int
    val listener: OnContactClickListener
    /**
     * COLUMNS and ROWS set only how many tiles are created; the grid geometry uses rows and
     * columns.
     */
    val COLUMNS = 2
    val ROWS = 3
    val ITEMS_PER_PAGE: Int = COLUMNS * ROWS

    private var contacts: List<Phonebook.ItemG> = emptyList()
    private val childViews = ArrayList<View>()
    /**
     * These are 20 dp and 30 dp in pixels; at density 2 they are 40 and 60.
     */
    private val spacingPx: Int = (20 * context.resources.displayMetrics.density).toInt()
    private val sidePaddingPx: Int = (30 * context.resources.displayMetrics.density).toInt()
    constructor(context: Context, rows: Int, columns: Int, listener: OnContactClickListener) : super(context, null, 0) {
        this.rows = rows
        this.columns = columns
        this.listener = listener
        // 一次性创建一页所有的子View
        for (i in 0 until ITEMS_PER_PAGE) {
            // Inflating with a null parent drops the item's root layout params, so its size comes
            // only from onMeasure.
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_rv_speed, null)
            addView(itemView)
            childViews.add(itemView)
        }
    }
    fun setContacts(contacts: List<Phonebook.ItemG>){
        this.contacts = contacts
        bindData()
    }
    private fun bindData() {
        for (i in 0 until childViews.size) {
            val currentView = childViews[i] as ViewGroup
            // Contacts past the sixth are never shown; unused tiles stay INVISIBLE but are still
            // measured and laid out.
            if (i < contacts.size) {
                currentView.visibility = View.VISIBLE
                val contact = contacts[i]
                // The click listener is replaced on every bind, so it always carries the contact
                // now bound to this tile.
                val singleClick: View = currentView.findViewById(R.id.vSpeedBg)
                // 500ms 内的重复点击被忽略
                singleClick.setOnClickListener(object : View.OnClickListener {
                    private val time = 500L
                    override fun onClick(v: View?) {
                        val nowTime = System.currentTimeMillis()
                        // After an accepted tap at time t, a tap at t+300 ms is ignored and one at
                        // t+600 ms passes; Checkable views skip the time check.
                        if (nowTime - singleClick.lastClickTime > time || singleClick is Checkable) {
                            singleClick.lastClickTime = nowTime
                            listener.onContactClick(contact)
                        }
                    }
                })
                val ivOneSpeed: ImageView = currentView.findViewById(R.id.ivSpeed)
                val txtOneSpeed: TextView = currentView.findViewById(R.id.txtSpeed)
                // A non-empty icon shows the loaded image and hides the name; otherwise the name
                // text is shown instead.
                if (contact.icon.length > 0) {
                    ivOneSpeed.visibility = View.VISIBLE
                    txtOneSpeed.visibility = View.GONE
                    Phonebook.loadBitmap(context,contact.icon,ivOneSpeed)
                } else {
                    ivOneSpeed.visibility = View.GONE
                    txtOneSpeed.visibility = View.VISIBLE
                    txtOneSpeed.text = contact.name
                }
                currentView.findViewById<GlideBlurView?>(R.id.gbvSpeed)?.let { blurView ->
                    if (blurView!=null)
                        blurView.setVisibility(View.INVISIBLE)
                }

            } else {
                currentView.visibility = View.INVISIBLE
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // 计算可用宽度（减去两侧边距，考虑列间隔数量）
        val availableWidth = width - sidePaddingPx * 2 - (columns - 1) * spacingPx
        // With width 720, padding 60, spacing 40 and two columns: 720-120-40=560, so each tile is
        // 280 wide.
        val itemWidth = availableWidth / columns

        // 计算可用高度（考虑行间隔）
        val availableHeight = height - (rows - 1) * spacingPx
        // Integer division drops the remainder: a height of 900 over three rows gives (900-80)/3 =
        // 273.
        val itemHeight = availableHeight / rows

        var index = 0
        // 测量所有子View
        val childCount = this.childCount
        for (i in 0 until childCount) {
            val child = getChildAt(index++)
            child.measure(
                MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY)
            )
        }

        // The spec sizes are taken whatever their mode, so the grid fills all the space offered.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val sidePaddingPx: Int = sidePaddingPx

        // 计算可用宽度（减去两侧边距，考虑列间距）
        val availableWidth = width - sidePaddingPx * 2 - (columns - 1) * spacingPx
        // This is the same arithmetic as onMeasure, so the positions agree with the measured tile
        // sizes.
        val itemWidth = availableWidth / columns

        // 计算可用高度（行不设边距）
        val availableHeight = height - (rows - 1) * spacingPx
        val itemHeight = availableHeight / rows

        val childCount = this.childCount

        // 布局子View
        var index = 0
        for (i in 0 until childCount) {
            val child: View? = getChildAt(index++)

            // 计算行列位置
            val row = i / columns
            // For the fourth child with two columns: row 1 and col 1, so left = 60+280+40 = 380
            // and top = 273+40 = 313.
            val col = i % columns

            // 两侧固定边距 + 列间距
            val left = sidePaddingPx + col * (itemWidth + spacingPx)
            val top = row * (itemHeight + spacingPx) // 行没有边距

            val right = left + itemWidth
            val bottom = top + itemHeight

            child!!.layout(left, top, right, bottom)
        }
    }
}
