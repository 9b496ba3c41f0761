/*
 * Handles contact-related requests: each method reads an XML parameter string through dxml, reads
 * or changes phonebook, group or speed-dial data, and answers through the callback with an
 * EventResult of status 200 and an XML body. Contact writes branch on Constants.isTouch, so touch
 * devices use Phonebook and PhonebookG and other devices use SysPhonebook. Writes are handed to a
 * thread pool, an AsyncTask or the IO coroutine scope, and the callback fires right away with
 * whatever result value is current at that moment. The shared fields mImportResult and
 * groupWriteResult are set to 100 before the work starts and replaced when it ends, and a later
 * request with action 3 reads that later value.
 */
package com.ixdavo.misc.contacts

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.model.event.EventResult
import com.ixdavo.model.group.GroupItem
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.setup.ContractsActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.CsvResult
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.dxml
import com.ixdavo.v700.utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * A singleton object, so its result fields are shared by every request and every thread that
 * touches them.
 */
object ContactsServiceImpl : IContactsService {

    private const val TAG = "ContactsServiceImpl"
    /**
     * Holds the result of the most recent contact delete, add, edit or CSV import from either
     * write path, and action 3 returns it.
     */
    var mImportResult: Int = 0
    var mCsvResult: CsvResult? = null
    var phonebookWriteResult = 100
    /**
     * Every coroutine launched here runs on the IO dispatcher and keeps running after the method
     * that started it has returned.
     */
    val mCoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Shared by contactsGroupWrite and speeddialWrite, so action 3 in either method returns the
     * result of whichever of the two ran last.
     */
    var groupWriteResult = 100

    /**
     * paramsStr is not read; the reply only tells the caller which file paths to load and which
     * mode flags apply.
     */
    override fun contactsRead(paramsStr: String, resultAction: (EventResult) -> Unit) {
        val param = dxml()
        param.setInt("/params/cloud_enable", CloudHelper.getRegisterTo())
        param.setInt("/params/rule_type", utils.apartmentNoRuleType())
        // Touch devices get Phonebook.web_path together with a separate group file, while other
        // devices get the /cfg/ path of SysPhonebook.file_name and no group file.
        if (Constants.isTouch) {
            param.setText("/params/file_name", Phonebook.web_path)
            param.setText("/params/group_file", "/cfg/phonebook_groups.xml")
            param.setInt("/params/touch", 1)
        } else {
            param.setText("/params/file_name", "/cfg/" + SysPhonebook.file_name)
            param.setInt("/params/touch", 0)
        }
        Log.e(TAG, "phonebook read:$param")
        resultAction.invoke(EventResult(200, param.toString()))
    }

