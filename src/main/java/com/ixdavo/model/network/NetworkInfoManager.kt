/*
 * Reads and writes the wired LAN settings through message requests, and reads the MAC from a
 * config file. getNetworkInfo overlays live DHCP values on the stored settings. saveNetworkInfo
 * validates static input before sending it back. Both pass data through the mutable NetworkInfo
 * holder.
 */
package com.ixdavo.model.network

import com.ixdavo.misc.Sound
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.eDhcp
import com.ixdavo.v700.utils

object NetworkInfoManager {


    fun getNetworkInfo(): NetworkInfo {
        val req = dmsg()
        val p = dxml()
        req.to("/settings/lan/query", null)
        // Every field below is read from the parsed reply body, with an empty or zero default when
        // it is absent.
        p.parse(req.mBody)


        var mIp = ""
        var mMask = ""
        var mGateway = ""
        var mDns = ""
        var mDhcp = 0

        mIp = p.getText("/params/ip", "").toString()
        val staticGATEWAY = p.getText("/params/gateway", "").toString()
        val staticDNS = p.getText("/params/dns", "").toString()
        mDhcp = p.getInt("/params/dhcp", mDhcp)

        mMask = p.getText("/params/mask", "").toString()
        mGateway = staticGATEWAY
        mDns = staticDNS

        // Only mDhcp equal to 1 counts as DHCP, and any other value keeps the stored static
        // values. Under DHCP an empty live gateway or DNS falls back to the stored one.
        if (mDhcp == 1) {
            mIp = utils.getIPAddress()?:""
            mMask = utils.getSubnetMask()

            mGateway = utils.getLocalGATE("eth0") ?: ""
            if (mGateway.isEmpty()) {
                mGateway = staticGATEWAY

            }
            mDns = utils.getLocalDNS("eth0") ?: ""
            if (mDns.isEmpty()) {
                mDns = staticDNS
            }


        }





        // If the carrier is not reported as 1, the address is forced to 0.0.0.0. With a carrier,
        // an address shorter than four characters, such as an empty one, also becomes 0.0.0.0.
        if (eDhcp.getLanCarrier(-1) == 1) {

            if (mIp.length < 4) {
                mIp = "0.0.0.0"
            }

        } else {

            mIp = "0.0.0.0"
        }
        LogUtils.d("gqhe", "___load___ip: $mIp" + "mMask: $mMask" + "mGateway: $mGateway" + "mDns: $mDns" + "mDhcp: $mDhcp")
        return NetworkInfo(
                mDhcp = mDhcp,
                mIp = mIp,
                mDns = mDns,
                mMask = mMask,
                mGateway = mGateway
        )
    }


    //save
    fun saveNetworkInfo(info: NetworkInfo): Boolean {

        LogUtils.d("gqhe", "___save___ip: ${info.mIp}" +
                "mMask: ${info.mMask}" +
                "mGateway: ${info.mGateway}" +
                "mDns: ${info.mDns}" +
                "mDhcp: ${info.mDhcp}")
        // Static settings must pass the format checks and ipMatch of address, mask and gateway.
        // Any failure plays the failure sound and returns false before a request is built.
        if (info.mDhcp != 1) { // manual (static) settings

            if (!utils.ipValidateIpAddress(info.mIp) || !utils.isValidMask(info.mMask) || !utils.ipValidateIpAddress(info.mGateway) || !utils.ipValidateIpAddress(info.mDns)) {
                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                return false
            }


            val ipMatch = utils.ipMatch(info.mIp , info.mMask , info.mGateway );
            if (!ipMatch) {
                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                return false;
            }

        }

        val p = dxml()
        val req = dmsg()

        p.setInt("/params/dhcp", info.mDhcp)
        // Under DHCP the four address fields are sent as empty text, whatever info holds.
        if (info.mDhcp == 1) {
            p.setText("/params/ip", "")
            p.setText("/params/mask", "")
            p.setText("/params/gateway", "")
            p.setText("/params/dns", "")
        } else {
            p.setText("/params/ip", info.mIp)
            p.setText("/params/mask", info.mMask)
            p.setText("/params/gateway", info.mGateway)
            p.setText("/params/dns", info.mDns)
        }
        // The success sound and true follow the send without reading any reply.
        req.to("/settings/lan/setup", p.toString())
        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)

        return true
    }

    fun getMac(): String {
        val p = dxml()
        // Returns an empty string when the config file cannot be loaded.
        if (p.load("/ixdavo/cfg/sys_net.xml")) {

            return p.getText("/net/mac")
        }
        return ""
    }


    data class NetworkInfo(
            var mDhcp: Int,
            var mIp: String,
            var mDns: String,
            var mMask: String,
            var mGateway: String,
    )

}
