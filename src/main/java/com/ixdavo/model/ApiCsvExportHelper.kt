package com.ixdavo.model

import android.util.Log
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysCallLog
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.misc.forward.ForwardHelper
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.v700.Constants
import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Exports current device data into CSV files and publishes them under the
 * httpd data directory. Each export returns the resource URI (/data/<file>).
 */
object ApiCsvExportHelper {
    private const val TAG = "ApiCsvExport"
    private const val HTTP_DATA_DIR = "/var/httpd/data"
    private const val RESOURCE_URI_PREFIX = "/data"

    // The CSV is written here first, then copied to HTTP_DATA_DIR by a root command.
    private const val STAGING_DIR = "/sdcard/http"

    // Unlock type display names, indexed as computed by unlockTypeText.
    private val UNLOCK_TYPE_EN = arrayOf(
        "QR Code", "Bluetooth", "Card", "APP", "Indoor Monitor", "Password",
        "Face", "Temp Key", "Master Station", "Landline", "Exit button", "HTTP", "Web", "NFC"
    )

    private data class CsvCol(val header: String, val text: Boolean = false)

    fun exportRingGroup(): String {
        val cols = listOf(
            CsvCol("Apartment No.", text = true),
            CsvCol("Number"),
            CsvCol("SIP Account (1=Account1; 2=Account2)")
        )
        val rows = synchronized(ForwardHelper) { ForwardHelper.forwardList.toList() }.map { item ->
            listOf(item.bur ?: "", item.number ?: "", sipAccountText(item.sipAccount))
        }
        return writeAndPublish("RingGroup.csv", cols, rows)
    }

    fun exportConcierge(): String {
        val cols = listOf(
            CsvCol("Type (1=IP Address; 2=SIP Address)"),
            CsvCol("Number"),
            CsvCol("SIP Account (1=Account1; 2=Account2)")
        )
        val rows = SysConcierge.conciergeRingGroupList.map { item ->
            listOf(
                item.type.toString(),
                item.number ?: "",
                sipAccountText(item.sip)
            )
        }
        return writeAndPublish("Concierge.csv", cols, rows)
    }

    fun exportPhonebook(): String {
        return if (Constants.isTouch) exportPhonebookTouch() else exportPhonebookTwin()
    }

    // Touch models: exports the runtime phonebook, including apartment and speed-dial columns.
    private fun exportPhonebookTouch(): String {
        val cols = listOf(
            CsvCol("Name"),
            CsvCol("Type (0=ApartmentNo.; 1=IP Address; 2=SIP Address)"),
            CsvCol("Number", text = true),
            CsvCol("Apartment No.", text = true),
            CsvCol("SIP Account (1=Account1; 2=Account2)"),
            CsvCol("Speed Dial (0=Disabled; 1=Enabled)")
        )
        val rows = Phonebook.getContactsList().map { item ->
            val apartmentText = item.apartment?.replace("NaN", "") ?: ""
            val numberText = item.number ?: ""
            listOf(
                item.name ?: "",
                item.type.toString(),
                numberText,
                apartmentText,
                sipAccountText(item.sipAccount),
                item.speedEnable.toString()
            )
        }
        return writeAndPublish("phonebook.csv", cols, rows)
    }

    // Other models: exports SysPhonebook (loaded first if empty); type 0 entries
    // export the apartment as the number.
    private fun exportPhonebookTwin(): String {
        val cols = listOf(
            CsvCol("Name"),
            CsvCol("Type (0=ApartmentNo.; 1=IP Address; 2=SIP Address)"),
            CsvCol("Number", text = true),
            CsvCol("SIP Account (1=Account1; 2=Account2)")
        )
        // The list is loaded only when empty, so a list already in memory is exported as is and is
        // not reloaded.
        if (SysPhonebook.contactsList.isEmpty()) {
            SysPhonebook.load()
        }
        val rows = SysPhonebook.contactsList.map { item ->
            val apartmentText = item.apartment?.replace("NaN", "") ?: ""
            // Type 0 entries put the apartment, with "NaN" removed, in the Number column.
            val numberText = if (item.type == 0) apartmentText else item.number ?: ""
            listOf(
                item.name ?: "",
                item.type.toString(),
                numberText,
                sipAccountText(item.sipAccount)
            )
        }
        return writeAndPublish("Phonebook.csv", cols, rows)
    }