    /**
     * Entry point for contact writes; touch devices are sent to contactsWrite2 before anything is
     * parsed.
     */
    override fun contactsWrite(paramsStr: String, resultAction: (EventResult) -> Unit) {
        Log.e(TAG, "contactsWrite:" + Constants.isTouch)
        if (Constants.isTouch) {
            contactsWrite2(paramsStr, resultAction)
            return
        }
        LogUtil.d(TAG, "contactsWrite:$paramsStr")
        val param = dxml(paramsStr)
        val action = param.getInt("/params/action", 0)
        val index = param.getText("/params/index", "")
        val typeTemp = param.getInt("/params/type", 0)
        var sipSize: Int
        // Only type 2 entries carry a sip value: it is forced to 2 when cloud or CMS is enabled,
        // otherwise it comes from the request with 1 as the default, and every other type gets -1.
        sipSize = if (typeTemp == 2) {
            if (CloudHelper.isCloudOrCMSEnable()) 2 else param.getInt("/params/sip", 1)
        } else {
            -1
        }
        val name = param.getText("/params/name", "")
        var number = param.getText("/params/number", "")
        var apartment = param.getText("/params/apartment", "")
        // Any apartment text containing "NaN" is treated as empty.
        if (apartment.contains("NaN")) {
            apartment = ""
        }
        // A type 0 entry with no apartment moves the number into it, so number "101" with
        // apartment "" becomes apartment "101" with number "".
        if (typeTemp == 0) {
            if (apartment.isEmpty()) {
                apartment = number
                number = ""
            }
        }
        val filePath = param.getText("/params/path", "")
        val xml = dxml()
        xml.setInt("/params/result", 100)
        // A non-empty path that does not contain "photo" is treated as a CSV import, and no action
        // code is read in that case.
        if (!TextUtils.isEmpty(filePath) && !filePath.contains("photo")) {
            mImportResult = 100
            @SuppressLint("StaticFieldLeak")
            val asyncTask: AsyncTask<Any?, Any?, Int> = object : AsyncTask<Any?, Any?, Int>() {
                override fun doInBackground(vararg objects: Any?): Int {
                    return SysPhonebook.uploadPhonebookCSVData(filePath)
                }

                override fun onPostExecute(value: Int) {
                    super.onPostExecute(value)
                    mImportResult = value
                }
            }
            asyncTask.execute()
            // execute returns at once and onPostExecute sets the final value later, so this reply
            // usually carries the 100 set above; the import result itself is read with action 3.
            xml.setInt("/params/result", mImportResult)
            resultAction.invoke(EventResult(200, xml.toString()))
            if (mImportResult == 0) {
                ContractsActivity.updateContractsUI()
                val i = Intent("action_change_contract_data")
                SysTalk.mContext.sendBroadcast(i)
            }
            return
        }
        // Action 0 deletes, 1 adds, 2 edits and 3 reports the value that the previous write left
        // in mImportResult.
        when (action) {
            0 -> ThreadUtil.mFixedThreadPool.execute {
                mImportResult = 100
                // "-1" removes every entry
                if (index == "-1") {
                    mImportResult = SysPhonebook.deleteAll()
                } else {
                    mImportResult = SysPhonebook.deleteItems(index)
                }
            }
            1 -> {
                mImportResult = 100
                // When the phonebook is full the reply carries -2 and no item is added;
                // mImportResult stays at 100.
                if (SysPhonebook.isMax()) {
                    xml.setInt("/params/result", -2)
                } else {
                    mCoroutineScope.launch(Dispatchers.IO) {
                        mImportResult = SysPhonebook.addItem(
                            SysPhonebook.Item(
                            name,
                            sipSize,
                            typeTemp,
                            number,
                            apartment
                        )
                        )
                    }
                }
            }
            2 -> {
                mImportResult = 100
                ThreadUtil.mFixedThreadPool.execute {
                    if (!TextUtils.isEmpty(index)) {
                        // The index is split on ";" with trailing empty parts dropped, and only
                        // the first entry is used, so "7;9;" edits item 7 only; a non-numeric
                        // first entry makes toInt throw on the pool thread before mImportResult is
                        // set to 0.
                        val items = index.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val i = items[0].toInt()
                        SysPhonebook.editItem(i, SysPhonebook.Item(name, sipSize, typeTemp, number, apartment))
                    }
                    // The result becomes 0 even when the index is empty, and the return value of
                    // editItem is not checked.
                    mImportResult = 0
                }
            }
            3 -> {
                // the result of an earlier action is polled here
                xml.setInt("/params/result", mImportResult)
                Log.d(TAG, "action : $action mImportResult :$mImportResult")
            }
        }
        Log.d(TAG, "contactsWrite22:$xml")
        resultAction.invoke(EventResult(200, xml.toString()))
        // Actions 0 to 2 always refresh the contacts screen and send the broadcast, even if the
        // background change has not finished yet.
        if (mImportResult == 0 || action == 0 || action == 1 || action == 2) {
            ContractsActivity.updateContractsUI()
            val i = Intent("action_change_contract_data")
            SysTalk.mContext.sendBroadcast(i)
        }
    }

