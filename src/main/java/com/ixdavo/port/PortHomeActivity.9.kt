package com.ixdavo.port

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.contacts.ContactAlphaAdapter
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.ContractItem907Adapter
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.misc.contacts.PhonebookG
import com.ixdavo.misc.contacts.SideBar
import com.ixdavo.model.SysConcierge
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.panel.WakeTask
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.v700.Constants
import com.ixdavo.v700.KeyboardUtil
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.eDhcp
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.isFastClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home screen. It drives the network and SIP status icons, the manager/delivery bottom bar and the
 * contact list. It also receives tree-adapter callbacks.
 */
class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance of this screen. Marked
         * volatile so a write from another thread is seen here.
         */
        @Volatile
        private var suppressHomeFace = false

        /**
         * Shared across instances. It starts at -1, so the 907D face-layout refresh below never
         * runs until the value is set to 0.
         */
        private var currentPage = -1
    }

    val handler = Handler(Looper.getMainLooper())

    private var contactAlphaAdapter: ContactAlphaAdapter? = null
    private var contactTreeAdapter: ContactTreeAdapter? = null

    private var hasConcierge = false

    private var mContractItemAdapter: ContractItem907Adapter? = null

    private val TAG = javaClass.simpleName

    private var lastManagerBlurState: String = ""

    private var contractDate = ArrayList<Phonebook.ItemG>()

    override fun onResume() {
        super.onResume()
        LogUtils.e(TAG, "onResume 20261008-191634")

        // The flag is only cleared when no call is in progress. During a call, the earlier value
        // stays set.
        if (TalkHelper.isIdle()) {
            suppressHomeFace = false
        }

        PortUnlockResultActivity.flushPending()
        // Deferred by 100 ms on the main thread, so the keyboard is closed after resume finishes
        // rather than inside it.
        CoroutineScope(Dispatchers.Main).launch {
            delay(100)
            KeyboardUtil.closeKeyboard(this@PortHomeActivity)
        }
        WakeTask.acquire()
    }

    override fun checkNet() {
        // The icon is only redrawn when the carrier state changes, not on every poll.
        if (eDhcp.getLanCarrier(hasNet) != hasNet) {
            hasNet = eDhcp.getLanCarrier(hasNet)
            LogUtils.d(
                "lan_carrier", "hasNet 11=$hasNet"
            )
            val ivNetStatus = findViewById<ImageView>(R.id.ivNetStatus)
            ivNetStatus?.setImageResource(
                if (hasNet == 1) R.drawable.ic_device_online_s617 else R.drawable.ic_device_offline_s617
            )
        }
    }

    private fun updateHomeBottomBar() {
        // Nothing is touched while a reset is in progress.
        if (utils.resetting) return
        val supportDelivery = Model.supportDelivery()
        val showDelivery = supportDelivery && sys.delivery.enable == 1
        // The manager button requires concierge to be enabled and panel mode to be anything but 2.
        val showManager = SysConcierge.enable == 1 && sys.panel.mode != 2
        val menuRoot = findViewById<View>(R.id.clHomeMenu) ?: return
        val clBottom = menuRoot.findViewById<View>(R.id.clBottom)
        val clBottomDelivery = menuRoot.findViewById<View>(R.id.clBottomDelivery)
        val clManager = menuRoot.findViewById<View>(R.id.cl_Manager)
        // On 907D the delivery bar is never shown. The placeholder is applied when there are no
        // bottom items.
        if (Model.is907D()) {
            clBottomDelivery?.visibility = View.GONE
            clBottom?.apply {
                visibility = if (showManager) View.VISIBLE else View.GONE
            }
            applyS414ClBottomPlaceholder(
                menuRoot.findViewById(R.id.cl_bottom),
                bottomEmpty = homeBottomItems().isEmpty()
            )
        } else if (showDelivery) {
            clBottomDelivery?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the bar's space in the layout. In this branch,
            // cl_Manager carries the manager button instead.
            clBottom?.visibility = View.INVISIBLE
            clManager?.visibility =
                if (showManager) View.VISIBLE else View.INVISIBLE
        } else {
            clBottomDelivery?.visibility = View.INVISIBLE
            clBottom?.visibility =
                if (showManager) View.VISIBLE else View.INVISIBLE
        }

        applyManagerDeliveryLayout(menuRoot)
        applyManagerBarIcons(menuRoot)
        val nextManagerBlurState = buildManagerBlurState(
            menuRoot,
            showDelivery,
            showManager
        )
        // The blur is only refreshed when the visibility snapshot changes. This avoids repeating
        // that work on every call.
        if (nextManagerBlurState != lastManagerBlurState) {
            lastManagerBlurState = nextManagerBlurState
            refreshManagerDeliveryBlur()
        }
        // hasConcierge holds the previous showManager. The 907D face layout is only rebuilt when
        // it flips while page 0 is current.
        val conciergeVisibilityChanged = hasConcierge != showManager
        hasConcierge = showManager
        if (Model.is907D() && currentPage == 0 && conciergeVisibilityChanged) {
            updateS414HomeFaceLayout()
        }
    }

    /**
     * Builds a comparable key from the flags and the three bar visibilities, where VISIBLE=0,
     * INVISIBLE=4 and GONE=8. For example, delivery shown with manager hidden gives
     * "true|false|4|0|4". A missing view contributes "null".
     */
    private fun buildManagerBlurState(
        menuRoot: View,
        showDelivery: Boolean,
        showManager: Boolean
    ): String {
        return listOf<Any?>(
            showDelivery,
            showManager,
            menuRoot.findViewById<View>(R.id.clBottom)?.visibility,
            menuRoot.findViewById<View>(R.id.clBottomDelivery)?.visibility,
            menuRoot.findViewById<View>(R.id.cl_Manager)?.visibility,
        ).joinToString(separator = "|")
    }

    private fun checkSip() {
        // The first poll after a state change only records it. The icon follows on the next poll,
        // once the state has held. It is visible only for state 1 while the LAN is up.
        if (sipState == Constants.sipState) {
            if (Constants.sipState == 1 && hasNet == 1) {
                findViewById<ImageView>(R.id.ivSipStatus)
                    ?.visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ivSipStatus)
                    ?.visibility = View.GONE
            }
        } else {
            sipState = Constants.sipState
        }
    }

    private fun checkSip2() {
        // Same one-poll lag as checkSip, applied to the second SIP line.
        if (sip2State == Constants.sip2State) {
            if (Constants.sip2State == 1 && hasNet == 1) {
                findViewById<ImageView>(R.id.ivSip2Status)
                    ?.visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ivSip2Status)
                    ?.visibility = View.GONE
            }
        } else {
            sip2State = Constants.sip2State
        }
    }

    private fun loadContract(list: List<Phonebook.ItemG>? = null) {
        Log.e(TAG, "loadContract:" + SysSpecial.contact.mode+" list:"+list)
        var mode = SysSpecial.contact.mode
        // Tree mode with a single group falls back to the flat list (mode 0).
        if (mode == 1 && PhonebookG.isSingleGroup() ) {
            mode = 0
        }

        when (mode) {
            0 -> {
                // Each adapter is built once and reused. Switching mode drops the other two, so
                // they are rebuilt when their mode returns.
                if (mContractItemAdapter == null) {
                    mContractItemAdapter = ContractItem907Adapter(R.layout.item_contract_s617)
                    mContractItemAdapter!!.setOnItemClickListener { _: BaseQuickAdapter<*, *>, _: View, position: Int ->
                        LogUtils.d(
                            TAG,
                            "rvContract == setOnItemClickListener  "
                        )
                        // Taps within 1000 ms of the previous one are ignored.
                        if (isFastClick(1000)) return@setOnItemClickListener
                        val etSearch = findViewById<EditText>(R.id.etSearch)
                        hideSoftInput(this@PortHomeActivity, etSearch)
                        mContractItemAdapter?.getItem(position)?.let {
                            callByContact(it)
                        }
                    }

                    contactTreeAdapter = null
                    contactAlphaAdapter = null
                }
                findViewById<ConstraintLayout>(R.id.llContractBar).visibility =
                    if (resources.getBoolean(R.bool.show_contact_bar)) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.txtContractRoom).text =
                    resources.getString(R.string.apartment_no)
                findViewById<RecyclerView>(R.id.rvContract).apply {
                    adapter = mContractItemAdapter
                }
            }

            1 -> {
                if (contactTreeAdapter == null) {
                    contactTreeAdapter = ContactTreeAdapter(this)
                    mContractItemAdapter = null
                    contactAlphaAdapter = null
                }
                contactTreeAdapter?.setCallback(this@PortHomeActivity)
                findViewById<RecyclerView>(R.id.rvContract).apply {
                    adapter = contactTreeAdapter
                }
                findViewById<ConstraintLayout>(R.id.llContractBar).visibility = View.GONE
            }

            2 -> {
                if (contactAlphaAdapter == null) {
                    contactAlphaAdapter = ContactAlphaAdapter()
                    mContractItemAdapter = null
                    contactTreeAdapter = null
                }
                findViewById<ConstraintLayout>(R.id.llContractBar).visibility =
                    if (resources.getBoolean(R.bool.show_contact_bar)) View.VISIBLE else View.GONE
                findViewById<RecyclerView>(R.id.rvContract).apply {
                    adapter = contactAlphaAdapter
                }
            }
        }

        // Throws if the list has no layout manager.
        findViewById<RecyclerView>(R.id.rvContract).layoutManager!!.setAutoMeasureEnabled(false)
        // contractDate is reused. A given list replaces it. With null, the phonebook is reloaded
        // and entries with an empty name are dropped.
        contractDate.clear()
        if(list!=null) {
            contractDate.addAll(list)
        }else{
            contractDate.addAll(ArrayList(Phonebook.getContactsList()).filter { it.name != "" })
        }
        when (mode) {
            0 -> {
                findViewById<SideBar>(R.id.sideBar).visibility = View.GONE

                findViewById<RecyclerView>(R.id.rvContract).adapter = mContractItemAdapter
                mContractItemAdapter?.setNameTextSize(
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_size),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_height_size),
                    false,
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width)
                )

                mContractItemAdapter?.setNewData(contractDate)
            }

            1 -> {
                findViewById<SideBar>(R.id.sideBar).visibility = View.GONE
                contactTreeAdapter?.setCallback(this@PortHomeActivity)
                contactTreeAdapter?.setParentTextSize(
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter2_parent_text_size),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter2_child_text_size),
                    false,
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter2_child_height_size)
                )
                findViewById<RecyclerView>(R.id.rvContract).adapter = contactTreeAdapter
                contactTreeAdapter?.setmDatas(
                    contractDate, PhonebookG.groupsList
                )
            }

            2 -> {
                findViewById<SideBar>(R.id.sideBar).visibility = View.VISIBLE
                utils.setViewSize(
                    findViewById<SideBar>(R.id.sideBar),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter3_sideBar_width_size),
                    -1f
                )
                contactAlphaAdapter?.setAlphaTextSize(
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter3_alpha_text_size),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_height_size),
                    false,
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width)
                )
                findViewById<RecyclerView>(R.id.rvContract).adapter = contactAlphaAdapter

                // The alpha entry is turned back into an ItemG for calling. roomId is not part of
                // the constructor, so it is copied separately.
                contactAlphaAdapter!!.setCallBack { it ->
                    val item = Phonebook.ItemG(
                        it.name, it.sipAccount, it.type, it.number,
                        it.groupId, it.apartment, it.sipAddr, it.ipAddr,
                        it.icon, it.speedEnable
                    )
                    item.roomId = it.roomId
                    callByContact(item)
                }

                contactAlphaAdapter?.updateData(contractDate)
                findViewById<RecyclerView>(R.id.rvContract).addOnScrollListener(
                    object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)

                            // The cast requires a LinearLayoutManager and throws for any other
                            // kind.
                            val layoutManager = findViewById<RecyclerView>(R.id.rvContract).layoutManager
                                ?: throw NullPointerException("null cannot be cast to non-null type androidx.recyclerview.widget.LinearLayoutManager")

                            val firstVisiblePos = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                            // NO_POSITION is returned for an empty list. In that case the side bar
                            // selection is left as it is.
                            if (firstVisiblePos != RecyclerView.NO_POSITION) {
                                val letter: String? = contactAlphaAdapter?.getLetterForPosition(firstVisiblePos)
                                findViewById<SideBar>(R.id.sideBar).setSelectedLetter(letter)
                            }
                        }
                    }
                )
            }
        }
    }

    private fun showCall() {
        setShowLetter()
        strInput = StringBuffer("")
        findViewById<TextView>(R.id.tvNum).apply {
            text = strInput
        }
        strInput = StringBuffer("")
        showAdminLockTip(false)
        when (Constants.style) {
            0 -> {
                val mode = sys.panel.mode
            }
            1 -> {
                findViewById<ImageView>(R.id.ivOK).apply {
                    setImageResource(R.drawable.ic_call_btn_light_s617)
                }
                val mode = sys.panel.mode

                // The SIP label is shown only when call_mode is 1.
                if (sys.call_mode == 1) {
                    findViewById<TextView>(R.id.tvSip).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tvSip).visibility = View.GONE
                }
            }
        }

    }

}
