/*
 * Holds the in-memory list of access passwords, checks additions and edits, and maps a matched
 * password to the relays it opens. addPwd and editPwd commit a change only when checkPwdCanUse
 * returns 1. That check applies the model's capacity limit and the length and relay rules, and it
 * rejects duplicates here and in PersonHelper. All lookups are exact string matches over pwdList.
 */
package com.ixdavo.misc

import android.text.TextUtils
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.RelayResult
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model

object PwdAccess {
    var pwdList = ArrayList<PwdData>()

    fun deletePwd(pwd: String): Boolean {
        var isDelSul = false
        var temp = -1
        var i = 0
        val lastIndex = pwdList.size - 1
        if (lastIndex >= 0) {
            var next = 0
            do {
                i = next
                next = i + 1
                if (pwdList[i].pwd == pwd) {
                    // With several equal entries only the last match is removed, since temp is
                    // overwritten on each hit.
                    temp = i
                }
            } while (next <= lastIndex)
        }
        if (temp != -1) {
            pwdList.removeAt(temp)
            isDelSul = true
        }
        return isDelSul
    }

    fun deletePwds(index_str: String) {
        try {
            val indexes = java.util.ArrayList<Int>()
            // index_str is a semicolon-separated list of list positions, such as "0;3;5".
            val lastIndex = Regex(pattern = ";").split(index_str, 0).size - 1
            var i = 0
            if (lastIndex >= 0) {
                var next = 0
                do {
                    i = next
                    next = i + 1
                    val parts = Regex(pattern = ";").split(index_str, 0)
                    indexes.add(parts[i].toInt())
                } while (next <= lastIndex)
            }
            // Removing from the highest position first keeps the lower positions valid when the
            // input is ascending, so "0;3;5" removes 5, then 3, then 0.
            indexes.reverse()
            val lastPos = indexes.size - 1
            if (lastPos >= 0) {
                var nextPos = 0
                do {
                    val pos = nextPos
                    nextPos = pos + 1
                    pwdList.removeAt(indexes[pos])
                } while (nextPos <= lastPos)
            }
        } catch (e: Exception) {
            // A non-numeric part fails before anything is removed, but an out-of-range position
            // throws after the earlier removals have already happened.
            e.printStackTrace()
        }
    }

    fun addPwd(pwdData: PwdData): Int {
        val result = checkPwdCanUse(-1, pwdData)
        if (result == 1) pwdList.add(pwdData)
        return result
    }

    fun editPwd(index: Int, pwdData: PwdData): Int {
        val result = checkPwdCanUse(index, pwdData)
        if (result == 1) pwdList[index] = pwdData
        return result
    }

    /**
     * Returns 1 when the password is usable. Returns -2 when a new entry (index < 0) would exceed
     * Model.getMaxPwdNum(). Returns -1 when the length is outside 4..8, when no relay is selected
     * while electricLock is not 1, when another index holds the same password, or when
     * PersonHelper already holds it.
     */
    fun checkPwdCanUse(index: Int, pwdData: PwdData): Int {
        // the password itself is masked so it never reaches the log
        val logData = pwdData.copy(pwd = "****")
        if (index < 0 && pwdList.size >= Model.getMaxPwdNum()) {
            LogUtils.d("PwdAccess", "fail pwd:$logData")
            return -2
        }
        if (TextUtils.isEmpty(pwdData.pwd) || pwdData.pwd.length < 4 || pwdData.pwd.length > 8
            || (pwdData.electricLock != 1 &&
                    (TextUtils.isEmpty(pwdData.relays) || pwdData.relays == "0,0,0" || pwdData.relays == ",,"))
        ) {
            LogUtils.d("PwdAccess", "fail pwd:$logData")
            return -1
        }
        // Passing the edited index lets an entry keep its own password.
        if (hasRepeatPwd(pwdData.pwd, index)) {
            LogUtils.d("PwdAccess", "fail pwd:$logData")
            return -1
        }
        if (PersonHelper.isPasswordExist(pwdData.pwd)) {
            LogUtils.d("PwdAccess", "fail pwd:$logData")
            return -1
        }
        LogUtils.d("PwdAccess", "success pwd:$logData")
        return 1
    }

    fun hasRepeatPwd(pwd: String, excludeIndex: Int = -1): Boolean {
        for ((i, item) in pwdList.withIndex()) {
            if (i != excludeIndex && item.pwd == pwd) return true
        }
        return false
    }

    fun reset() {
        pwdList.clear()
    }

    fun verify(p: String): Boolean {
        for (item in pwdList) {
            if (item.pwd == p) return true
        }
        return false
    }

    fun isPasswordExist(password: String): Boolean {
        for (item in pwdList) {
            if (item.pwd == password) return true
        }
        return false
    }

    fun getRelays(pwd: String): RelayResult {
        for (item in pwdList) {
            if (item.pwd == pwd) {
                var electricLock = ""
                val list = java.util.ArrayList<SysAccess.LockItem>()
                val electricLockItem = SysAccess.getElectricLock()
                // The electric lock item is added only when one exists and this entry enables it.
                if (SysAccess.getElectricLock() != null && item.electricLock == 1) {
                    electricLock = "1"
                    list.add(electricLockItem)
                }
                return RelayResult(item.relays, electricLock, list)
            }
        }
        // No match gives empty relays and no lock.
        return RelayResult("", "")
    }

    fun availableCount(): Int {
        var count = 0
        for (item in pwdList) {
            // Entries whose pwd is exactly "...." are not counted.
            if (item.pwd != "....") count++
        }
        return count
    }

    /**
     * Turns a three-flag string into semicolon-separated relay numbers, so "1,0,1" gives "0;2" and
     * "0,0,0" gives an empty string.
     */
    fun rebuildRelaysVal(relays: String): String {
        val relaysSplit = Regex(",").split(relays, 0)
        var relaysVal = (if (relaysSplit.isNotEmpty() && relaysSplit[0] == "1") "0;" else "") +
                (if (relaysSplit.size > 1 && relaysSplit[1] == "1") "1;" else "") +
                (if (relaysSplit.size > 2 && relaysSplit[2] == "1") "2;" else "")
        // Drops the trailing semicolon left by the last selected relay.
        if (!TextUtils.isEmpty(relaysVal)) relaysVal = relaysVal.substring(0, relaysVal.length - 1)
        return relaysVal
    }
}