    /**
     * Touch-device version of contactsWrite, which adds group ids, contact icons and a speed-dial
     * flag to each entry.
     */
    private fun contactsWrite2(paramsStr: String, resultAction: (EventResult) -> Unit) {
        LogUtil.i(TAG, "______________contactsWrite2______________$paramsStr")
        val param = dxml(paramsStr)
        val action = param.getInt("/params/action", -1)
        val index = param.getText("/params/index", "")
        val groupId = param.getInt("/params/groupId", 0)
        val group = param.getInt("/params/group", 0)
        var apartment = param.getText("/params/apartment", "")
        if (apartment.contains("NaN")) {
            apartment = ""
        }
        val fileName = param.getText("/params/pic", "")
        val speed = param.getInt("/params/speedEnable", 0)
        val typeTemp = param.getInt("/params/type", 0)
        var sipSize = -1
        if (typeTemp == 2) {
            sipSize = if (CloudHelper.isCloudOrCMSEnable()) {
                2
            } else {
                param.getInt("/params/sip", 1)
            }
        }
        LogUtil.d("robin", "$action $index $sipSize")
        val name = param.getText("/params/name")
        var number = param.getText("/params/number")
        var sip = ""
        var ip = ""
        // A type 1 number is also copied into ip and a type 2 number into sip, while type 0 clears
        // the number; for types 1 and 2 the number field itself is still passed on unchanged.
        when (typeTemp) {
            1 -> ip = number
            2 -> sip = number
            0 -> number = ""
        }
        val filePath = param.getText("/params/path")
        val xml = dxml()
        xml.setInt("/params/result", 100)
        // CSV import into the group given by /params/group; the work runs on the pool, so the
        // reply below usually carries the 100 set above.
        if (!TextUtils.isEmpty(filePath) && !filePath.contains("photo")) {
            mImportResult = 100
            ThreadUtil.mFixedThreadPool.execute {
                mImportResult = Phonebook.uploadPhonebookCSVData(filePath, group)
                Log.e("casey", "mImportResult:$mImportResult")
            }
            xml.setInt("/params/result", mImportResult)
            resultAction.invoke(EventResult(200, xml.toString()))
            if (mImportResult == 0) {
                ContractsActivity.updateContractsUI()
                val i = Intent("action_change_contract_data")
                SysTalk.mContext.sendBroadcast(i)
            }
            return
        }
        when (action) {
            0 -> {
                mCoroutineScope.launch(Dispatchers.IO) {
                    mImportResult = 100
                    if (index == "-1") {
                        // Here an index of "-1" removes the group given by groupId, not every
                        // entry.
                        mImportResult = Phonebook.deleteGroup(groupId)
                    } else {
                        mImportResult = Phonebook.deleteItems(index)
                    }
                }
            }
            1 -> {
                if (Phonebook.isMax()) {
                    xml.setInt("/params/result", -2)
                } else {
                    mImportResult = 100
                    mCoroutineScope.launch(Dispatchers.IO) {
                        var str = ""
                        // On add, an icon is copied only when a pic name is given and it resolves
                        // inside the icon folder. The copy gets a name made of the current millis
                        // plus ".png" if the name ends in "png", otherwise ".jpg"; for example
                        // "photo/a.png" is saved as "<millis>.png".
                        if (!fileName.isEmpty() && isInsideIconFolder(fileName)) {
                            var s = ".jpg"
                            if (fileName.endsWith("png")) {
                                s = ".png"
                            }
                            str = System.currentTimeMillis().toString() + s
                            FileUtil.copyFileTo(
                                Phonebook.icon_http_path + fileName,
                                Phonebook.file_path_icon + "/" + str
                            )
                        }
                        val itemG = Phonebook.ItemG(
                            name,
                            sipSize,
                            typeTemp,
                            number,
                            groupId,
                            apartment,
                            sip,
                            ip,
                            str,
                            speed
                        )
                        mImportResult = Phonebook.addItem(itemG)
                    }
                }
            }
            2 -> {
                mImportResult = 100
                mCoroutineScope.launch(Dispatchers.IO) {
                    if (!TextUtils.isEmpty(index)) {
                        val items = index.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val i = items[0].toInt()
                        var str = ""
                        // On edit, a pic name is copied only if it contains "photo" and also
                        // passes the folder check.
                        if (!fileName.isEmpty()) {
                            if (fileName.contains("photo") && isInsideIconFolder(fileName)) {
                                var s = ".jpg"
                                if (fileName.endsWith("png")) {
                                    s = ".png"
                                }
                                str = System.currentTimeMillis().toString() + s
                                FileUtil.copyFileTo(
                                    Phonebook.icon_http_path + fileName,
                                    Phonebook.file_path_icon + "/" + str
                                )
                            }
                        }
                        Log.e(TAG, "fileName:$str")
                        // keep the existing icon when no new photo was uploaded
                        if (str.isEmpty() && !fileName.isEmpty()) {
                            str = fileName
                        }
                        val itemG = Phonebook.ItemG(
                            name,
                            sipSize,
                            typeTemp,
                            number,
                            groupId,
                            apartment,
                            sip,
                            ip,
                            str,
                            speed
                        )
                        // The incoming pic name is passed on as well, beside the icon name stored
                        // in itemG.
                        Phonebook.editItem(i, itemG,fileName)
                    }
                    mImportResult = 0
                }
            }
            3 -> {
                xml.setInt("/params/result", mImportResult)
                Log.d(TAG, "action : $action mImportResult :$mImportResult")
            }
        }
        resultAction.invoke(EventResult(200, xml.toString()))
        if (mImportResult == 0 || action == 0 || action == 1 || action == 2) {
            ContractsActivity.updateContractsUI()
            val i = Intent("action_change_contract_data")
            SysTalk.mContext.sendBroadcast(i)
        }
    }

