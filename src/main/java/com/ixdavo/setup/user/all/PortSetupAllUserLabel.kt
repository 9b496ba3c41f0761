/*
 * Shows a searchable list of persons in a RecyclerView and lets the user edit one or choose which
 * of a person's data to delete. onCreate builds the view model and views, and then chkData waits
 * on a background coroutine until PersonHelper reports the users as loaded before it fills the
 * adapter. Each change to the search text is stored in mKey and calls updateAllUI, which loads
 * matching persons off the main thread. A result is applied only if no newer load has started
 * since, as tracked by mLoadSeq. Broadcasts that report updated or removed users trigger the same
 * full reload.
 */
package com.ixdavo.setup.user.all

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.Sound
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.person.PersonUtil
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.port.adapter.UserItemAdapter
import com.ixdavo.setup.user.PortSetupUserAddLabel
import com.ixdavo.v700.KeyboardUtil
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ToastUtil
import com.ixdavo.widget.UserDelDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PortSetupAllUserLabel : BaseLabel() {
    private val tvTitle by lazy { findViewById<TextView>(R.id.tvTitle) }
    private val etSearch by lazy { findViewById<EditText>(R.id.etSearch) }
    private val rvUser by lazy { findViewById<RecyclerView>(R.id.rvUser) }

    /**
     * 固定写法
     */
    var TAG = this.javaClass.simpleName
    lateinit var mUserItemAdapter: UserItemAdapter
    private var mKey = "";
    /**
     * Each updateAllUI call raises this counter, and a finished load is applied only if its number
     * still matches. For example, typing "a" and then "ab" starts loads 1 and 2, and load 1 is
     * dropped even if it finishes last.
     */
    private var mLoadSeq = 0
/**
 * This is the delete dialog most recently created. Any refresh and onDestroy dismiss it.
 */
private var mListDialog: UserDelDialog? = null
    lateinit var mSetupUserAllUsersViewModel: SetupAllUsersViewModel

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PortSetupAllUserLabel::class.java)
            // NEW_TASK allows start to be called with a Context that is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * 固定写法 如果需要接收广播 需要true
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        //添加广播标志
        openBroadcast = true

        super.onCreate(savedInstanceState)

        setTheme(R.style.ActivityThemeS617)
        setContentView(R.layout.port_setup_all_user_s617)
        // initVM must run before initView, because the delete dialog's confirm callback uses the
        // view model.
        initVM()
        initView();
        // chkData runs after initView because it writes to mUserItemAdapter, which is lateinit and
        // would throw if it were read before initView sets it.
        chkData()

    }

    /**
     * 初始化ViewModel
     */
    private fun initVM() {
        mSetupUserAllUsersViewModel = ViewModelProvider(this).get(
            SetupAllUsersViewModel::class.java
        )
    }


    /**
     * 过滤事件
     */
    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        // The three actions added here are exactly the ones matched in handleBroadcastReceiver
        // below.
        intentFilter?.addAction("action_ui_touch_event")
        intentFilter?.addAction("action_update_all_users_ui")
        intentFilter?.addAction("action_remove_all_users_ui")
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        when (intent?.action) {
            "action_ui_touch_event" -> {
                LogUtils.d(TAG, "onReceive == ACTION_UI_TOUCH_EVENT")
                onKey("")
            }
            "action_update_all_users_ui" -> {
                LogUtils.d(TAG, "onReceive == ACTION_UPDATE_ALL_USERS_UI")
                updateAllUI()
            }
            "action_remove_all_users_ui" -> {
                LogUtils.d(TAG, "onReceive == ACTION_REMOVE_ALL_USERS_UI")
                // A removal is not applied by index: the whole list is reloaded with the current
                // search key, just as for an update.
                updateAllUI()
            }
        }
    }

    /**
     * 固定写法
     */
    private fun initView() {
        tvTitle.text = getString(R.string.all_users);

        etSearch.hint = getString(R.string.search_info)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                LogUtils.d(TAG,"onTextChanged"+s)
                // The key is read from the field itself rather than from s, and both hold the same
                // full text at this point.
                mKey = etSearch.text.toString()
                // Every keystroke starts a reload, and loads overtaken by a newer one are
                // discarded through mLoadSeq.
                updateAllUI()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        mUserItemAdapter = UserItemAdapter(R.layout.item_rv_user_s617)
        rvUser.layoutManager = LinearLayoutManager(this)
        rvUser.adapter = mUserItemAdapter
        //条目子view点击事件
        mUserItemAdapter.setOnItemChildClickListener { adapter, view, position ->
            LogUtils.d(TAG, "OnItemChildClickListener  ");

            // A person of type 2 is blocked for both delete and edit. A null item skips this
            // check, and both showDeleteDialog and showEdit then do nothing for it.
            val user = mUserItemAdapter.getItem(position)
            user?.let {
                // 类型2的人员不可修改
                if (it.type == 2) {
                    ToastUtil.show(this,getString(R.string.hint_staff));
                    return@setOnItemChildClickListener
                }
            }

            when (view.id) {
                R.id.iv_delete -> {
                    LogUtils.d(TAG, "OnItemChildClickListener == iv_delete");
                    showDeleteDialog(position, mUserItemAdapter.getItem(position));
                }
                R.id.iv_edit -> {
                    LogUtils.d(TAG, "OnItemChildClickListener == iv_edit");
                    showEdit(position, mUserItemAdapter.getItem(position));

                    // The keyboard is closed after the edit screen has been started.
                    KeyboardUtil.closeKeyboard(this);
                }
            }

        }
        mUserItemAdapter.setOnItemClickListener { adapter, view, position ->
            LogUtils.d(TAG, "setOnItemClickListener == position " + position);
            KeyboardUtil.hideSoftInput(this, view)
        }
        rvUser.setOnTouchListener { v, event ->
            LogUtils.d(TAG, "setOnTouchListener == rvUser");
            if (event.action == MotionEvent.ACTION_UP) {
                LogUtils.d(TAG, "setOnTouchListener == rvUser ACTION_UP");
                KeyboardUtil.hideSoftInput(this, v)
            }
            // Returning false leaves the touch unconsumed, so the RecyclerView still scrolls and
            // handles taps.
            false
        }
    }

    /**
     * 开启修改界面
     */
    private fun showEdit(position: Int, item: PersonItem?) {
        item?.let {
            PortSetupUserAddLabel.start(this, 1, it, position)
        }
    }

    private fun showDeleteDialog(position: Int, item: PersonItem?) {
        item?.let {
            // The option ids are 0 for the person, which is always offered, and 1 for face, 2 for
            // card and 3 for PIN, each added only when the person has that data. For example, a
            // person with a card but no face and no PIN gets ids 0 and 2.
            val items: ArrayList<UserDelDialog.ItemData> = ArrayList()
            items.add(UserDelDialog.ItemData(0, getString(R.string.user_user), 0, false))
            if (PersonUtil.isHasFace(it)) {
                items.add(UserDelDialog.ItemData(1, getString(R.string.port_setup_face), 1, false))
            }
            if (PersonUtil.isHadCard(it.cards)) {
                items.add(UserDelDialog.ItemData(2, getString(R.string.card_small), 2, false))
            }

            if (it.pinCode.isNotBlank()) {
                items.add(UserDelDialog.ItemData(3, getString(R.string.pin_code), 3, false))
            }
            mListDialog?.setListData(items)
            val dialog = UserDelDialog(this)
            // The new dialog replaces the stored one, so later dismiss calls in updateAllUI and
            // onDestroy reach it.
            mListDialog = dialog
            dialog.setTxtTitle(getString(R.string.card_delete));
            dialog.setOkBtnName(getString(R.string.confirm));
            dialog.setNo(it.getDisplayRoom())
            // On confirm, the first component of each selected entry sets one flag. All four flags
            // then go to deleteUser in one call, before the sound plays and the dialog closes.
            dialog.okClick = {
                var deleteUser = false;
                var deleteFace = false;
                var deleteCard = false;
                var deletePinCode = false;
                dialog.delData.forEach { delData ->
                    LogUtils.d(TAG, "mListDialog index " + delData.component1());
                    when (delData.component1()) {
                        0 -> {
                            deleteUser = true;
                        }
                        1 -> {
                            deleteFace = true;
                        }
                        2 -> {
                            deleteCard = true;
                        }
                        3 -> {
                            deletePinCode = true;
                        }

                    }
                }

                mSetupUserAllUsersViewModel.deleteUser(it, deleteUser, deleteFace, deleteCard, deletePinCode);
                LogUtils.d(TAG, "mListDialog" + dialog.delData);
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null);
                dialog.dismiss();
            }
            dialog.setListData(items)
            // mListDialog now refers to the dialog created above, so this call shows that dialog.
            mListDialog?.show();
        }
    }

    /**
     * 等待数据在加载
     */
    private fun chkData() {
        // This polls loadUsersSuccess once a second, up to 600 times. return@lit only leaves the
        // run block, so the persons are read after the loop whether or not loading ever succeeded.
        lifecycleScope.launch(Dispatchers.IO) {
            run lit@{
                repeat(600) {
                    if (PersonHelper.loadUsersSuccess) {
                        return@lit;
                    }
                    Log.d(TAG, "chkData" + it)
                    delay(1000)
                }
            }
            // The persons are copied into a new list on the IO thread before the switch to Main.
            val users: MutableList<PersonItem> = ArrayList()
            users.addAll(PersonHelper.getPersons());
            withContext(Dispatchers.Main) {
                // A search typed while loading is run again now that the persons are loaded.
                if (mKey.isEmpty()) mUserItemAdapter.setNewData(users) else updateAllUI()
            }
        }

    }

    /**
     * The row at index is replaced when the index is valid and the item is non-null. Otherwise the
     * whole list is reloaded.
     */
    private fun updateUI(index: Int, item: PersonItem?) {
        if (index > -1 && item != null) {
            mUserItemAdapter.setData(index, item)
        } else {
            updateAllUI()
        }
    }

    /**
     * A row is removed only for a valid index and a non-null item. In every other case nothing
     * happens.
     */
    private fun removeUI(index: Int, item: PersonItem?) {
        if (index > -1 && item != null) {
            mUserItemAdapter.remove(index)
        }
    }

    private fun updateAllUI() {
        LogUtils.d(TAG, "updateAllUI");
        // seq is captured before the coroutine starts, so the check on Main compares this load
        // with whichever load was started last.
        val seq = ++mLoadSeq
        lifecycleScope.launch(Dispatchers.IO) {
            val users: MutableList<PersonItem> = ArrayList()
           // mKey is read on the IO thread when this branch runs. An empty key lists every person,
           // and any other key uses the search.
           if(mKey.length==0) {
               users.addAll(PersonHelper.getPersons())
           }else{
            users.addAll(PersonHelper.getPersonWithSearch(mKey))
           }
            LogUtils.d(TAG, "updateAllUI " + users.size);
            withContext(Dispatchers.Main) {
                LogUtils.d(TAG, "updateAllUI2");
                // A load that has been overtaken by a newer updateAllUI call leaves the list
                // unchanged.
                if (seq == mLoadSeq) {
                    mUserItemAdapter.replaceData(users)
                }
            }
        }
        // This runs at once rather than after the load finishes, so any refresh, including each
        // keystroke, closes an open delete dialog.
        mListDialog?.dismiss();
    }

    fun backClick(view: View) {
        LogUtils.d(TAG, "onClick   == backClick");
        // Any toast still showing is cancelled before the screen closes.
        ToastUtil.cancel()
        finish()
    }

    fun rootClick(view: View) {
        LogUtils.d(TAG, "onClick   == rootClick");
        KeyboardUtil.hideSoftInput(this, view)
    }

    override fun onStart() {
        super.onStart()
        LogUtils.d(TAG, " onStart");
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed here so that it does not remain open after the Activity is
        // destroyed.
        mListDialog?.dismiss();
    }
}
