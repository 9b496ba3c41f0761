package com.ixdavo.port

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.misc.contacts.PhonebookG
import com.ixdavo.model.SysConcierge
import com.ixdavo.panel.BaseLabel
import com.ixdavo.port.adapter.NewRoomItemAdapter
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.isFastClick
import com.ixdavo.widget.blurview.GlideBlurView
import java.util.Calendar

// This file is an excerpt: part 5 of 12 of the PortHomeActivity class. This part covers the
// blur of the home bar, the sub-page titles, the bottom selection icons, and the contact and
// room lists. It uses these members declared in the other parts:
//   private fun isSw480Port(): Boolean
//   private fun applyBottomSelectIconStyle()
//   private fun homeBottomItems(): List<HomePageItemConfig>
//   private fun applyBottomSelectLayout(visibleCount: Int)
//   private fun homeBarBlurRadius(): Int
//   private fun loadContract(list: List<Phonebook.ItemG>), whose list has a default value
//   private fun subpageHomeIconRes(): Int
//   private fun subpageBackHomeIconRes(): Int
//   hideSoftInput(context: Context, view: View) of the companion object
class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {
    private val TAG = PortHomeActivity::class.java.simpleName

    private var contractDate: ArrayList<Phonebook.ItemG> = ArrayList()
    private var mCurPage = 0
    private var mPageSize = 0
    private var mCurRoomPage = 0
    private var mRoomPageSize = 0


    private var mNewRoomItemAdapter: NewRoomItemAdapter? = null

    /**
     * 仅刷新当前主页底部可见入口的模糊背景。
     */
    private fun refreshManagerDeliveryBlur() {
        // The bottom entries live on the home page only, and currentPage is 0 there. Any other
        // page leaves the blur untouched.
        if (currentPage != 0) {
            return
        }
        val messageLayer = findViewById<View>(R.id.include_message) ?: return
        val roundingRadius = homeBarBlurRadius()
        // The wide bar's corner radius depends on the model. On 907D it matches the home bar
        // radius, on Android 10 it is 10, and otherwise it is 22.
        val wideBarBlurRadius = when {
            Model.is907D() -> roundingRadius
            Model.isAndroid10() -> 10
            else -> 22
        }
        // The delivery tile counts only when the model supports it, it is enabled in settings and
        // its layout is already visible. 907D never takes this path.
        val deliveryVisible = !Model.is907D() && Model.supportDelivery() &&
            sys.delivery.enable == 1 &&
            messageLayer.findViewById<View>(com.ixdavo.panel.R.id.clBottomDelivery)?.isVisible == true
        if (deliveryVisible) {
            showBlurAfterLayout(messageLayer.findViewById(com.ixdavo.panel.R.id.bvDelivery), roundingRadius)
            if (SysConcierge.enable == 1) {
                showBlurAfterLayout(messageLayer.findViewById(com.ixdavo.panel.R.id.bvManager), roundingRadius)
            }
            return
        }
            // Only reached when the delivery entry is not shown, because that branch returns
            // early. The wide manager bar is then blurred instead of the two separate tiles.
            if (SysConcierge.enable == 1) {
            val wideBar = messageLayer.findViewById<View>(com.ixdavo.panel.R.id.clBottom) ?: return
            if (!wideBar.isVisible) {
                return
            }
            val wideBlur: GlideBlurView? = wideBar.findViewById(com.ixdavo.panel.R.id.bvManagerWide)
            wideBlur?.isVisible = true
            // The blur strength is 22 only on non-907D sw480 portrait layouts. Every other case
            // uses 18, which is also the default in showBlurAfterLayout.
            val managerWideBlurStrength = when {
                Model.is907D() -> 18
                !isSw480Port() -> 18
                else -> 22
            }
            showBlurAfterLayout(wideBlur, if (Model.is907D()) roundingRadius else wideBarBlurRadius, managerWideBlurStrength)
        }
    }

