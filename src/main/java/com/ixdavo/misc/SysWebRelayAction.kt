/*
 * Holds a web relay configuration in memory and saves it to a fixed XML file through dxml: a base
 * host with optional credentials, plus eight slots that each pair a DTMF string with a URL and an
 * optional caller permission. load() reads the file, or writes defaults when the file is absent.
 * The setters change memory only, so save() must follow them. collectTriggerUrls matches received
 * DTMF and the peer's identity against the slots and builds HTTP URLs, and every value passes
 * through the sanitize helpers.
 */
package com.ixdavo.misc

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.ixdavo.v700.dxml
import java.io.File

object SysWebRelayAction {
    private const val TAG = "SysWebRelayAction"
    private const val PATH = "/ixdavo/cfg/web_relay_actions.xml"
    private const val MAX_ACTIONS = 8
    private const val MAX_URL_LEN = 999
    private const val MAX_DTMF_LEN = 256
    private const val MAX_PERMISSION_LEN = 256
    /**
     * sanitizeDtmf keeps only these twelve characters and drops any others.
     */
    private val VALID_DTMF_CHARS = "0123456789*#"

    data class ActionItem(
        val id: Int,
        var dtmf: String = "",
        var url: String = "",
        var permission : String = ""
    ) {
        override fun toString(): String =
            "ActionItem(id=$id, dtmf='$dtmf', url='$url', permission='$permission')"
    }

    @JvmStatic
    var ip = ""
    @JvmStatic
    var user = ""
    @JvmStatic
    var passwd = ""
    /**
     * A fixed list of MAX_ACTIONS slots with ids 0 to 7, built once; methods change the items in
     * place and never add or remove any.
     */
    val actions = ArrayList<ActionItem>().apply {
        for (i in 0 until MAX_ACTIONS) add(ActionItem(i))
    }

    @JvmStatic
    fun load() {
        val f = File(PATH)
        f.parentFile?.let { if (!it.exists()) it.mkdirs() }
        // When the file is missing, it is created from the current values and nothing is read.
        if (!f.exists()) {
            save()
            return
        }
        try {
            val p = dxml()
            // If the parser cannot load the file, the in-memory values stay as they were.
            if (!p.load(PATH)) return
            ip = p.getText("/web_relay/ip", "")
            user = p.getText("/web_relay/user", "")
            passwd = p.getText("/web_relay/passwd", "")
            for (i in 0 until MAX_ACTIONS) {
                actions[i].dtmf = sanitizeDtmf(p.getText("/web_relay/p_$i/dtmf", ""))
                actions[i].url = sanitizeUrl(p.getText("/web_relay/p_$i/url", ""))
                actions[i].permission = sanitizePermission(p.getText("/web_relay/p_$i/perm", ""))
            }
        } catch (e: Exception) {
            Log.e(TAG, "load error: ${e.message}")
        }
    }

    @JvmStatic
    fun save() {
        try {
            val p = dxml()
            p.setText("/web_relay/ip", ip)
            p.setText("/web_relay/user", user)
            p.setText("/web_relay/passwd", passwd)
            for (i in 0 until MAX_ACTIONS) {
                p.setText("/web_relay/p_$i/dtmf", sanitizeDtmf(actions[i].dtmf))
                p.setText("/web_relay/p_$i/url", sanitizeUrl(actions[i].url))
                p.setText("/web_relay/p_$i/perm", sanitizePermission(actions[i].permission))
            }
            p.save(PATH)
        } catch (e: Exception) {
            Log.e(TAG, "save error: ${e.message}")
        }
    }

    @JvmStatic
    fun reset() {
        ip = ""
        user = ""
        passwd = ""
        for (i in 0 until MAX_ACTIONS) {
            actions[i].dtmf = ""
            actions[i].url = ""
            actions[i].permission = ""
        }
        save()
    }

    @JvmStatic
    fun getIndexByDtmf(dtmf: String): List<ActionItem> {
        return getIndex(dtmf)
    }
    @JvmStatic
    fun getDtmf(index: Int): String = getAction(index).dtmf
    @JvmStatic
    fun getUrl(index: Int): String = getAction(index).url
    @JvmStatic
    fun getPermission(index: Int): String = getAction(index).permission