    /**
     * Both paths are made canonical before they are compared, so a name with ".." segments that
     * climbs out of the folder, or a name that resolves to the folder itself, fails the prefix
     * test because the prefix includes the trailing separator.
     */
    private fun isInsideIconFolder(fileName: String): Boolean {
        val base = File(Phonebook.icon_http_path).canonicalFile
        val target = File(Phonebook.icon_http_path + fileName).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * body is not read; touch devices report mode and hideNo, and other devices report mode,
     * prePage and enable_search.
     */
    override fun contactsSetupRead(body: String, resultAction: (EventResult) -> Unit) {
        if (Constants.isTouch) {
            val param = dxml()
            param.setInt("/params/touch", 1)
            param.setInt("/params/mode", SysSpecial.contact.mode)
            param.setInt("/params/hideNo", SysSpecial.contact.hideNo)
            LogUtil.d(TAG, "contactsSetupRead:$param")
            resultAction.invoke(EventResult(200, param.toString()))
        } else {
            val param = dxml()
            param.setInt("/params/touch", 0)
            param.setInt("/params/mode", SysSpecial.contact.mode)
            param.setInt("/params/prePage", SysPhonebook.prePage)
            param.setInt("/params/enable_search", SysPhonebook.enableSearch)
            LogUtil.d(TAG, "contactsSetupRead:$param")
            resultAction.invoke(EventResult(200, param.toString()))
        }
    }

    /**
     * The reply with result 0 is sent before the body is parsed or anything is saved, so a failure
     * after that point is never reported to the caller.
     */
    override fun contactsSetupWrite(body: String, resultAction: (EventResult) -> Unit) {
        LogUtil.d(TAG, "contactsSetupWrite:$body")
        val param = dxml()
        param.setInt("/params/result", 0)
        resultAction.invoke(EventResult(200, param.toString()))
        val paramIn = dxml(body)
        // Mode is stored on both device types, with 1 as the default when it is missing.
        SysSpecial.contact.mode = paramIn.getInt("/params/mode", 1)
        if (Constants.isTouch) {
            SysSpecial.contact.hideNo = paramIn.getInt("/params/hideNo", 0)
            SysSpecial.save()
            PortHomeActivity.refreshContracts()
        } else {
            SysSpecial.save()
            val page = paramIn.getInt("/params/prePage", 1)
            val enableSearch = paramIn.getInt("/params/enable_search", 0)
            // SysPhonebook is saved only when the page size or the search flag actually changed.
            if (page != SysPhonebook.prePage || enableSearch != SysPhonebook.enableSearch) {
                SysPhonebook.prePage = page
                SysPhonebook.enableSearch = enableSearch
                SysPhonebook.save()
            }
        }
    }

    /**
     * Deletes, adds or renames a contact group, or reports the last group result when action is 3.
     */
    override fun contactsGroupWrite(body: String, resultAction: (EventResult) -> Unit) {
        LogUtil.e(TAG, "contactsGroupWrite:$body")
        val param = dxml()
        param.setInt("/params/result", 0)
        val paramIn = dxml(body)
        val action = paramIn.getInt("/params/action", 0)
        val groupId = paramIn.getInt("/params/gId", -1)
        val groupName = paramIn.getText("/params/name")
        if (action == 3) {
            param.setInt("/params/result", groupWriteResult)
            resultAction.invoke(EventResult(200, param.toString()))
            return
        }
        // A missing gId falls back to -1 and is rejected at once, without touching
        // groupWriteResult.
        if (groupId == -1) {
            param.setInt("/params/result", -1)
            resultAction.invoke(EventResult(200, param.toString()))
            return
        }
        groupWriteResult = 100
        mCoroutineScope.launch {
            when (action) {
                0 -> {
                    PhonebookG.deleteGroupById(groupId)
                    groupWriteResult = 0
                }
                // A -2 from addGroup is passed through as the result; any other value counts as
                // success.
                1 -> if (PhonebookG.addGroup(GroupItem(groupId, groupName)) == -2) {
                    groupWriteResult = -2
                } else {
                    groupWriteResult = 0
                }
                2 -> {
                    PhonebookG.editGroupById(groupId, groupName)
                    groupWriteResult = 0
                }
            }
        }

        // The coroutine may not have run yet, so this reply usually carries the 100 set above;
        // action 3 returns the final value.
        param.setInt("/params/result", groupWriteResult)
        LogUtil.e(TAG, "contactsGroupWrite:$param")
        resultAction.invoke(EventResult(200, param.toString()))
    }

    /**
     * Moves a speed-dial entry, sharing groupWriteResult with the group writes, so action 3 here
     * can return a group result.
     */
    override fun speeddialWrite(body: String, resultAction: (EventResult) -> Unit) {
        Log.e(TAG, "speeddialWrite:$body")
        val paramIn = dxml(body)
        val param = dxml()
        val action = paramIn.getInt("/params/action", 0)
        if (action == 3) {
            param.setInt("/params/result", groupWriteResult)
            resultAction.invoke(EventResult(200, param.toString()))
            return
        }
        groupWriteResult = 100
        mCoroutineScope.launch {
            // Only action 0 does any work; any other value that is not 3 leaves groupWriteResult
            // at 100.
            if (action == 0) {
                val dragFrom = paramIn.getInt("/params/dragFrom", 0)
                val dragTo = paramIn.getInt("/params/dragTo", 0)
                // Dropping an entry onto its own position counts as success, and nothing is moved
                // or refreshed.
                if (dragFrom == dragTo) {
                    groupWriteResult = 0
                    return@launch
                }
                // The return value of moveItem becomes the polled result, and the speed-dial view
                // is refreshed whatever that value is.
                groupWriteResult = Phonebook.moveItem(dragFrom,dragTo)
                Log.e(TAG, "speeddialWrite:$groupWriteResult")
                PortHomeActivity.refreshSpeedDial()
            }
        }

        param.setInt("/params/result", groupWriteResult)
        resultAction.invoke(EventResult(200, param.toString()))
    }

}
