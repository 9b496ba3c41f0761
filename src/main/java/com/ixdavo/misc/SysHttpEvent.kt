/*
 * Keeps a master enable flag and a set of HTTP GET callback URLs, persisted in an XML file, and
 * fires a GET when a relay or dry-contact input changes level. load() reads the file into the
 * mutable fields, or writes the current values with save() when the file is missing. save() writes
 * the fields back, and reset() clears them and then saves. onRelayLockEdge and onInputDryEdge
 * remember the last level of each channel and pass the matching URL plus an "event" map to
 * fireGetIfConfigured. That call sends nothing unless enable is nonzero and the URL is not blank.
 */
package com.ixdavo.misc

import android.util.Log
import com.ixdavo.cloud.utils.http.HttpUtil
import com.ixdavo.v700.dxml
import java.io.File

object SysHttpEvent {
    private const val TAG = "SysHttpEvent"
    private const val PATH = "/ixdavo/cfg/sys_http_events.xml"
    private const val ROOT = "/http_events"
    /**
     * sanitizeUrl cuts longer values to this many characters on both load and save, so a
     * 1200-character URL is kept as its first 999.
     */
    private const val MAX_URL_LEN = 999

    /**
     * Any nonzero value turns firing on; 0 is the default and is also what load uses when the tag
     * is absent.
     */
    var enable: Int = 0

    var make_call_url: String = ""

    var hang_up_url: String = ""

    var relay0_triggered_url: String = ""

    var relay0_closed_url: String = ""

    var relay1_triggered_url: String = ""

    var relay1_closed_url: String = ""

    var relay2_triggered_url: String = ""

    var relay2_closed_url: String = ""

    var input0_triggered_url: String = ""

    var input0_closed_url: String = ""

    var input1_triggered_url: String = ""

    var input1_closed_url: String = ""

    var input2_triggered_url: String = ""

    var input2_closed_url: String = ""

    var input3_triggered_url: String = ""

    var input3_closed_url: String = ""

    var valid_card_read_url: String = ""

    var invalid_card_read_url: String = ""

    var qr_code_read_url: String = ""

    var push_call_button_url: String = ""


    /**
     * Returns the stored URL unchanged; from is only logged, at error level.
     */
    fun getPushCallButtonUrl(from:Int): String {
        Log.e("fireGetUrl","FROM "+from)
        return push_call_button_url
    }

    @JvmStatic
    fun shouldFire(): Boolean {
        return enable != 0
    }

    @JvmStatic
    fun fireGetIfConfigured(
        url: String?,
        map: Map<String, String>? = null
    ) {
        Log.d(TAG, "fireGetIfConfigured should = ${shouldFire()} url = $url")
        if (!shouldFire()) return
        // A null URL is treated as empty, and trimming makes whitespace-only URLs count as
        // unconfigured.
        val u = (url ?: "").trim()
        if (u.isEmpty()) return
        // The map goes through as given and is null when the caller leaves it out.
        HttpUtil.fireGetHttpHighFreq(u, map)
    }

    // 边沿检测：继电器 0-2
    private val lastRelayOnOff = intArrayOf(-1, -1, -1)

    // 边沿检测：输入 0-3
    private val lastInputLevel = intArrayOf(-1, -1, -1, -1)

    /**
     * Edge detection, where -1 means no level seen yet. Example for index 1 with reports 0, 0, 1:
     * the first 0 only primes the state, the second matches and returns, and the 1 differs, so
     * relay1_triggered_url fires with event Relay_2_Triggered.
     */
    @JvmStatic
    fun onRelayLockEdge(index: Int, onoff: Int) {
        // Out-of-range indices return before the array is touched, which would otherwise throw.
        if (index !in 0..2) return
        val last = lastRelayOnOff[index]
        // The new level is stored before any early return, so state tracks every report even while
        // firing is disabled. Changes seen while disabled are therefore not sent later.
        lastRelayOnOff[index] = onoff
        if (last == -1) return
        if (last == onoff) return

        val url: String?
        val map: Map<String, String>

        // Levels are compared as raw ints, so 1 followed by 2 counts as a change and fires
        // Triggered again.
        if (onoff != 0) {
            // Triggered
            map = mapOf("event" to "Relay_${(index + 1)}_Triggered")
            // Event names are 1-based while index is 0-based.
            url = when (index) {
                0 -> relay0_triggered_url
                1 -> relay1_triggered_url
                else -> relay2_triggered_url
            }
        } else {
            // Closed
            map = mapOf("event" to "Relay_${(index + 1)}_Closed")
            url = when (index) {
                0 -> relay0_closed_url
                1 -> relay1_closed_url
                else -> relay2_closed_url
            }
        }

        fireGetIfConfigured(url, map)
    }

