/*
 * Shows the residents subscribed to delivery notices, lets the courier filter them by room or
 * name, and opens the door through the relay passed in the intent. loadResidents fills userList as
 * the master copy and mirrors it into adapterData, which the adapter reads directly. The search
 * pipeline filters userList and replaces adapterData, so both lists are changed only on the main
 * thread. Tapping a resident opens DeliveryDialog. Confirming it sends the notice and reveals
 * btnOpen, and btnClick then unlocks, logs the unlock and closes the screen.
 */
package com.ixdavo.setup.delivery

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.entity.response.DeliveryResidentResponse
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.delivery.DeliveryHelper
import com.ixdavo.model.access.AccessHelper
import com.ixdavo.model.person.RelayResult
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.port.PortUnlockResultActivity
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import com.ixdavo.widget.Button2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

class DeliveryActivity : BaseLabel() {
    private var adapterRvDelivery: AdapterRvDelivery? = null
    private val tag = DeliveryActivity::class.java.simpleName
    /**
     * This is the same list instance handed to AdapterRvDelivery, so it is changed in place and
     * followed by notifyDataSetChanged instead of being reassigned.
     */
    private val adapterData = arrayListOf<DeliveryResidentResponse>()
    /**
     * Holds the full fetched set; searches read from it, so clearing a filter brings every
     * resident back.
     */
    private val userList = arrayListOf<DeliveryResidentResponse>()
    /**
     * Cancelled in onDestroy, which also ends the text-change flow and unregisters its watcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var deliveryName: String? = null
    private var deliveryRelay: String? = null
    private var deliveryCode: String? = null
    internal var btnOpen: Button2? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var deliveryDialog: DeliveryDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery)
        findViewById<TextView>(R.id.txtTitle).text = getString(R.string.delivery)
        btnOpen = findViewById(R.id.btn_open)
        deliveryName = intent.getStringExtra(INTENT_DELIVERY_NAME)
        deliveryRelay = intent.getStringExtra(INTENT_DELIVERY_RELAY)
        deliveryCode = intent.getStringExtra(INTENT_DELIVERY_CODE)

        // initDeliveryRv runs before loadResidents so the adapter exists when results arrive;
        // otherwise the safe call in onSuccess would skip the refresh.
        initDeliveryRv()
        initEtSearch()
        loadResidents()

    }

    private fun initDeliveryRv() {
        adapterRvDelivery = AdapterRvDelivery(
            adapterData
        ) { position ->
            val resident = adapterData.getOrNull(position) ?: return@AdapterRvDelivery
            val userId = resident.userId.orEmpty()
            if (userId.isEmpty()) {
                return@AdapterRvDelivery
            }
            val buildingName = resident.buildingName.orEmpty()
            val unitName = resident.unitName.orEmpty()
            val roomName = resident.roomName.orEmpty()
            // With mode 1, building "A", unit "2" and room "301" give "A/2/301"; with any other
            // mode only "301" is shown.
            val flatNo = if (sys.panel.mode == 1) {
                "$buildingName/$unitName/$roomName"
            } else {
                roomName
            }
            // Kept in a field so onDestroy can dismiss a dialog that is still showing.
            deliveryDialog = DeliveryDialog(this,flatNo).apply {
                okClick = { parcelNum ->
                    DeliveryHelper.notifyWithSnapshot(userId, parcelNum, deliveryCode ?: "")
                    runOnUiThread {
                        // The open button is revealed only after a parcel notice is confirmed, and
                        // the change is posted to the UI thread whichever thread calls okClick.
                        btnOpen?.visibility = View.VISIBLE
                    }
                }
            }
            deliveryDialog?.show()
        }
        findViewById<RecyclerView>(R.id.delivery_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.delivery_rv).adapter = adapterRvDelivery
    }

    /**
     * 首次查询快递订阅人员
     */
    private fun loadResidents() {
        DeliveryHelper.fetchResidents(object : ApiResultCallback<List<DeliveryResidentResponse>> {
            override fun onSuccess(data: List<DeliveryResidentResponse>) {
                runOnUiThread {
                    Log.i(tag, "loadResidents size=${data.size}")
                    // Refilling adapterData from userList shows the whole list, so text already in
                    // the search box is not reapplied until it changes again.
                    userList.clear()
                    userList.addAll(data)
                    adapterData.clear()
                    adapterData.addAll(userList)
                    adapterRvDelivery?.notifyDataSetChanged()
                }
            }

            override fun onError(exception: AppException) {
                runOnUiThread {
                    Log.e(tag, "loadResidents: ${exception.errorMsg}")
                }
            }
        })
    }

