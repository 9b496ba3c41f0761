/*
 * Splits a flat contact list into horizontally swipeable pages, each showing up to six contacts in
 * a three-row, two-column grid. The outer adapter works out the page count and, for each page
 * position, takes a slice of the shared contacts list and hands it to a page holder. Each page
 * holder owns a non-scrolling grid RecyclerView and creates a new item adapter every time it is
 * bound. Item heights come from a dimension resource or, when that resource is zero, from the
 * page's measured height, which may need one or two posted retries. When there is exactly one
 * contact, a single full-size card layout is used instead of the grid.
 */
package com.ixdavo.port.adapter

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.panel.R
import com.ixdavo.v700.Model
import com.ixdavo.v700.utils
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Adapter for ViewPager swipe-able speed dial contacts.
 * Displays contacts in a grid layout with up to 3 rows and 2 columns (6 items per page).
 * Users can swipe left/right to navigate between pages.
 * Uses a single RecyclerView per page.
 */
class SpeedDialPagerAdapter(private val context: Context) : 
    RecyclerView.Adapter<SpeedDialPagerAdapter.SpeedDialPageViewHolder>() {

    companion object {
        /**
         * Speed dial avatar corner radius.
         */
        private const val SPEED_DIAL_CORNER_RADIUS_DP = 20

        /**
         * Passed to Phonebook.loadBitmapRounded in place of the radius above whenever
         * Model.is907D() returns true.
         */
        private const val SPEED_DIAL_CORNER_RADIUS_DP_907 = 12

        /**
         * ROWS limits how many rows computeGridItemHeight divides the page height into, while COLS
         * is the grid span count in multi-item mode.
         */
        private const val ROWS = 3
        private const val COLS = 2

        // Standard config: up to 3x2=6 items per page (3 rows x 2 columns)
        const val ITEMS_PER_PAGE = ROWS * COLS

        // Screens with a smallest width of at least 480dp
        private fun isSw480Port(context: Context): Boolean {
            // Decides whether page holders install the touch listener that hands horizontal drags
            // to the parent. A smallest width of 480dp qualifies and 479dp does not.
            return context.resources.configuration.smallestScreenWidthDp >= 480
        }
    }
    
    /**
     * Listener interface for contact item clicks.
     */
    fun interface OnContactClickListener {
        /**
         * Receives the contact bound to the tapped grid cell.
         */
        fun onContactClick(contact: Phonebook.ItemG)
    }
    
    /**
     * Pages receive subList views into this list rather than copies. Its contents change only
     * through setData.
     */
    private val contacts: MutableList<Phonebook.ItemG> = mutableListOf()
    /**
     * onCreateViewHolder copies the current value into each new page holder, so this must be set
     * before pages are created. Reassigning it later does not reach pages that already exist.
     */
    var onContactClickListener: OnContactClickListener? = null

    /**
     * Callback invoked when data changes (after notifyDataSetChanged).
     * Used to notify external components about data updates.
     */
    var onDataChangedListener: (() -> Unit)? = null

    // Track last data signature to avoid duplicate updates
    private var lastDataKey: String = ""

    /**
     * Update data and refresh view, replacing all existing data.
     * 
     * @param dataList New list of contacts
     */
    fun setData(dataList: List<Phonebook.ItemG>) {
        // The key is refreshed even on an unconditional update, so a later setDataIfChanged
        // compares against what is actually shown.
        lastDataKey = buildDataKey(dataList)
        contacts.clear()
        contacts.addAll(dataList)
        // Rebinds every page and recomputes the page count from the new list size.
        notifyDataSetChanged()
        /* 通知外部数据已刷新 */
        onDataChangedListener?.invoke()
    }

    /**
     * Update data only if the dataset actually changed.
     */
    fun setDataIfChanged(dataList: List<Phonebook.ItemG>) {
        val newKey = buildDataKey(dataList)
        // A list with the same name, icon and number in the same order produces the same key and
        // is skipped, even if the item objects differ. Reordering the items changes the key.
        if (newKey == lastDataKey) {
            return
        }
        setData(dataList)
    }

    /**
     * Joins each item's name, icon and number with ":", then joins the items with "|", so the key
     * depends on both the field values and their order.
     */
    private fun buildDataKey(dataList: List<Phonebook.ItemG>): String {
        return dataList.joinToString(separator = "|") { item ->
            "${item.name}:${item.icon}:${item.number}"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedDialPageViewHolder {
        // The root of the inflated layout must be a RecyclerView, because the page holder casts
        // itemView to that type.
        val view = LayoutInflater.from(context).inflate(R.layout.speed_dial_pager_layout, parent, false)
        return SpeedDialPageViewHolder(context, view, ROWS, COLS, onContactClickListener)
    }

    override fun onBindViewHolder(holder: SpeedDialPageViewHolder, position: Int) {
        // For example, with 14 contacts, position 2 gives startPos 12 and endPos min(18, 14) = 14,
        // so the page holds two contacts.
        val startPos = position * ITEMS_PER_PAGE
        val endPos = minOf(startPos + ITEMS_PER_PAGE, contacts.size)
        
        // Get contacts for this page
        val pageContacts = contacts.subList(startPos, endPos)
        // Single mode depends on the total list size, not the page size. With 7 contacts, the
        // second page holds one contact but is still laid out as a grid.
        holder.bind(pageContacts, contacts.size == 1)
    }

    override fun getItemCount(): Int {
        if (contacts.isEmpty()) return 0
        // Ceiling division: 6 contacts make one page and 7 make two.
        return ceil(contacts.size.toDouble() / ITEMS_PER_PAGE).toInt()
    }

    /**
     * ViewHolder for a single page in the ViewPager.
     * Contains a RecyclerView to display up to 6 speed dial items in a grid.
     */
    class SpeedDialPageViewHolder(
        private val context: Context,
        itemView: View,
        private val rows: Int,
        private val cols: Int,
        private val contactListener: OnContactClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val recyclerView: RecyclerView = itemView as RecyclerView
        /**
         * Disabling vertical scrolling keeps the grid fixed within the page, so vertical drags are
         * not consumed by the grid.
         */
        private val layoutManager = object : GridLayoutManager(context, cols) {
            override fun canScrollVertically(): Boolean = false
        }

        private val hSpacingPx: Int =
            context.resources.getDimensionPixelSize(R.dimen.port_speed_dial_grid_h_spacing)
        private val vSpacingPx: Int =
            context.resources.getDimensionPixelSize(R.dimen.port_speed_dial_grid_v_spacing)
        private val horizontalPaddingPx: Int =
            context.resources.getDimensionPixelSize(R.dimen.port_speed_dial_grid_padding_horizontal)

        init {
            recyclerView.layoutManager = layoutManager
            recyclerView.setNestedScrollingEnabled(false)
            // The decoration adds half of each spacing value on every side of every item.
            recyclerView.addItemDecoration(
                GridSpacingItemDecoration(
                    hSpacingPx,
                    vSpacingPx
                )
            )
            if (isSw480Port(context)) {
                enableRecyclerViewPagerSwipe(recyclerView)
            }
        }

        private fun enableRecyclerViewPagerSwipe(recyclerView: RecyclerView) {
            val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            // These values are captured by the listener below and persist between events, so each
            // MOVE is measured from the most recent DOWN.
            var downX = 0f
            var downY = 0f

            recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            downX = e.x
                            downY = e.y
                            // Allows the parent to intercept again, which clears any decision left
                            // over from the previous gesture.
                            rv.parent?.requestDisallowInterceptTouchEvent(false)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = abs(e.x - downX)
                            val dy = abs(e.y - downY)
                            // Once movement passes the slop on either axis, the parent is blocked
                            // only if the drag is more vertical. For example, dx 30 and dy 10
                            // unblocks the parent so the pager can take a horizontal swipe. The
                            // decision is re-evaluated on every move.
                            if (dx > touchSlop || dy > touchSlop) {
                                rv.parent?.requestDisallowInterceptTouchEvent(dx < dy)
                            }
                        }
                    }
                    // Never intercepts for the grid itself, so taps still reach the item views.
                    return false
                }
            })
        }

        /**
         * Span count and padding are reset on every bind, because a recycled page may previously
         * have been bound in the other mode.
         */
        fun bind(pageContacts: List<Phonebook.ItemG>, singleMode: Boolean) {
            if (singleMode) {
                layoutManager.spanCount = 1
                recyclerView.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0)
                val itemAdapter = SpeedDialItemAdapter(
                    context,
                    pageContacts,
                    contactListener,
                    true
                )
                recyclerView.adapter = itemAdapter
            } else {
                layoutManager.spanCount = cols
                recyclerView.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0)
                val itemAdapter = SpeedDialItemAdapter(
                    context,
                    pageContacts,
                    contactListener,
                    false
                )

                // A positive height is set before the adapter is attached, so items are created at
                // the final size. A zero height means the page has not been measured yet.
                val baseHeight = computeGridItemHeight(pageContacts.size)
                if (baseHeight > 0) {
                    itemAdapter.itemHeight = baseHeight
                    recyclerView.adapter = itemAdapter
                } else {
                    recyclerView.adapter = itemAdapter
                    scheduleGridItemHeightUpdate(itemAdapter, pageContacts.size)
                }
            }
        }

        private fun scheduleGridItemHeightUpdate(
            adapter: SpeedDialItemAdapter,
            contactCount: Int
        ) {
            // The first retry runs after the pending layout pass. If the height is still unknown,
            // one more post is attempted, and after that items keep their inflated height.
            itemView.post {
                updateGridItemHeight(adapter, contactCount)
                if (adapter.itemHeight <= 0) {
                    itemView.post {
                        updateGridItemHeight(adapter, contactCount)
                    }
                }
            }
        }

        private fun updateGridItemHeight(
            adapter: SpeedDialItemAdapter,
            contactCount: Int
        ) {
            val computedHeight = computeGridItemHeight(contactCount)
            // Rebinding happens only on a real change, and onBindViewHolder then applies the new
            // height to views that already exist.
            if (computedHeight > 0 && adapter.itemHeight != computedHeight) {
                adapter.itemHeight = computedHeight
                adapter.notifyDataSetChanged()
            }
        }

        private fun computeGridItemHeight(contactCount: Int): Int {
            val resourceHeightPx =
                context.resources.getDimensionPixelSize(R.dimen.port_speed_dial_item_height)
            // A nonzero resource height always wins, and the measured page height is then never
            // consulted.
            if (resourceHeightPx > 0) {
                return resourceHeightPx
            }

            val recyclerHeight = recyclerView.height
            if (recyclerHeight <= 0) {
                return 0
            }

            // For example, 5 contacts make 3 rows, and 8 contacts would make 4 rows but are capped
            // at 3.
            val rowsForCount = ceil(contactCount.toDouble() / cols.toDouble()).toInt()
                .coerceAtMost(rows)
            if (rowsForCount <= 0) {
                return 0
            }

            // The decoration gives each item half the spacing above and half below, so each row
            // consumes one full vSpacingPx.
            val verticalSpacingTotal = vSpacingPx * rowsForCount

            // For example, a height of 600, spacing of 20 and 3 rows gives (600 - 60) / 3 = 180.
            // The minimum of 1 keeps the result positive, so the retry path treats it as resolved.
            return ((recyclerHeight - verticalSpacingTotal) / rowsForCount).coerceAtLeast(1)
        }

        /**
         * Convert dp to pixels using the context's display metrics.
         */
        private fun dpToPx(dp: Int): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5, which
            // becomes 8.
            return (dp * scale + 0.5f).toInt()
        }
    }

    /**
     * Adapter for speed dial items within a single page.
     * Displays all items in the list in a grid layout.
     */
    private class SpeedDialItemAdapter(
        private val context: Context,
        private val contacts: List<Phonebook.ItemG>,
        private val contactListener: OnContactClickListener?,
        private val singleMode: Boolean
    ) : RecyclerView.Adapter<SpeedDialItemViewHolder>() {

        /**
         * Zero means the height is unknown, in which case grid items keep the height from their
         * inflated layout.
         */
        var itemHeight: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedDialItemViewHolder {
            val layoutResId = if (singleMode) R.layout.item_speed_dial_single else R.layout.item_speed_dial
            val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            
            // Single-mode cards fill the whole page. Grid items get a fixed height only once one
            // is known.
            if (singleMode) {
                view.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT
                )
            } else if (itemHeight > 0) {
                view.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    itemHeight
                )
            }
            return SpeedDialItemViewHolder(context, view)
        }

        override fun onBindViewHolder(holder: SpeedDialItemViewHolder, position: Int) {
            val contact = contacts[position]
            if (singleMode) {
                // Reapplied on every bind, so the card fills the page regardless of any earlier
                // params.
                holder.itemView.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT
                )
            } else if (itemHeight > 0) {
                // Changes only the height of the existing params and keeps their width and
                // margins.
                holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
                    height = itemHeight
                }
            }
            holder.bind(contact, singleMode)
            
            // Set on every bind, so a recycled view reports the contact it currently shows.
            holder.itemView.setOnClickListener {
                contactListener?.onContactClick(contact)
            }
        }

        override fun getItemCount(): Int = contacts.size
    }

    /**
     * ViewHolder for a single speed dial item.
     * Displays avatar, or name when no icon.
     */
    private class SpeedDialItemViewHolder(
        private val context: Context,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        
        /**
         * Nullable because the layout may not contain this view.
         */
        private val blurView: View? = itemView.findViewById(R.id.gbvSpeed)
        private val avatarView: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val nameView: TextView = itemView.findViewById(R.id.tvName)

        fun bind(contact: Phonebook.ItemG, singleMode: Boolean) {
            // 毛玻璃背景设置为不可见
            blurView?.visibility = View.INVISIBLE

            if (singleMode) {
                // With a background-based outline and clipping enabled, the card's children are
                // trimmed to the shape of its background.
                val root = itemView.findViewById<View>(R.id.flSpeedCard)
                if (root != null) {
                    root.outlineProvider = ViewOutlineProvider.BACKGROUND
                    root.clipToOutline = true
                }
            }

            val nameAttr = if (singleMode) {
                R.attr.port_speed_dial_single_name_text_size
            } else {
                R.attr.port_speed_dial_name_text_size
            }
            // The text size is read from a theme attribute, so each mode can have its own size.
            val fz = utils.getDimensionFromTheme(context, nameAttr)
            nameView.textSize = fz
            nameView.maxLines = 3
            nameView.ellipsize = android.text.TextUtils.TruncateAt.END

            nameView.text = contact.name

            // TextUtils.isEmpty is true for both null and "", so either value shows the name
            // instead of the avatar.
            if (TextUtils.isEmpty(contact.icon)) {
                // No custom icon: hide avatar and show name
                avatarView.visibility = View.GONE
                // Clears the image left over from a recycled view that previously showed an
                // avatar.
                avatarView.setImageDrawable(null)
                nameView.visibility = View.VISIBLE
            } else {
                // Has avatar icon: hide name and show avatar
                nameView.visibility = View.GONE
                avatarView.visibility = View.VISIBLE
                avatarView.scaleType = ImageView.ScaleType.CENTER_CROP
                
                // Use rounded corners for avatar display
                Phonebook.loadBitmapRounded(
                    context,
                    contact.icon,
                    avatarView,
                    if (Model.is907D()) SPEED_DIAL_CORNER_RADIUS_DP_907 else SPEED_DIAL_CORNER_RADIUS_DP,
                    singleMode
                )
            }
        }
    }

    /**
     * ItemDecoration to add margins between grid items.
     */
    private class GridSpacingItemDecoration(
        private val horizontalSpacing: Int,
        private val verticalSpacing: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Neighbouring items together get the full spacing between them, while the outer edges
            // of the grid get only half.
            val hSpace = horizontalSpacing / 2
            val vSpace = verticalSpacing / 2
            
            outRect.left = hSpace
            outRect.right = hSpace
            outRect.top = vSpace
            outRect.bottom = vSpace
        }
    }
}