    // Shows the blur once the view has a size; waits for the next layout pass if it has none yet.
    private fun showBlurAfterLayout(blurView: GlideBlurView?, roundingRadius: Int, blurStrength: Int = 18) {
        if (blurView == null) {
            return
        }
        // Posting defers the size check until after pending layout work. Views that are still
        // zero-sized then wait for the next global layout instead of blurring an empty area.
        blurView.post {
            if (blurView.width > 0 && blurView.height > 0) {
                blurView.showBlur(roundingRadius, blurStrength)
            } else {
                blurView.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself first, so the blur is applied once and not
                        // on every later layout pass.
                        blurView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        blurView.showBlur(roundingRadius, blurStrength)
                    }
                })
            }
        }
    }

        private fun updateSubPageTitle(page: Int) {
        when (page) {
            1, 6 -> {
                val callTitleRes = if (sys.call_mode == 2) R.string.dial else R.string.call
                findViewById<TextView>(R.id.tvTitleText).text = getString(callTitleRes)
                // The call tip is left untouched on 907D. On other models it is hidden for page 1
                // only, and page 6 keeps whatever state it had.
                if(Model.is907D()){

                }else{
                    if (page == 1)
                        findViewById<ConstraintLayout>(R.id.cl_call_tip).isVisible = false
                }
            }

            2 -> {
                findViewById<TextView>(R.id.tvTitleText).text =
                    getString(R.string.pin)
                findViewById<ConstraintLayout>(R.id.cl_call_tip).isVisible = false
            }

            3 -> {
                findViewById<TextView>(R.id.tvFaceTitleText).text =
                    getString(R.string.face)
            }

            4 -> {
                findViewById<TextView>(R.id.ivContractTitle)?.text =
                    getString(R.string.contract_title)
            }

            8 -> {
                findViewById<TextView>(R.id.tvFaceTitleText).text =
                    getString(R.string.qr_code)
            }

            9 -> {
                findViewById<TextView>(R.id.tvTitleText).text =
                    getString(R.string.delivery)
            }
        }
    }

    private fun showSelectBtn(page: Int) {

        LogUtils.d(TAG, "showSelectBtn $page")
        findViewById<ConstraintLayout>(R.id.clBottomSelect).isVisible = true
        super.setBackground(true)
        updateSubPageTitle(page)
        val items = listOf(
            findViewById<ImageView>(R.id.ivOneSelect),
            findViewById(R.id.ivTwoSelect),
            findViewById(R.id.ivThreeSelect),
            findViewById(R.id.ivFourSelect),
            findViewById(R.id.ivFiveSelect)
        )

        val haveConfig = homeBottomItems()

        // A slot is visible only when a config exists at its index. This is what makes
        // haveConfig[i] below in range, and any configs beyond the five slots are ignored.
        for (i in 0 until items.size) {
            if (i < haveConfig.size) {
                items[i].isVisible = true
            } else {
                items[i].isVisible = false
            }
        }

        for (i in items.indices) {
            if (!items[i].isVisible) continue

            val res = haveConfig[i]

            // The slot whose type matches the open page gets the icon from the theme attribute.
            // Every other slot gets the plain "_n" drawable, so exactly the current page's entry
            // is highlighted.
            when (res.type) {
                0 -> {
                    when (page) {
                        1, 6 -> {
                            // When call_mode is 2 the call entry is shown as the room entry. This
                            // matches the dial title chosen in updateSubPageTitle.
                            if (sys.call_mode == 2)
                                items[i].setImageResource(
                                    utils.getResIdFromTheme(
                                        this,
                                        R.attr.desktop_room_icon
                                    )
                                )
                            else
                                items[i].setImageResource(
                                    utils.getResIdFromTheme(
                                        this,
                                        R.attr.desktop_call_icon
                                    )
                                )

                        }

                        else -> {
                            if (sys.call_mode == 2)
                                items[i].setImageResource(R.drawable.icon_home_room_n)
                            else
                                items[i].setImageResource(R.drawable.icon_tab_call_n)
                        }
                    }
                }

                1 -> when (page) {
                    2 -> {
                        items[i].setImageResource(
                            utils.getResIdFromTheme(
                                this,
                                R.attr.desktop_pin_icon
                            )
                        )
                    }

                    else -> {
                        items[i].setImageResource(R.drawable.icon_tab_pin_n)
                    }
                }

                2 -> {
                    when (page) {
                        4 -> {
                            items[i].setImageResource(
                                utils.getResIdFromTheme(
                                    this,
                                    R.attr.desktop_contacts_icon
                                )
                            )
                        }

                        else -> {
                            items[i].setImageResource(R.drawable.icon_tab_contacts_n)
                        }
                    }
                }

                3 -> {
                    when (page) {
                        3 -> {
                            items[i].setImageResource(
                                utils.getResIdFromTheme(
                                    this,
                                    R.attr.desktop_face_icon
                                )
                            )
                        }

                        else -> {
                            items[i].setImageResource(R.drawable.icon_tab_face_n)
                        }
                    }
                }

                4 -> {
                    when (page) {
                        8 -> {
                            items[i].setImageResource(
                                utils.getResIdFromTheme(
                                    this,
                                    R.attr.desktop_qr_icon
                                )
                            )
                        }

                        else -> {
                            items[i].setImageResource(R.drawable.ic_qr_n)
                        }
                    }
                }
                else -> {}
            }
        }

        // Passes the same count that decided visibility above, capped at five slots.
        applyBottomSelectLayout(haveConfig.size.coerceAtMost(5))
        applyBottomSelectIconStyle()
    }

    private fun showContract() {
        LogUtils.d(TAG, "showContract0   " + Calendar.getInstance())

        isFastClick(150)
        findViewById<View>(R.id.include_home).isVisible = false
        findViewById<View>(R.id.include_call).isVisible = false
        findViewById<View>(R.id.include_face).isVisible = false
        findViewById<View>(R.id.include_dial).isVisible = false
        findViewById<View>(R.id.include_contract).isVisible = true
        findViewById<View>(R.id.include_contract).findViewById<EditText>(R.id.etSearch)
            ?.setHint(getString(R.string.search_info))
        val disableSearchSwitch = SysSpecial.contact.mode
        // The search bar is hidden when contact mode is 1, unless the phonebook has a single
        // group. It also requires the show_contact_bar resource to be true.
        val canSearch = (disableSearchSwitch != 1) || PhonebookG.isSingleGroup()
        // Styles 0 and 1 differ only in the home icon and the bar background. Any other style
        // leaves the icon and the bar as they were.
        when (Constants.style) {
            0 -> {
                findViewById<ImageView>(R.id.ivContractHome)
                    .setImageResource(subpageBackHomeIconRes())
                if (canSearch && resources.getBoolean(R.bool.show_contact_bar)) {
                    findViewById<ConstraintLayout>(R.id.llContractBar).isVisible = true
                    findViewById<ConstraintLayout>(R.id.llContractBar)
                        .setBackgroundResource(R.drawable.contract_bg)
                } else {
                    findViewById<ConstraintLayout>(R.id.llContractBar).isVisible = false
                }
            }

            1 -> {
                findViewById<ImageView>(R.id.ivContractHome)
                    .setImageResource(subpageHomeIconRes())
                if (canSearch && resources.getBoolean(R.bool.show_contact_bar)) {
                    findViewById<ConstraintLayout>(R.id.llContractBar).isVisible = true
                    findViewById<ConstraintLayout>(R.id.llContractBar)
                        .setBackgroundResource(R.drawable.contract_bg_light_s617)
                } else {
                    findViewById<ConstraintLayout>(R.id.llContractBar).isVisible = false
                }
            }

            else -> {
            }
        }
        LogUtils.d(TAG, "showContract1   " + Calendar.getInstance())
        loadContract()
        // Returns to the top only when contractDate holds entries, so an empty list is not
        // scrolled.
        if (contractDate.size > 0) {
            findViewById<RecyclerView>(R.id.rvContract)?.scrollToPosition(0)
        }
    }

    private var mTextWatcher: TextWatcher? = null
    private fun initContract() {
        mTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                LogUtils.d(TAG, "onTextChanged" + s)
                s?.let {
                    // Search results are loaded only while the contacts page (4) is shown. Text
                    // changes on other pages do not reload the list.
                    if (currentPage == 4)
                        loadContract(Phonebook.getPhonebooksWithSearch(it.toString()))
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        }
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(mTextWatcher)
        findViewById<RecyclerView>(R.id.rvContract).layoutManager =
            LinearLayoutManager(this)
        // Returning false lets the RecyclerView keep handling the touch, so scrolling still works.
        // The keyboard is hidden on each new press.
        findViewById<RecyclerView>(R.id.rvContract).setOnTouchListener { view: View?, motionEvent: MotionEvent ->
            LogUtils.d(TAG, "rvContract == setOnTouchListener $motionEvent")
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                hideSoftInput(this, findViewById(R.id.etSearch))
            }
            false
        }
        findViewById<RecyclerView>(R.id.rvContract)?.setOnClickListener {
            LogUtils.d(TAG, "rvContract == setOnClickListener")

        }

        findViewById<RecyclerView>(R.id.rvContract)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)


            }

            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                LogUtils.d(TAG, "onScrollStateChanged == newState $newState")
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The cast holds because a LinearLayoutManager is set on this list just above.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val position = layoutManager.findLastCompletelyVisibleItemPosition()
                    LogUtils.d(TAG, "onScrollStateChanged == position $position")
                    LogUtils.d(TAG, "onScrollStateChanged == mCurPage $mCurPage")
                    // The position is -1 when no item is fully visible. The indicator then keeps
                    // its last value.
                    if (position >= 0) {
                        // mCurPage stores the index of the last fully visible item, shown
                        // one-based against mPageSize.
                        mCurPage = position
                        findViewById<TextView>(R.id.tvIndexContract).text =
                            "${mCurPage + 1}/$mPageSize"
                    }
                }
            }
        })
    }


    private fun showRoom() {
        isFastClick(150)

        contractDate.clear()
        // The contacts are copied before filtering. Entries with an empty name are dropped, so
        // they never count toward pages.
        val tmpList: MutableList<Phonebook.ItemG> =
            ArrayList(Phonebook.getContactsList())
        tmpList.run {
            contractDate.addAll(this.filter { it.name != "" })
        }
        changeRoom()
        if (contractDate.size > 0)
            findViewById<RecyclerView>(R.id.rvRoom)?.scrollToPosition(0)
    }

    private fun changeRoom() {
        val list = ArrayList<ArrayList<Phonebook.ItemG>>()
        var itemList = ArrayList<Phonebook.ItemG>()

        contractDate.run {
            for ((i, itemG) in contractDate.withIndex()) {

                // Pages hold 12 entries each, so 25 entries give 3 pages (0 to 11, 12 to 23, 24).
                // Only the page count is used afterwards, while the adapter receives the whole
                // flat list.
                if (i % 12 == 0) {
                    LogUtils.debug(TAG, "showRoom2 itemList   ${itemList.size}")
                    itemList = ArrayList()
                    list.add(itemList)
                }
                itemList.add(itemG)
            }
        }
        mNewRoomItemAdapter?.setNewData(contractDate)
        mRoomPageSize = list.size
        // With no entries the indicator is hidden and the page resets to 0, so a later list starts
        // from the first page.
        if (mRoomPageSize == 0) {
            findViewById<TextView>(R.id.tvIndexDial).isInvisible = true
            mCurRoomPage = 0
        } else {
            findViewById<TextView>(R.id.tvIndexDial).isInvisible = false
            // Keeps the page in range after the list shrinks. With 3 pages, page 3 falls back to
            // 2, and page 5 falls back to 0 because 4 is still out of range.
            mCurRoomPage = if (mCurRoomPage < mRoomPageSize)
                mCurRoomPage
            else if ((mCurRoomPage - 1) < mRoomPageSize)
                mCurRoomPage - 1
            else
                0
            findViewById<TextView>(R.id.tvIndexDial).text = "${mCurRoomPage + 1}/$mRoomPageSize"
        }

        LogUtils.d(TAG, "showRoom2 list   ${mRoomPageSize}")

    }

    companion object {
        /**
         * Shared by every instance of the activity. It is -1 until a page is shown, and 0 means
         * the home page.
         */
        private var currentPage = -1
    }
}