    /**
     * 搜索栏输入的响应
     */
    private fun initEtSearch() {
        scope.launch {
            val et = findViewById<EditText>(R.id.etSearch)
            // Each edit emits trimmed text, and debounce waits 300 ms of quiet, so quickly typing
            // "3", "30", "301" searches only "301". flatMapLatest drops a search still running
            // when a newer key arrives.
            et.textChangeFlow()
                .debounce(300)          // 防抖
                .flatMapLatest {        // 映射成新 Flow
                    searchFlow(it)
                }
                .flowOn(Dispatchers.Main) // 搜索在主线程，与 userList 的修改同线程
                .onEach { list ->
                    updateUi(list)
                }
                .launchIn(scope)
        }
    }

    private fun updateUi(list: List<DeliveryResidentResponse>) {
        adapterData.clear()
        adapterData.addAll(list)
        adapterRvDelivery?.notifyDataSetChanged()
    }

    /**
     * An empty key returns userList unfiltered. Otherwise a resident matches when the key is a
     * case-insensitive substring of roomName or fullName, so "ann" matches "Joanna".
     */
    private fun search(key: String): List<DeliveryResidentResponse> =
        if (key.isEmpty()) {
            userList
        } else {
            userList.filter {
                val apartment = it.roomName.orEmpty()
                val name = it.fullName.orEmpty()
                apartment.contains(key, ignoreCase = true) || name.contains(key, ignoreCase = true)
            }
        }

    private fun searchFlow(key: String): Flow<List<DeliveryResidentResponse>> = flow {
        emit(search(key))
    }

    //设置et的输入监听
    private fun EditText.textChangeFlow(): Flow<String> = callbackFlow {
        val tw = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // 每次文本变化把当前字符串发给 Flow
                trySend(if (s.isNullOrEmpty()) "" else s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        // 注册监听
        addTextChangedListener(tw)
        // 当 Flow 被取消时移除监听，避免泄漏
        awaitClose { removeTextChangedListener(tw) }
    }

    /** back click*/
    fun backClick(view: View) {
        PortHomeActivity.hideSoftInput(this, view)
        finish()
    }

    fun rootClick(view: View) {
        PortHomeActivity.hideSoftInput(this, view)
    }

    /** 开门*/
    fun btnClick(view: View) {
        // If the relay check yields neither relays nor electric locks, the click does nothing: no
        // unlock, log or finish.
        val check = SysAccess.checkRelayStatus(RelayResult(deliveryRelay ?: "", null, null))
        LogUtils.d(AccessHelper.TAG, "btnClick   checkRelays   $check")
        if (check?.relays.isNullOrEmpty() && check?.electricLockList.isNullOrEmpty()) {
            return
        }

        // Only the relays from the check are unlocked here; electric locks affect only whether the
        // click proceeds.
        SysAccess.unlockSoundOnce(AccessHelper.toUnlockRelaysArr(check?.relays.orEmpty()), false)
        // 2秒后记录日志
        handler.postDelayed({
            // Reads deliveryName and deliveryCode when the runnable fires, two seconds after the
            // click.
            SysUnlockLog.addUnlockLog(
                SysUnlockLog.UnlockLog(
                    deliveryName,
                    "",
                    5,
                    SysUnlockLog.UNLOCK_TYPE_PASSWORD,
                    deliveryCode,
                    0,
                    check?.relays ?: "",
                    System.currentTimeMillis()
                )
            )
        }, 2000)

        PortUnlockResultActivity.startUnlockResult(
            this, true, false
        )
        // The elevator call follows the same sys.panel.mode split used to build the flat number.
        if (sys.panel.mode == 1) {
            SysAccess.elevWall(0, 0, SysAccess.elev.to, 0)
        } else {
            SysAccess.elev(SysAccess.elev.to, 0)
        }
        // The log runnable was posted first with the same delay, so it is due slightly earlier and
        // runs before finish.
        handler.postDelayed({ finish() }, 2000)
    }

    companion object {
        /**
         * Intent extra keys read in onCreate. The relay value drives btnClick, and the name and
         * code go into the unlock log and notification.
         */
        const val INTENT_DELIVERY_NAME = "intent_delivery_name"
        const val INTENT_DELIVERY_CODE = "intent_delivery_code"
        const val INTENT_DELIVERY_RELAY = "intent_delivery_relay"
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        if (deliveryDialog != null && deliveryDialog!!.isShowing) {
            deliveryDialog!!.dismiss()
        }
        deliveryDialog = null
    }
}