    @JvmStatic
    fun setAction(index: Int, dtmf: String?, url: String?, permission: String?) {
        val action = getAction(index)
        // Values are sanitized here but stay in memory until save() runs.
        action.dtmf = sanitizeDtmf(dtmf)
        action.url = sanitizeUrl(url)
        action.permission = sanitizePermission(permission)
    }

    @JvmStatic
    fun setBase(baseIp: String?, baseUser: String?, basePasswd: String?) {
        ip = baseIp.orEmpty().trim()
        user = baseUser.orEmpty().trim()
        passwd = basePasswd.orEmpty().trim()
    }

    @JvmStatic
    fun collectTriggerUrls(dtmf: String?, peerIp: String?, peerSip: String?): List<String> {
        // A null input, or one with no valid DTMF characters, returns no URLs.
        val key = sanitizeDtmf(dtmf)
        if (key.isEmpty()) return emptyList()
        val result = ArrayList<String>()
        for (action in actions) {
            // Several slots may share one DTMF string, so one key can give several URLs, in slot
            // order.
            if (!TextUtils.equals(action.dtmf, key)) continue
            if (!isPermissionMatch(action.permission, peerIp, peerSip)) continue
            val url = buildHttpUrl(action.url)
            if (!url.isNullOrEmpty()) result.add(url)
        }
        return result
    }

    private fun getAction(index: Int): ActionItem {
        // Out-of-range indexes are clamped, not rejected: -1 reads slot 0 and 12 reads slot 7.
        val idx = index.coerceIn(0, MAX_ACTIONS - 1)
        return actions[idx]
    }

    private fun getIndex(dtmf: String): List<ActionItem> {
        val result = ArrayList<ActionItem>()
        for (action in actions) {
            // The raw argument is compared with the stored value, which is already sanitized, so
            // an unsanitized argument such as " 12 " matches nothing.
            if (dtmf == action.dtmf) result.add(action)
        }
        return result
    }

    private fun isPermissionMatch(permission: String?, peerIp: String?, peerSip: String?): Boolean {
        val perm = permission.orEmpty().trim()
        // An empty permission lets any peer trigger the slot. Otherwise the permission must equal
        // the peer IP or, ignoring case and a leading "sip:" on either side, the peer's SIP
        // address.
        if (perm.isEmpty()) return true
        val ip = peerIp.orEmpty().trim()
        val sip = normalizeSip(peerSip)
        return perm.equals(ip, true) || normalizeSip(perm).equals(sip, true)
    }

    private fun normalizeSip(raw: String?): String {
        var value = raw.orEmpty().trim()
        if (value.startsWith("sip:", true)) value = value.substring(4)
        return value
    }

    private fun buildHttpUrl(actionUrl: String?): String? {
        val path = sanitizeUrl(actionUrl)
        if (path.isEmpty()) return null
        // Absolute http or https URLs are used as given. Other values are treated as paths on the
        // base host, and without a base ip the slot yields nothing.
        if (path.startsWith("http://", true) || path.startsWith("https://", true)) return path
        val host = ip.trim()
        if (host.isEmpty()) return null
        val auth = if (user.isNotEmpty() && passwd.isNotEmpty()) "${Uri.encode(user)}:${Uri.encode(passwd)}@" else ""
        val fixedPath = if (path.startsWith("/")) path else "/$path"
        return "http://$auth$host$fixedPath"
    }

    private fun sanitizeDtmf(value: String?): String {
        // E.g. " 1a2# " becomes "12#"; at most MAX_DTMF_LEN characters are kept.
        val raw = value.orEmpty().trim().uppercase()
        if (raw.isEmpty()) return ""
        val sb = StringBuilder()
        for (ch in raw) {
            if (ch in VALID_DTMF_CHARS) sb.append(ch)
            if (sb.length >= MAX_DTMF_LEN) break
        }
        return sb.toString()
    }

    private fun sanitizeUrl(value: String?): String {
        val raw = value.orEmpty().trim()
        // Overlong values are cut to the maximum length, never rejected.
        if (raw.length <= MAX_URL_LEN) return raw
        return raw.substring(0, MAX_URL_LEN)
    }

    private fun sanitizePermission(value: String?): String {
        val raw = value.orEmpty().trim()
        if (raw.length <= MAX_PERMISSION_LEN) return raw
        return raw.substring(0, MAX_PERMISSION_LEN)
    }
}
