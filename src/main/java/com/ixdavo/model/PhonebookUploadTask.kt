/*
 * Uploads a staged phonebook CSV off the main thread, using Phonebook when Constants.isTouch is
 * set and SysPhonebook otherwise. Back on the main thread, it logs the result and, on success,
 * refreshes the API link and the contracts UI, then broadcasts a data-change intent.
 */
package com.ixdavo.model

import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.setup.ContractsActivity
import com.ixdavo.v700.Constants

class PhonebookUploadTask(private val stagingPath: String) : AsyncTask<Any, Void, Int>() {
    @Suppress("DEPRECATION")
    override fun doInBackground(vararg params: Any?): Int {
        return if (Constants.isTouch)
            Phonebook.uploadPhonebookCSVData(stagingPath, 0)
        else
            SysPhonebook.uploadPhonebookCSVData(stagingPath)
    }

    override fun onPostExecute(result: Int) {
        super.onPostExecute(result)
        Log.e("ApiServiceImpl", "phonebookFileSettings upload result=$result path=$stagingPath")
        // Only a result of 0 counts as success; any other value is logged and nothing is
        // refreshed.
        if (result == 0) {
            ApiServiceImpl.refreshPhonebookHttpLinkForApi()
            ContractsActivity.updateContractsUI()
            SysTalk.mContext.sendBroadcast(Intent("action_change_contract_data"))
        }
    }
}