    /**
     * Same scheme as onRelayLockEdge for four inputs. For example, index 3 going from 1 to 0 fires
     * input3_closed_url with event input_4_closed.
     */
    @JvmStatic
    fun onInputDryEdge(index: Int, d: Int) {
        if (index !in 0..3) return
        val last = lastInputLevel[index]
        lastInputLevel[index] = d
        if (last == -1) return
        if (last == d) return

        val url: String?
        val map: Map<String, String>

        if (d != 0) {
            url = when (index) {
                0 -> input0_triggered_url
                1 -> input1_triggered_url
                2 -> input2_triggered_url
                else -> input3_triggered_url
            }
            // Triggered names are capitalized, for example Input_1_Triggered for index 0.
            map = mapOf("event" to "Input_${(index + 1)}_Triggered")
        } else {
            url = when (index) {
                0 -> input0_closed_url
                1 -> input1_closed_url
                2 -> input2_closed_url
                else -> input3_closed_url
            }
            // key 格式：input_X_closed（小写）
            map = mapOf("event" to "input_${(index + 1)}_closed")
        }

        fireGetIfConfigured(url, map)
    }

    /**
     * If dxml fails to load, the method returns and every field keeps its previous value.
     */
    @JvmStatic
    fun load() {
        val file = File(PATH)
        val parent = file.parentFile
        // The directory is created first so that the save() below can write into it.
        if (parent != null && !parent.exists()) {
            val ok = parent.mkdirs()
            Log.d(TAG, "mkdirs: $ok")
        }

        if (!file.exists()) {
            Log.w(TAG, "config not exist, create default")
            // This writes whatever is in memory, which is the defaults unless fields were set
            // earlier. It then returns without reading anything back.
            save()
            return
        }

        // If an exception is thrown partway through, the fields already assigned keep their new
        // values and the rest keep their old ones.
        try {
            val p = dxml()
            if (!p.load(PATH)) return

            enable = p.getInt("$ROOT/enable", 0)

            make_call_url = sanitizeUrl(p.getText("$ROOT/make_call_url", ""))
            hang_up_url = sanitizeUrl(p.getText("$ROOT/hang_up_url", ""))

            // XML tags use relay_0_… with an underscore before the digit, unlike the field names.
            // These keys must match the ones in save().
            relay0_triggered_url = sanitizeUrl(p.getText("$ROOT/relay_0_triggered_url", ""))
            relay0_closed_url = sanitizeUrl(p.getText("$ROOT/relay_0_closed_url", ""))
            relay1_triggered_url = sanitizeUrl(p.getText("$ROOT/relay_1_triggered_url", ""))
            relay1_closed_url = sanitizeUrl(p.getText("$ROOT/relay_1_closed_url", ""))
            relay2_triggered_url = sanitizeUrl(p.getText("$ROOT/relay_2_triggered_url", ""))
            relay2_closed_url = sanitizeUrl(p.getText("$ROOT/relay_2_closed_url", ""))

            input0_triggered_url = sanitizeUrl(p.getText("$ROOT/input_0_triggered_url", ""))
            input0_closed_url = sanitizeUrl(p.getText("$ROOT/input_0_closed_url", ""))
            input1_triggered_url = sanitizeUrl(p.getText("$ROOT/input_1_triggered_url", ""))
            input1_closed_url = sanitizeUrl(p.getText("$ROOT/input_1_closed_url", ""))
            input2_triggered_url = sanitizeUrl(p.getText("$ROOT/input_2_triggered_url", ""))
            input2_closed_url = sanitizeUrl(p.getText("$ROOT/input_2_closed_url", ""))
            input3_triggered_url = sanitizeUrl(p.getText("$ROOT/input_3_triggered_url", ""))
            input3_closed_url = sanitizeUrl(p.getText("$ROOT/input_3_closed_url", ""))

            valid_card_read_url = sanitizeUrl(p.getText("$ROOT/valid_card_read_url", ""))
            invalid_card_read_url = sanitizeUrl(p.getText("$ROOT/invalid_card_read_url", ""))
            qr_code_read_url = sanitizeUrl(p.getText("$ROOT/qr_code_read_url", ""))
            push_call_button_url = sanitizeUrl(p.getText("$ROOT/push_call_button_url", ""))
        } catch (e: Exception) {
            // Errors are only logged, so callers cannot tell a failed load from a successful one.
            Log.e(TAG, "load error: ${e.message}")
        }
    }

