/*
 * Shows stored passwords four per page, each row with its number, password and the relays it
 * opens. Assigning curPage redraws the page, so onCreate fills the row view lists before setting
 * it, and onKey pages by changing it.
 */
package com.ixdavo.setup

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.PwdData
import com.ixdavo.misc.SysAccess
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants

class ShowPwdActivity : BaseLabel() {
    private val pLis: ArrayList<TextView> = ArrayList()
    private val rLis: ArrayList<TextView> = ArrayList()
    private val iLis: ArrayList<TextView> = ArrayList()
    private var lis: ArrayList<PwdData> = ArrayList()
    /**
     * The initializer sets the backing field without running the setter, so nothing is drawn until
     * onCreate assigns curPage.
     */
    private var curPage: Int = 0
        set(page) {
            field = page
            // Counts the filled rows; e.g. 10 passwords on page 2 give 10 - 8 = 2, so entries 9
            // and 10 show and the last two rows are blanked. A page past the end gives zero or
            // less and blanks every row.
            val cnt = if (lis.size < (page * 4 + 4)) {
                (lis.size - page * 4)
            } else if (0 == page && lis.size < 4) {
                lis.size
            } else {
                4
            }

            for (i in 0 until 4) {

                // RTL layouts put the dot before the number.
                if(Constants.isLayoutRtl(this@ShowPwdActivity)){ // 阿拉伯语数字序号
                    iLis[i].text = ".${1 + i + page * 4}"
                }else{
                    iLis[i].text = "${1 + i + page * 4}."
                }

                if (i < cnt) {
                    pLis[i].text = lis[i + page * 4].pwd
                    rLis[i].text = getRelay(lis[i + page * 4].relays)
                } else {
                    pLis[i].text = ""
                    rLis[i].text = ""
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        openBroadcast = true
        super.onCreate(savedInstanceState)

        if(Constants.isLayoutRtl(this))
            setContentView(R.layout.activity_show_pwd_rtl)
        else
            setContentView(R.layout.activity_show_pwd)

        findViewById<TextView>(R.id.txtDn).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtUp).visibility = View.VISIBLE
        lis = PwdAccess.pwdList
        pLis.add(findViewById(R.id.tvPwd1))
        pLis.add(findViewById(R.id.tvPwd2))
        pLis.add(findViewById(R.id.tvPwd3))
        pLis.add(findViewById(R.id.tvPwd4))

        rLis.add(findViewById(R.id.tvRel1))
        rLis.add(findViewById(R.id.tvRel2))
        rLis.add(findViewById(R.id.tvRel3))
        rLis.add(findViewById(R.id.tvRel4))

        iLis.add(findViewById(R.id.tvOne))
        iLis.add(findViewById(R.id.tvTwo))
        iLis.add(findViewById(R.id.tvThree))
        iLis.add(findViewById(R.id.tvFour))

        curPage = 0
    }

    override fun onTimer() {
        super.onTimer()
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        when (key) {
            "*" -> finish()
            "2","B" -> {
                if (curPage >= 1) {
                    curPage--
                }
            }
            "8","C" -> {
                // Pages are limited to 0–24 whatever the list size.
                if (curPage < 24) {
                    curPage++
                }
            }
            else -> {
            }
        }
    }

    /**
     * Position i in the comma-separated flags is relay i; e.g. "1,0,1" gives the names of relays 0
     * and 2 joined by a comma, and no "1" gives an empty string.
     */
    private fun getRelay(str: String): String {
        val ss = str.split(*arrayOf(","))
        val sb = StringBuilder()
        for (i in ss.indices) {
            if ("1" == ss[i]) {
                val relayName = SysAccess.getRelayDisplayName(this@ShowPwdActivity, i)
                sb.append(SysAccess.formatRelayNameForUi(relayName))
                sb.append(",")
            }
        }
        // Removes the comma left after the last name.
        if (sb.length > 0) {
            sb.deleteCharAt(sb.length - 1)
        }
        return sb.toString()
    }
}
