/*
 * Shows every stored person as a paged list of ten rows and lets a keypad move a highlight through
 * it. People are copied from PersonHelper into allUsersDate, refreshUi works out the page count,
 * and loadPageData fills the ten row views for the current page. selected moves the highlight and
 * records curSelect. onKey handles paging, moving between rows, opening the highlighted person in
 * SetupActivity for editing, and closing the screen. The list is reloaded on resume and whenever
 * one of the two user-list broadcasts arrives, so edits made elsewhere show up on return.
 */
package com.ixdavo.setup.user.all

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.setup.SetupActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ToastUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SetupAllUsersActivity : BaseLabel() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SetupAllUsersActivity::class.java)
            // NEW_TASK lets this be started from a context that is not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(intent)
        }
    }

    private val TAG: String = javaClass.simpleName

    /**
     * Page count, zero-based current page, and how many users remain from the first row of the
     * current page; currentMax can exceed ten on any page before the last.
     */
    private var pagesize = 0
    private var currentPage = 0
    private var currentMax = 0

    /**
     * Parallel lists of the ten row highlights, row containers and name labels, filled in order in
     * iniView; the paging code indexes all three by row 0 to 9.
     */
    private val selectIv = ArrayList<View>()
    private val selectRl = ArrayList<View>()
    private val selectTxt = ArrayList<TextView>()
    private val allUsersDate = ArrayList<PersonItem>()

    private var curSelect = 0                                //当前选择的选项

    override fun onCreate(savedInstanceState: Bundle?) {
        openBroadcast = true
        super.onCreate(savedInstanceState)
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_contracts_rtl)
        } else {
            setContentView(R.layout.activity_contracts)
        }

        iniView()
    }

    private fun iniView() {
        findViewById<View>(R.id.llSearch)?.visibility = View.GONE
        findViewById<View>(R.id.txtUp)?.visibility = View.VISIBLE
        findViewById<View>(R.id.txtDn)?.visibility = View.VISIBLE
        selectIv.add(findViewById(R.id.iv01Bg))
        selectIv.add(findViewById(R.id.iv02Bg))
        selectIv.add(findViewById(R.id.iv03Bg))
        selectIv.add(findViewById(R.id.iv04Bg))
        selectIv.add(findViewById(R.id.iv05Bg))
        selectIv.add(findViewById(R.id.iv06Bg))
        selectIv.add(findViewById(R.id.iv07Bg))
        selectIv.add(findViewById(R.id.iv08Bg))
        selectIv.add(findViewById(R.id.iv09Bg))
        selectIv.add(findViewById(R.id.iv10Bg))
        selectRl.add(findViewById(R.id.rl01))
        selectRl.add(findViewById(R.id.rl02))
        selectRl.add(findViewById(R.id.rl03))
        selectRl.add(findViewById(R.id.rl04))
        selectRl.add(findViewById(R.id.rl05))
        selectRl.add(findViewById(R.id.rl06))
        selectRl.add(findViewById(R.id.rl07))
        selectRl.add(findViewById(R.id.rl08))
        selectRl.add(findViewById(R.id.rl09))
        selectRl.add(findViewById(R.id.rl10))
        selectTxt.add(findViewById(R.id.txt01))
        selectTxt.add(findViewById(R.id.txt02))
        selectTxt.add(findViewById(R.id.txt03))
        selectTxt.add(findViewById(R.id.txt04))
        selectTxt.add(findViewById(R.id.txt05))
        selectTxt.add(findViewById(R.id.txt06))
        selectTxt.add(findViewById(R.id.txt07))
        selectTxt.add(findViewById(R.id.txt08))
        selectTxt.add(findViewById(R.id.txt09))
        selectTxt.add(findViewById(R.id.txt10))

        loadAllUsers()
        refreshUi()
    }

    private fun loadAllUsers(){
        allUsersDate.clear()
        allUsersDate.addAll(PersonHelper.getPersons())
    }

    private fun refreshUi(){
        // With no users the title is shown without a count, because showIndex leaves the text
        // unchanged when the list is empty.
        if (allUsersDate.isEmpty()) {
            findViewById<TextView>(R.id.txtCardDes).text = resources.getString(R.string.all_users)
        }

        // curSelect can be -1 after an empty list was shown, so it is clamped back to row 0 here.
        selected(maxOf(curSelect, 0))
        // Rounds up, so 23 users give 3 pages, 20 give 2, and none give 0.
        pagesize = if (allUsersDate.size % 10 == 0) allUsersDate.size / 10 else allUsersDate.size / 10 + 1
        loadPageData(currentPage)
    }

    private fun loadPageData(index: Int) {
        currentPage = index
        showIndex()
        LogUtils.d(TAG, "currentPage = $currentPage")
        val offset = index * 10
        // Users left from this page's first row; for example, 23 users on page 2 give 3, so rows 3
        // to 9 are hidden.
        this.currentMax = allUsersDate.size - offset
        LogUtils.d(TAG, "allUsersDate.size = " + allUsersDate.size)
        LogUtils.d(TAG, "offset = $offset")
        LogUtils.d(TAG, "currentMax = $currentMax")

        var i = 0
        // The post-increment test runs the body for i = 0 through 9, which covers exactly the ten
        // rows.
        do {
            LogUtils.d(TAG, "offset = $offset  i = $i")
            if (i < currentMax) {
                selectRl[i].visibility = View.VISIBLE
                selectTxt[i].text = allUsersDate[offset + i].name
            } else {
                selectRl[i].visibility = View.INVISIBLE
            }
        } while (i++ < 10 - 1)

        // Keeps the highlight on a filled row after the list shrank. An emptied page steps back to
        // row 9 of the previous page; otherwise the last filled row is chosen. With no users at
        // all this selects -1, which hides every highlight.
        if (curSelect >= currentMax) {
            if (currentMax == 0 && currentPage > 0) {
                selected(9)
                loadPageData(currentPage - 1)
            } else {
                selected(currentMax - 1)
            }
        }
    }

    override fun onKey(keyCode: String?) {
        super.onKey(keyCode)
        when (keyCode) {
            "2" -> {
                if (currentPage > 0) {
                    curSelect = 0
                    selected(curSelect)
                    loadPageData(currentPage - 1)
                }
                showIndex()
            }
            "8" -> {
                if (currentPage < pagesize - 1) {
                    curSelect = 0
                    selected(curSelect)
                    loadPageData(currentPage + 1)
                }
                showIndex()
            }
            "B" -> {
                // B moves up one row, and from the top row it wraps to row 9 of the previous page.
                if (curSelect > 0) {
                    curSelect--
                    selected(curSelect)
                } else if (currentPage > 0) {
                    curSelect = 9
                    selected(curSelect)
                    loadPageData(currentPage - 1)
                }
                showIndex()
            }
            "C" -> {
                // C moves down only onto a filled row. From row 9 it goes to row 0 of the next
                // page if a user exists there: with 23 users, row 9 of page 1 is user 20, and 23 >
                // 20 allows the move.
                if (curSelect < 9) {
                    if (curSelect + 1 < currentMax) {
                        curSelect++
                        selected(curSelect)
                    }
                } else if (allUsersDate.size > currentPage * 10 + curSelect +1) {
                    curSelect = 0
                    selected(curSelect)
                    loadPageData(currentPage + 1)
                }
                showIndex()
            }
            "D", "#" -> {
                if (allUsersDate.isEmpty()) return

                // Absolute list position of the highlighted row, which is passed to SetupActivity
                // along with the item.
                val index = currentPage * 10 + curSelect
                if (allUsersDate.isNotEmpty()) {
                    val item = allUsersDate[index]
                    SetupActivity.start(this, SetupActivity.TYPE_EDIT_USER, item, index)
                }
            }
            "*" -> finish()
            else -> {}
        }
        // Reached after every key except D or # on an empty list, which returns early.
        ToastUtil.cancel()
    }

    /**
     * Shows only the highlight for the given row, and any index outside 0 to 9 hides them all. The
     * index is stored as curSelect either way.
     */
    private fun selected(index: Int) {
        val size = selectIv.size
        if (size > 0) {
            for (i in 0 until size) {
                if (i == index) selectIv[i].visibility = View.VISIBLE else selectIv[i].visibility = View.INVISIBLE
            }
        }
        curSelect = index
    }

    private fun showIndex() {
        if (allUsersDate.isNotEmpty()) {
            // Appends a one-based position and the total; for example, row 2 on page 1 with 23
            // users shows (13/23).
            findViewById<TextView>(R.id.txtCardDes).text = resources.getString(R.string.all_users) +
                    "(" +(currentPage * 10 + curSelect + 1) +"/"+ allUsersDate.size + ")"
        }
    }

    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        // These are the two actions SetupAllUsersViewModel broadcasts after removing or editing a
        // person.
        intentFilter?.addAction("action_update_all_users_ui")
        intentFilter?.addAction("action_remove_all_users_ui")
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        when (intent?.action) {
            "action_update_all_users_ui" -> updateUI()
            "action_remove_all_users_ui" -> updateUI()
            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return, because editing happens in SetupActivity.
        updateUI()
    }

    private fun updateUI() {
        // Runs on the main dispatcher because refreshUi touches views; the person lookup also runs
        // there.
        lifecycleScope.launch(Dispatchers.Main){
            loadAllUsers()
            refreshUi()
        }
    }
}