    /**
     * Builds a fresh document from the current fields and replaces the file.
     */
    @JvmStatic
    fun save() {
        try {
            val p = dxml()
            p.setInt("$ROOT/enable", enable)

            p.setText("$ROOT/make_call_url", sanitizeUrl(make_call_url))
            p.setText("$ROOT/hang_up_url", sanitizeUrl(hang_up_url))

            p.setText("$ROOT/relay_0_triggered_url", sanitizeUrl(relay0_triggered_url))
            p.setText("$ROOT/relay_0_closed_url", sanitizeUrl(relay0_closed_url))
            p.setText("$ROOT/relay_1_triggered_url", sanitizeUrl(relay1_triggered_url))
            p.setText("$ROOT/relay_1_closed_url", sanitizeUrl(relay1_closed_url))
            p.setText("$ROOT/relay_2_triggered_url", sanitizeUrl(relay2_triggered_url))
            p.setText("$ROOT/relay_2_closed_url", sanitizeUrl(relay2_closed_url))

            p.setText("$ROOT/input_0_triggered_url", sanitizeUrl(input0_triggered_url))
            p.setText("$ROOT/input_0_closed_url", sanitizeUrl(input0_closed_url))
            p.setText("$ROOT/input_1_triggered_url", sanitizeUrl(input1_triggered_url))
            p.setText("$ROOT/input_1_closed_url", sanitizeUrl(input1_closed_url))
            p.setText("$ROOT/input_2_triggered_url", sanitizeUrl(input2_triggered_url))
            p.setText("$ROOT/input_2_closed_url", sanitizeUrl(input2_closed_url))
            p.setText("$ROOT/input_3_triggered_url", sanitizeUrl(input3_triggered_url))
            p.setText("$ROOT/input_3_closed_url", sanitizeUrl(input3_closed_url))

            p.setText("$ROOT/valid_card_read_url", sanitizeUrl(valid_card_read_url))
            p.setText("$ROOT/invalid_card_read_url", sanitizeUrl(invalid_card_read_url))
            p.setText("$ROOT/qr_code_read_url", sanitizeUrl(qr_code_read_url))
            p.setText("$ROOT/push_call_button_url", sanitizeUrl(push_call_button_url))

            // The file is written only after every value has been set in the document.
            p.save(PATH)
        } catch (e: Exception) {
            // Write failures are logged and not rethrown.
            Log.e(TAG, "save error: ${e.message}")
        }
    }

    /**
     * Trims first and then truncates, so the limit applies to the trimmed length; null becomes "".
     */
    private fun sanitizeUrl(value: String?): String {
        var s = (value ?: "").trim()
        if (s.length > MAX_URL_LEN) {
            s = s.substring(0, MAX_URL_LEN)
        }
        return s
    }

    /**
     * The lastRelayOnOff and lastInputLevel trackers are not touched, so edge detection continues
     * from the last levels seen.
     */
    @JvmStatic
    fun reset() {
        enable = 0

        make_call_url = ""
        hang_up_url = ""

        relay0_triggered_url = ""
        relay0_closed_url = ""
        relay1_triggered_url = ""
        relay1_closed_url = ""
        relay2_triggered_url = ""
        relay2_closed_url = ""

        input0_triggered_url = ""
        input0_closed_url = ""
        input1_triggered_url = ""
        input1_closed_url = ""
        input2_triggered_url = ""
        input2_closed_url = ""
        input3_triggered_url = ""
        input3_closed_url = ""

        valid_card_read_url = ""
        invalid_card_read_url = ""
        qr_code_read_url = ""

        push_call_button_url = ""

        // Saving overwrites the file with the cleared values, so a later load() also sees firing
        // disabled.
        save()
    }
}