    // Local persons; the electric lock column is present only when the model supports it.
    fun exportPersonLocal(): String {
        // This is read once, so the header and every row agree on whether the electric lock column
        // is present.
        val withEl = Model.supportElectricLock()
        val cols = mutableListOf(
            CsvCol("Name"),
            CsvCol("Apartment No.", text = true),
            CsvCol("Person Type (0=Resident.; 1=Visitor; 2=Staff)"),
            CsvCol("Card No."),
            CsvCol("Relay"),
            CsvCol("Status (0=OFF; 1=ON)"),
            CsvCol("PIN Mode (0: APT+PIN; 1: Random PIN)"),
            CsvCol("PIN")
        )
        if (withEl) cols.add(CsvCol("Electric Lock(0:close; 1:open)"))
        // Whitespace-only card text exports as an empty cell.
        val rows = PersonHelper.getPersons(true).map { u ->
            val r = mutableListOf<String>(
                u.name,
                personRoomText(u),
                personTypeCsv(u.type).toString(),
                if (u.cards.isBlank()) "" else u.cards,
                relaysCsv(u.relays),
                u.status.toString(),
                u.pinMode.toString(),
                u.pinCode
            )
            // Only "1" exports as 1. Any other value, including null, exports as 0.
            if (withEl) r.add(if (u.electricLock == "1") "1" else "0")
            r
        }
        return writeAndPublish("Person.csv", cols, rows)
    }

    fun exportCallLogs(): String {
        val cols = listOf(
            CsvCol("Type"),
            CsvCol("Name"),
            CsvCol("Number"),
            CsvCol("Duration"),
            CsvCol("Date&Time")
        )
        // In panel mode 0 the name is reduced to its room part.
        val unit = sys.panel.mode == 0
        val rows = synchronized(SysCallLog::class.java) { SysCallLog.callLogsList.toList() }.map { log ->
            val name = log.name ?: ""
            listOf(
                when (log.type) {
                    1 -> "Incoming"
                    2 -> "Outgoing"
                    else -> ""
                },
                if (unit) extractUnitRoomName(name) else name,
                log.number ?: "",
                "${log.timeout}s",
                formatTs(log.ts)
            )
        }
        return writeAndPublish("CallLogs.csv", cols, rows)
    }

    fun exportUnlockLogs(): String {
        val cols = listOf(
            CsvCol("Group"),
            CsvCol("Name"),
            CsvCol("Person Type"),
            CsvCol("Unlock Type"),
            CsvCol("Number"),
            CsvCol("Status"),
            CsvCol("Relay"),
            CsvCol("Unlock Time")
        )
        // In panel mode 0 the name of an indoor monitor unlock is reduced to its room part.
        val unit = sys.panel.mode == 0
        val rows = SysUnlockLog.unlockLogsList.map { log ->
            val name = log.name ?: ""
            val unlockTypeText = unlockTypeText(log.unlock_type)
            // This compares against the array text, so renaming the "Indoor Monitor" entry in
            // UNLOCK_TYPE_EN stops the room reduction for unlock types 5 and 10.
            val displayName = if (unit && unlockTypeText == "Indoor Monitor")
                extractUnitRoomName(name) else name
            // A blank or "-1" group is grouped as "Ungroup".
            val group = log.group?.takeIf { it.isNotBlank() && it != "-1" } ?: "Ungroup"
            // Only status -1 counts as failed. A failed unlock shows no relays.
            val failed = log.status == -1
            listOf(
                group,
                displayName,
                personTypeUnlockText(log.user_type),
                unlockTypeText,
                log.number ?: "",
                if (failed) "Failed" else "Success",
                if (failed) "" else unlockRelayText(log),
                formatTs(log.ts)
            )
        }
        return writeAndPublish("UnlockLogs.csv", cols, rows)
    }

