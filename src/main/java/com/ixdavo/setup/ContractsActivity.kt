/*
 * Shows the phonebook as a paged list of rows on a keypad-driven screen and starts a call to the
 * highlighted contact. iniView gathers the row views into three parallel lists. loadContract then
 * fills contractDate from SysPhonebook, either the full list or the matches for the search text.
 * refreshUi picks how many rows a page holds, and loadPageData writes names into those rows. onKey
 * moves the highlight with B and C, pages with 2 and 8 or types digits into the search box, and
 * calls through callByContact on # or D. currentPage, curSelect, step, pagesize and currentMax are
 * shared between these methods, and loadContract must run before refreshUi. The companion keeps
 * the live instance so updateContractsUI can trigger a reload from outside.
 */
package com.ixdavo.setup

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.Intent

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.base.utils.Util
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DensityUtils
import com.ixdavo.v700.FontSizeManager
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ContractsActivity : BaseLabel() {
    private val TAG = "ContractsActivity"

    /**
     * Highlight image for each row; index i in selectIv, selectRl and selectTxt refers to the same
     * on-screen row, which is why iniView builds all three lists under identical conditions.
     */
    private val selectIv = ArrayList<ImageView>();

    private val selectRl = ArrayList<View>();

    private val selectTxt = ArrayList<TextView>();

    /**
     * pagesize is the number of pages in contractDate, and currentPage is zero-based.
     */
    private var pagesize = 0;
    private var currentPage = 0;

    /**
     * Index of the highlighted row within the current page, not within contractDate.
     */
    private var curSelect = 0;

    /**
     * Count of contacts from the first entry of the current page to the end of the list; it can
     * exceed step, and rows at or beyond it are hidden.
     */
    private var currentMax = 0;

    /**
     * The list currently on screen, either the whole phonebook or the search result; the row text
     * and the call index both read from it.
     */
    private val contractDate = ArrayList<SysPhonebook.Item>();
    private var isSearch = false

    /**
     * Rows per page, recomputed in refreshUi from prePage, the search mode and the font setting.
     */
    private var step = 10;

    private var sipState = 0

    private var mCoroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before the base onCreate runs, so any use of it there sees true.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_contracts_rtl)
        } else {
            setContentView(R.layout.activity_contracts)
        }
        // Views are collected before mInstance is assigned, so updateContractsUI has no effect
        // until the row lists exist.
        iniView();
        mInstance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the static reference stops updateContractsUI from reaching a destroyed
        // activity.
        mInstance = null
    }

    /**
     * Runs the reload on the main dispatcher, so the view updates in loadContract and refreshUi
     * happen on the UI thread whichever thread calls updateContractsUI.
     */
    private fun updateUI() {
        mCoroutineScope.launch(Dispatchers.Main) {
            loadContract()
            refreshUi()
        }
    }

    private fun iniView() {
        // With search enabled, digit keys type into etSearch instead of paging, so the up and down
        // labels are hidden.
        isSearch = SysPhonebook.enableSearch == 1
        if (isSearch) {
            findViewById<LinearLayout>(R.id.llSearch).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtUp)?.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.txtDn)?.visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llSearch).visibility = View.GONE
            findViewById<TextView>(R.id.txtUp)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtDn)?.visibility = View.VISIBLE
        }

        val drawable2 = resources.getDrawable(R.drawable.ic_e_new)
        drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight())
        findViewById<TextView>(R.id.ok).setCompoundDrawables(null, null, drawable2, null)
        findViewById<TextView>(R.id.ok).setText(R.string.call_info1);

        // Search mode drops rows 5 and 10, and search mode with font 1 also drops rows 4 and 9.
        // This leaves 10, 8 or 6 rows, matching the largest step refreshUi can choose in each
        // mode.
        selectIv.add(findViewById<ImageView>(R.id.iv01Bg));
        selectIv.add(findViewById<ImageView>(R.id.iv02Bg));
        selectIv.add(findViewById<ImageView>(R.id.iv03Bg));
        if (sys.preference.font != 1 || !isSearch) {
            selectIv.add(findViewById<ImageView>(R.id.iv04Bg))
        }
        if (!isSearch) {
            selectIv.add(findViewById<ImageView>(R.id.iv05Bg));
        }
        selectIv.add(findViewById<ImageView>(R.id.iv06Bg));
        selectIv.add(findViewById<ImageView>(R.id.iv07Bg));
        selectIv.add(findViewById<ImageView>(R.id.iv08Bg));
        if (sys.preference.font != 1 || !isSearch) {
            selectIv.add(findViewById<ImageView>(R.id.iv09Bg))
        }
        if (!isSearch) {
            selectIv.add(findViewById<ImageView>(R.id.iv10Bg));
        }

        selectRl.add(findViewById<ConstraintLayout>(R.id.rl01));
        selectRl.add(findViewById<ConstraintLayout>(R.id.rl02));
        selectRl.add(findViewById<ConstraintLayout>(R.id.rl03));
        if (sys.preference.font != 1 || !isSearch) {
            selectRl.add(findViewById<ConstraintLayout>(R.id.rl04))
        }
        if (!isSearch) {
            selectRl.add(findViewById<ConstraintLayout>(R.id.rl05));
        }
        selectRl.add(findViewById<ConstraintLayout>(R.id.rl06));
        selectRl.add(findViewById<ConstraintLayout>(R.id.rl07));
        selectRl.add(findViewById<ConstraintLayout>(R.id.rl08));
        if (sys.preference.font != 1 || !isSearch) {
            selectRl.add(findViewById<ConstraintLayout>(R.id.rl09))
        }
        if (!isSearch) {
            selectRl.add(findViewById<ConstraintLayout>(R.id.rl10));
        }

        selectTxt.add(findViewById<TextView>(R.id.txt01));
        selectTxt.add(findViewById<TextView>(R.id.txt02));
        selectTxt.add(findViewById<TextView>(R.id.txt03));
        if (sys.preference.font != 1 || !isSearch) {
            selectTxt.add(findViewById<TextView>(R.id.txt04))
        }
        if (!isSearch) {
            selectTxt.add(findViewById<TextView>(R.id.txt05));
        }
        selectTxt.add(findViewById<TextView>(R.id.txt06));
        selectTxt.add(findViewById<TextView>(R.id.txt07));
        selectTxt.add(findViewById<TextView>(R.id.txt08));
        if (sys.preference.font != 1 || !isSearch) {
            selectTxt.add(
                findViewById<TextView>(
                    R.id.txt09,
                )
            )
        }
        if (!isSearch) {
            selectTxt.add(findViewById<TextView>(R.id.txt10));
        }

        // Fills and pages the list first, then applies the font size to the screen and the
        // title-bar icons.
        loadContract()
        refreshUi()
        FontSizeManager.getInstance().setFontSize(this)
        changeTitleBarImgSize()
    }

    /**
     * Refreshes the network and SIP status icons, then scales them for the current font setting;
     * it is also rerun when the preference broadcast arrives.
     */
    private fun changeTitleBarImgSize() {
        checkNet()
        FontSizeManager.getInstance().applyIconSize(ivNet)
        checkSip(false)
        FontSizeManager.getInstance().applyIconSize(ivSip)
        checkSip2(false)
        FontSizeManager.getInstance().applyIconSize(ivSip2)
    }

    private fun loadContract() {
        contractDate.clear()
        // Search text is trimmed, so typing only spaces still loads the full list. When search is
        // disabled nothing is appended to etSearch, so the full list is always loaded.
        val searchName =
            findViewById<EditText>(R.id.etSearch).text.toString().trim()
        if (searchName.isEmpty()) contractDate.addAll(SysPhonebook.getContactsList()) else contractDate.addAll(
            SysPhonebook.getSearchItemsByName(
                searchName
            )
        );
    }

    private fun refreshUi() {
        // On an empty list, step is left as it was and loadPageData hides every row, because
        // currentMax is zero or negative.
        if (contractDate.isEmpty()) {
            loadPageData(currentPage);
            return;
        }

        // prePage 0 halves the rows per page, giving 5, 4 or 3 instead of 10, 8 or 6.
        if (SysPhonebook.prePage == 0) {
            step =
                if (isSearch) if (sys.preference.font == 1) 3 else 4 else 5;
        } else {
            step =
                if (isSearch) if (sys.preference.font == 1) 6 else 8 else 10;
        }
        // Every refresh moves the highlight back to the first row.
        curSelect = 0
        selected(curSelect)
        // Ceiling division: 23 contacts with step 10 gives 2 full pages plus 1, so 3 pages.
        pagesize = if (contractDate.size % step == 0) contractDate.size / step
        else contractDate.size / step + 1;
        // Clamps the page when the list shrinks; if a search cuts 3 pages to 1 while on page 2,
        // min(2, 0) shows page 0.
        loadPageData(minOf(currentPage, pagesize - 1));
    }

    private fun loadPageData(index: Int) {
        currentPage = index;
        freshCardDes();
        var start = step * index;

        // For example, 23 contacts with step 10 on page 2 gives start 20 and currentMax 3, so rows
        // 0 to 2 get names and rows 3 to 9 are hidden. On page 0 currentMax is 23, and all 10 rows
        // are filled.
        currentMax = (contractDate.size - start);

        var i = 0;
        if (step > 0) {
            do {
                // The i < currentMax test keeps start + i within contractDate.
                if (i < currentMax) {
                    selectRl[i].visibility = View.VISIBLE;
                    // For pages of 6 rows or fewer, the text and highlight get fixed widths. These
                    // are 300 and 400 dp, or 150 and 200 dp when font is 1, with a 30 dp highlight
                    // height.
                    if (step < 7) {
                        val txt = selectTxt[i]
                        val txtParams = txt.layoutParams
                        txtParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                        txtParams.width =
                            DensityUtils.dp2px(this, if (sys.preference.font == 1) 150f else 300f)
                        txt.layoutParams = txtParams
                        val iv = selectIv[i]
                        val ivParams = iv.layoutParams
                        ivParams.height = DensityUtils.dp2px(this, 30f)
                        ivParams.width =
                            DensityUtils.dp2px(this, if (sys.preference.font == 1) 200f else 400f)
                        iv.layoutParams = ivParams
                    }
                    val item = contractDate[start + i]
                    selectTxt[i].text = item.name
                } else {
                    // Any failure while hiding a row is ignored, and the loop goes on to the next
                    // row.
                    try {
                        selectRl[i].visibility = View.INVISIBLE;
                    } catch (e: Exception) {
                    }
                }
                i++;
            } while (i < step)
        }
    }

    override fun onTimer() {
        // The timer keeps the position counter in step with curSelect, including after branches
        // that change curSelect after loadPageData.
        super.onTimer();
        freshCardDes();
    }

    private fun freshCardDes() {


        // One-based position over the total. For example, page 1, step 10, curSelect 3 and 25
        // contacts gives 10 + 3 + 1, shown as (14/25). An empty list gives (0/0).
        var index = currentPage * step + curSelect + if (contractDate.isNotEmpty()) 1 else 0;
        if (index < 0) {
            index = 0;
        }
        val s =
            resources.getString(R.string.contacts1) + "(" + index + "/" + contractDate.size + ")";
        val txtCardDes = findViewById<TextView>(R.id.txtCardDes)
        txtCardDes.text = s
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        when (key) {
            null -> {
                return
            }

            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" -> {
                // In search mode every digit, including 2 and 8, extends the search text and
                // reloads, so paging by key is unavailable.
                if (isSearch) {
                    // keys 2 and 8 are appended without being logged
                    if (key != "2" && key != "8") {
                        LogUtil.d(
                            "devuser",
                            "key = $key text = ${findViewById<EditText>(R.id.etSearch).text}"
                        )
                    }
                    findViewById<EditText>(R.id.etSearch).text.append(key)
                    loadContract()
                    refreshUi()
                    return
                }

                // 2 goes to the previous page and wraps from the first page to the last; 8 goes to
                // the next page and wraps from the last to the first. With a single page both do
                // nothing.
                if (key == "2") {
                    if (currentPage > 0) {
                        curSelect = 0
                        selected(curSelect)
                        loadPageData(currentPage - 1)
                    } else if ((currentPage == 0) && (pagesize > 1)) {
                        curSelect = 0
                        selected(curSelect)
                        loadPageData(pagesize - 1)
                    }
                    return
                } else if (key == "8") {
                    if (currentPage < (pagesize - 1)) {
                        curSelect = 0
                        selected(curSelect)
                        loadPageData(currentPage + 1)
                    } else if ((currentPage == (pagesize - 1)) && (pagesize > 1)) {
                        curSelect = 0
                        selected(curSelect)
                        loadPageData(0)
                    }
                    return
                }
                return
            }

            "#" -> {}
            "*" -> {
                // The first * clears a non-blank search and shows the full list again; * with no
                // search text closes the screen.
                if (isSearch) {
                    val searchName =
                        findViewById<EditText>(R.id.etSearch).text.toString().trim()
                    if (searchName.isNotBlank()) {
                        findViewById<EditText>(R.id.etSearch).text.clear()
                        loadContract()
                        refreshUi()
                        return
                    }
                }

                finish()
                return
            }

            "B" -> {
                // B moves up. Within a page it goes to the previous row. From the top of a later
                // page it goes to the previous page's last row, which is full, so step - 1. From
                // the top of page 0 it wraps to the last filled row of the last page.
                if (curSelect > 0) {
                    curSelect--;
                    selected(curSelect)
                    return
                } else if (currentPage > 0) {
                    curSelect = step - 1
                    selected(curSelect)
                    loadPageData(currentPage - 1)
                    return;
                } else if ((currentPage == 0) && (pagesize > 1)) {
                    loadPageData(pagesize - 1);
                    curSelect = currentMax - 1
                    if (currentMax > step) {
                        curSelect = step - 1;
                    }
                    selected(curSelect)
                    return;
                }
                // Reached only with a single page and the highlight on row 0, so B wraps to that
                // page's last filled row. On an empty list this is selected(-1), which hides every
                // highlight.
                if (currentPage == 0) {
                    selected(currentMax - 1)
                }
                return;
            }

            "C" -> {
                // C moves down. It goes to the next row if that row holds a contact, otherwise to
                // the next page if contacts remain, otherwise from the last page back to page 0.
                // For 23 contacts, step 10, page 2 and curSelect 2, the first two tests fail (3 <
                // 3 and 23 > 23) and the third wraps.
                if (curSelect < (step - 1) && curSelect + 1 < currentMax) {
                    curSelect++;
                    selected(curSelect)
                    return
                } else if (contractDate.size > ((curSelect + 1) + currentPage * step)) {
                    curSelect = 0
                    selected(curSelect)
                    loadPageData(currentPage + 1);
                    return
                } else if ((currentPage == (pagesize - 1)) && (pagesize > 1)) {
                    loadPageData(0);
                    curSelect = 0
                    selected(curSelect)
                    return;
                }
                // On a single page, C on the last filled row returns the highlight to row 0.
                if ((currentPage == (pagesize - 1)) && curSelect == (currentMax - 1)) {
                    selected(0)
                }
                return;
            }

            "D" -> {}

            else -> {
                return
            }
        }
        if (contractDate.isEmpty()) {
            return;
        }
        // Maps the highlight to the list: page 1, step 10 and curSelect 4 call contractDate[14].
        val index = currentPage * step + curSelect
        if (contractDate.isNotEmpty()) {
            val phonebook = contractDate[index]
            callByContact(phonebook)
        }
    }

    private fun callByContact(phonebook: SysPhonebook.Item) {
        // A new Item is built, so rewriting its number and type below leaves the entry in
        // contractDate unchanged.
        val item = SysPhonebook.Item(
            phonebook.name,
            phonebook.sipAccount,
            phonebook.type,
            phonebook.number,
            phonebook.apartment,
        )
        Log.i(TAG, "callByContact item:$item")
        // Only type 2 is rewritten. Its number changes only when SIP account 2 is registered, or
        // when cloud and CMS are off and account 1 is registered; otherwise the stored number is
        // used.
        item.type = when(item.type){
            2->{
                val iNumber: String = if (Constants.getSip2State() == 1 || (!CloudHelper.isCloudOrCMSEnable() && Constants.getSipState() == 1)) {
                    if (item.number.startsWith("sip:") && item.number.contains("@")) {
                        // A sip: URI splitting into more than two colon parts already carries a
                        // port and is kept. sip:101@host splits into two parts, so the realm_port
                        // of account 2 or 1 is appended.
                        if (item.number.split(":").size > 2) {
                            item.number
                        } else {
                            if (item.sipAccount == 2){
                                "${item.number}:${sys.sip2.realm_port}"
                            }else{
                                "${item.number}:${sys.sip.realm_port}"
                            }
                        }
                    } else {
                        // A bare number gets @ plus the proxy with its first four characters
                        // dropped, using account 2 when cloud or CMS is on or the entry names
                        // account 2, otherwise account 1; the result then passes through
                        // Util.appendSip.
                        Util.appendSip(
                            if ((CloudHelper.isCloudOrCMSEnable() || item.sipAccount == 2) && (Constants.getSip2State() == 1)) {
                                item.number + "@" + sys.sip2.proxy.substring(4)
                            } else if ((item.sipAccount == 1) && (Constants.getSipState() == 1)) {
                                item.number + "@" + sys.sip.proxy.substring(4)
                            } else {
                                item.number
                            }
                        )
                    }
                } else {
                    item.number
                }
                item.number = iNumber
                item.type
            }
            else -> item.type
        }
        Log.i(TAG, "callByContact2 item:$item")
        // Type 1 calls by IP, type 2 by SIP URI, and any other type by the building, unit and room
        // derived from the apartment field.
        when (item.type) {
            1 -> {
                TalkActivity.startTalkActivityByIP(this, item.number, item.name)
            }

            2 -> {
                TalkActivity.startTalkActivityBySip(this, item.number, item.name)
            }

            else -> {
                val buildingUnitRoom = utils.getBuildingUnitRoom(item.apartment)
                TalkActivity.startTalkActivityByRoomNo(this, buildingUnitRoom, item.name)
            }

        }
    }

    /**
     * Shows only the highlight at index and hides the rest; an index outside the list, such as -1,
     * hides them all. It also stores index as curSelect.
     */
    private fun selected(index: Int) {
        val len = selectIv.size

        if (len > 0) {
            var i = 0;
            do {
                if (i == index) {
                    selectIv[i].visibility = View.VISIBLE;
                } else {
                    selectIv[i].visibility = View.INVISIBLE;
                }
                i++;
            } while (i < len)
        }
        curSelect = index;
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        // A preference change reapplies the font size and rescales the title-bar icons without
        // reloading the list.
        when (intent?.action) {
            "action_set_preference" -> {
                FontSizeManager.getInstance().setFontSize(this)
                changeTitleBarImgSize()
            }

            else -> {}
        }
    }

    companion object {
        /**
         * Holds the created activity from onCreate to onDestroy; updateContractsUI does nothing
         * while it is null.
         */
        private var mInstance: ContractsActivity ?= null
        @JvmStatic
        fun updateContractsUI() {
            mInstance?.updateUI()
        }
    }
}