    // Comma join; cells of text columns get a trailing tab.
    private fun writeAndPublish(filename: String, cols: List<CsvCol>, rows: List<List<String>>): String {
        val sb = StringBuilder()
        // Lines end with CRLF, including the last one.
        sb.append(cols.joinToString(",") { it.header }).append("\r\n")
        // Every row is fitted to the header width. Missing cells become "" through getOrNull, and
        // extra cells are dropped, so headers and data stay aligned.
        rows.forEach { row ->
            val line = cols.indices.map { i ->
                normalizeCell(row.getOrNull(i), cols[i].text)
            }
            sb.append(line.joinToString(",")).append("\r\n")
        }
        val srcDir = File(STAGING_DIR)
        if (!srcDir.exists()) srcDir.mkdirs()
        val stagedFile = "$STAGING_DIR/$filename"
        try {
            java.io.FileOutputStream(stagedFile).use { fos ->
                // UTF-8 BOM so Excel opens the CSV with the right encoding.
                fos.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
                fos.write(sb.toString().toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            Log.e(TAG, "write csv failed: $stagedFile", e)
            // The exception is rethrown, so a failed write sends no copy command and returns no
            // URI.
            throw e
        }
        // Copy the staged CSV into the httpd data directory via the root command channel.
        val copyDst = "$HTTP_DATA_DIR/$filename"
        val cp = dmsg()
        val cmdParams = dxml()
        // cp -f overwrites any earlier export with the same filename, so each export replaces the
        // previous one.
        cmdParams.setText(
            "/params/cmd",
            "mkdir -p /var/httpd/data && cp -f '$stagedFile' '$copyDst' && chmod 0777 '$copyDst'"
        )
        cmdParams.setInt("/params/result", 0)
        cp.to("/upgrade/root/cmd", cmdParams.toString())
        try {
            // This is a short pause after the copy command is sent and before the URI is returned.
            // An interrupt only ends the wait early.
            Thread.sleep(200)
        } catch (e: InterruptedException) {
        }
        return toResourceUri(filename)
    }

    private fun toResourceUri(filename: String): String = "$RESOURCE_URI_PREFIX/$filename"

    private fun normalizeCell(value: String?, text: Boolean): String {
        var cell = value ?: ""
        // The literal "None" is written as an empty cell, like null.
        if (cell == "None") cell = ""
        // Only non-empty text cells get the tab. It stops spreadsheet apps from reading values
        // such as "0102" as numbers and dropping the leading zero.
        if (text && cell.isNotEmpty()) cell += "\t"
        return cell
    }

    /**
     * Only accounts 1 and 2 are written. Any other value, such as 0, leaves the cell empty.
     */
    private fun sipAccountText(sipAccount: Int): String = when (sipAccount) {
        1, 2 -> sipAccount.toString()
        else -> ""
    }

    // Maps the stored person type to the CSV code (1 -> 0, 3 -> 1, 2 -> 2); others pass through.
    private fun personTypeCsv(type: Int): Int = when (type) {
        1 -> 0
        3 -> 1
        2 -> 2
        else -> type
    }

    // Staff (type 2) carries no room; a blank or "-1" room exports empty; all others export the display room.
    private fun personRoomText(u: PersonItem): String {
        if (u.type == 2) return ""
        if (u.room.isBlank() || u.room == "-1") return ""
        return u.getDisplayRoom()
    }

    // Converts ";"-separated 0-based relay indices to 1-based ones; unparsable entries are dropped.
    private fun relaysCsv(relays: String): String {
        if (relays.isBlank()) return ""
        // Example: "0;2" gives "1;3", and "0; x ;3" gives "1;4".
        return relays.split(";").mapNotNull { it.trim().toIntOrNull()?.plus(1)?.toString() }.joinToString(";")
    }

    // Display text of the unlocking person's type.
    private fun personTypeUnlockText(userType: Int): String = when (userType) {
        0 -> "Property"
        1 -> "Resident"
        2 -> "Staff"
        3 -> "Visitor"
        4 -> "Tenant"
        5 -> "Delivery"
        else -> ""
    }

    // Maps an unlock_type to its display name; type 10 is shown like type 5,
    // and codes out of range give "".
    private fun unlockTypeText(ut: Int): String {
        val mapped = if (ut == 10) 5 else ut
        // Examples: 1 gives index 0, "QR Code"; 9 gives index 8, "Master Station"; 11 gives index
        // 9, "Landline"; 17 gives index 13, "NFC". A code of 0, a negative code or a code of 18 or
        // more gives an index outside the array, so getOrNull yields "".
        val idx = when {
            mapped >= 13 -> mapped - 4
            mapped >= 10 -> mapped - 2
            else -> mapped - 1
        }
        return UNLOCK_TYPE_EN.getOrNull(idx) ?: ""
    }

    // Names of the relays that opened, plus "Electric Lock" when supported and set.
    private fun unlockRelayText(log: SysUnlockLog.UnlockLog): String {
        val sb = mutableListOf<String>()
        val relays = log.relay ?: ""
        if (relays.isNotBlank()) {
            for (part in relays.split(";")) {
                val idx = part.trim().toIntOrNull() ?: continue
                sb.add(relayDisplayName(idx))
            }
        }
        if (Model.supportElectricLock() && log.electric_lock == "1") sb.add("Electric Lock")
        return sb.joinToString(";")
    }

    // Configured relay name, falling back to "Relay n" (1-based).
    private fun relayDisplayName(idx: Int): String {
        val names = SysAccess.lock.relayNames
        // idx is 0-based here. An unnamed relay 0 shows as "Relay 1", and an index outside the
        // name list also falls back to the generic name.
        if (idx in names.indices) {
            val n = names[idx]
            if (!n.isNullOrBlank()) return n
        }
        return "Relay ${idx + 1}"
    }

    // Reduces names like "10-01-402" to the last part as a number;
    // other names are returned unchanged.
    private val UNIT_ROOM_REGEX = Regex("^(\\d{1,3})-(\\d{0,2})-(\\d{0,4})$")
    private fun extractUnitRoomName(name: String): String {
        val m = UNIT_ROOM_REGEX.find(name) ?: return name
        // Example: "10-01-402" gives "402", and "10-01-0402" also gives "402" because the int
        // parse drops leading zeros. "10-01-" matches with an empty third group, so the name is
        // returned unchanged.
        return m.groupValues[3].toIntOrNull()?.toString() ?: name
    }

    private fun formatTs(ts: Long): String {
        // ts is taken as epoch milliseconds. Zero or negative means no time and gives an empty
        // cell. The text uses the device's default time zone.
        if (ts <= 0L) return ""
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ts))
        } catch (e: Exception) {
            ""
        }
    }
}
