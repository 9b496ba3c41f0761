/*
 * Serves the web settings handlers by mapping XML request bodies onto stored settings in sys,
 * SysSpecial and VideoHelper.rtspConfig. Read handlers parse the incoming body, set its fields to
 * the current values and reply with that document. Write handlers read each field, store it, save,
 * and reply with status 200 and no body. In the RTSP and video writers an absent field keeps its
 * current value, while the third-party and access writers fall back to 0. Models with dual-stream
 * support get separate main and second stream settings; the others use one RTSP switch.
 */
package com.ixdavo.v700.web

import android.util.Log

import com.ixdavo.control4.SysControl4Util
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.VideoHelper
import com.ixdavo.model.event.EventResult
import com.ixdavo.v700.Model
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

object WebServiceImpl : IWebService {
    private val TAG = this.javaClass.simpleName

    /*
    <?xml version="1.0"?>
    <params>
    <control4>0</control4>
    </params>
    */
    override fun on3rdpartyRead(body: String, action: (EventResult) -> Unit) {
        Log.i(TAG, "on3rdpartyRead body:${body}")
        // The caller's own body is parsed and returned as the reply, with /params/control4 set to
        // the stored value.
        with(dxml(body)) {
            setInt("/params/control4", SysSpecial.threeParty.control4)
            action(EventResult(200, this.toString()))
        }
    }

    /*
    <?xml version="1.0"?>
    <params>
    <control4>0</control4>
    </params>
    */
    override fun on3rdpartyWrite(body: String, action: (EventResult) -> Unit) {
        Log.i(TAG, "on3rdpartyWrite body:${body}")
        val params = dxml(body)
        // A body without control4 reads as 0, so it turns the setting off.
        val control4 = params.getInt("/params/control4", 0)
        // The second SIP account is cleared only on a change from 1 to 0: stored 1 and sent 0
        // resets every sip2 field, disables it and saves sys; stored 1 and sent 1, or stored 0 and
        // sent 0, leaves sip2 as it is.
        if (SysSpecial.threeParty.control4 == 1 && control4 == 0) {
            sys.sip2.proxy = "sip:"
            sys.sip2.realm = ""
            sys.sip2.realm_port = "5060"
            sys.sip2.outbound = ""
            sys.sip2.outbound_port = "5060"
            sys.sip2.passwd = ""
            sys.sip2.enable = 0
            sys.sip2.user = ""
            sys.sip2.user_id = ""
            sys.sip2.transport = 0
            sys.sip2.display_name = ""
            sys.sip2.expires = 1800
            sys.sip2.dns_srv = 0
            sys.save()
        }
        // The new value is saved before SysControl4Util.init runs.
        SysSpecial.threeParty.control4 = control4
        SysSpecial.save(false)
        // The reply goes out before SysControl4Util.init, so the result already sent does not
        // reflect whether init succeeds.
        action(EventResult(200, null))
        SysControl4Util.init()
    }

    /*
    <?xml version="1.0"?>
    <params>
    <interval>0</interval>
    </params>
    */
    override fun onAccessAuthRead(body: String, action: (EventResult) -> Unit) {
        Log.i(TAG, "onAccessAuthRead body:${body}")
        // Same pattern as on3rdpartyRead, with /params/interval taken from
        // SysSpecial.lock.interval.
        with(dxml(body)) {
            setInt("/params/interval", SysSpecial.lock.interval)
            action(EventResult(200, this.toString()))
        }
    }

    /*
    <?xml version="1.0"?>
    <params>
    <interval>0</interval>
    </params>
    */
    override fun onAccessAuthWrite(body: String, action: (EventResult) -> Unit) {
        Log.i(TAG, "onAccessAuthWrite body:${body}")
        val params = dxml(body)
        // A missing interval stores 0 instead of keeping the current value.
        SysSpecial.lock.interval = params.getInt("/params/interval", 0)
        SysSpecial.save(false)
        action(EventResult(200, null))
    }

    /*
    <?xml version="1.0"?>
    <params>
    <rtsp_enable>1</rtsp_enable>
    <rtsp_user>admin</rtsp_user>
    <rtsp_password></rtsp_password>
    <show_2nd_video>1</show_2nd_video>
    <rtsp_audio>1</rtsp_audio>
    <rtsp_main_stream>1</rtsp_main_stream>
    <rtsp_2nd_stream>0</rtsp_2nd_stream>
    <rtsp_audio_codec>1</rtsp_audio_codec>
    <rtsp_2nd_audio_codec>0</rtsp_2nd_audio_codec>
    </params>
    */
    override fun rtspRead(body: String, action: (EventResult) -> Unit) {
        with(dxml(body)) {
            setInt("/params/rtsp_enable", sys.rtsp.enable)
            setText("/params/rtsp_password", sys.rtsp.password)
            setText("/params/rtsp_user", sys.rtsp.username)
            // This reflects model capability, not a stored setting, and rtspWrite never reads it
            // back.
            setInt("/params/show_2nd_video", if (Model.supportDualStream()) 1 else 0)
            // The reply carries only the main stream's audio switch; subAudioEnable is not
            // reported.
            setInt("/params/rtsp_audio", VideoHelper.rtspConfig.mainAudioEnable)
            setInt("/params/rtsp_main_stream", VideoHelper.rtspConfig.mainEnable)
            setInt("/params/rtsp_2nd_stream", VideoHelper.rtspConfig.subEnable)
            setInt("/params/rtsp_audio_codec", VideoHelper.rtspConfig.mainAudio)
            setInt("/params/rtsp_2nd_audio_codec", VideoHelper.rtspConfig.subAudio)
            action(EventResult(200, this.toString()))
        }
    }

    /*
    <?xml version="1.0"?>
    <params>
    <rtsp_enable>1</rtsp_enable>
    <rtsp_user>admin</rtsp_user>
    <rtsp_password></rtsp_password>
    <show_2nd_video>1</show_2nd_video>
    <rtsp_audio>1</rtsp_audio>
    <rtsp_main_stream>1</rtsp_main_stream>
    <rtsp_2nd_stream>0</rtsp_2nd_stream>
    <rtsp_audio_codec>1</rtsp_audio_codec>
    <rtsp_2nd_audio_codec>0</rtsp_2nd_audio_codec>
    </params>
    */
    override fun rtspWrite(body: String, action: (EventResult) -> Unit) {
        // The reply is sent before the body is parsed, so the caller is answered before any
        // setting changes.
        action(EventResult(200, null))
        val params = dxml(body)
        // The three switches are read once, up front, because both the sys.rtsp step and the
        // VideoHelper step below use them; any absent field keeps its current value.
        val rtsp_enable = params.getInt("/params/rtsp_enable", sys.rtsp.enable)
        val rtsp_main_stream =
            params.getInt("/params/rtsp_main_stream", VideoHelper.rtspConfig.mainEnable)
        val rtsp_2nd_stream =
            params.getInt("/params/rtsp_2nd_stream", VideoHelper.rtspConfig.subEnable)
        var tempOnvif: Boolean
        // On dual-stream models rtsp_enable is ignored: RTSP is on when either stream is on, and
        // ONVIF follows the main stream only, e.g. main 0 and second 1 give enable 1 with ONVIF
        // off. On other models rtsp_enable drives both.
        if (Model.supportDualStream()) {
            sys.rtsp.enable =
                if (rtsp_main_stream == 1 || rtsp_2nd_stream == 1) 1 else 0
            tempOnvif = if (rtsp_main_stream == 1) true else false
        } else {
            sys.rtsp.enable = rtsp_enable
            tempOnvif = if (rtsp_enable == 1) true else false
        }
        // An absent password or user keeps the stored value.
        sys.rtsp.password =
            params.getText("/params/rtsp_password", sys.rtsp.password)
        sys.rtsp.username =
            params.getText("/params/rtsp_user", sys.rtsp.username)
        sys.save()

        if (Model.supportDualStream()) {
            VideoHelper.rtspConfig.mainEnable = rtsp_main_stream
            VideoHelper.rtspConfig.mainAudioEnable =
                params.getInt("/params/rtsp_audio", VideoHelper.rtspConfig.mainAudioEnable)
            VideoHelper.rtspConfig.mainAudio =
                params.getInt("/params/rtsp_audio_codec", VideoHelper.rtspConfig.mainAudio)
            VideoHelper.rtspConfig.subEnable = rtsp_2nd_stream
            // The single rtsp_audio field sets both the main and the second stream audio switches.
            VideoHelper.rtspConfig.subAudioEnable =
                params.getInt("/params/rtsp_audio", VideoHelper.rtspConfig.mainAudioEnable)
            VideoHelper.rtspConfig.subAudio =
                params.getInt("/params/rtsp_2nd_audio_codec", VideoHelper.rtspConfig.subAudio)
            VideoHelper.save()
        } else {
            // Single-stream models store only the main stream switch; audio and codec fields in
            // the body are not applied.
            VideoHelper.rtspConfig.mainEnable = rtsp_main_stream
            VideoHelper.save()
        }
        // ONVIF is reset last, after both sys and VideoHelper have been saved.
        utils.resetOnvif(tempOnvif)
    }

    /*
    <?xml version="1.0"?>
    <params>
    <show_video_param>1</show_video_param>
    <video_resolution>1</video_resolution>
    <video_framerate>1</video_framerate>
    <video_bitrate>1024</video_bitrate>
    <video_2nd_resolution>1</video_2nd_resolution>
    <video_2nd_framerate>1</video_2nd_framerate>
    <video_2nd_bitrate>128</video_2nd_bitrate>
    </params>
    */
    override fun videoParamRead(body: String, action: (EventResult) -> Unit) {
        with(dxml(body)) {
            // Reflects dual-stream support; the second stream's values are returned either way.
            setInt("/params/show_video_param", if (Model.supportDualStream()) 1 else 0)
            setInt("/params/video_resolution", VideoHelper.rtspConfig.mainFormat)
            setInt("/params/video_framerate", VideoHelper.rtspConfig.mainFrameRate)
            setInt("/params/video_bitrate", VideoHelper.rtspConfig.mainBitrate)
            setInt("/params/video_2nd_resolution", VideoHelper.rtspConfig.subFormat)
            setInt("/params/video_2nd_framerate", VideoHelper.rtspConfig.subFrameRate)
            setInt("/params/video_2nd_bitrate", VideoHelper.rtspConfig.subBitrate)
            action(EventResult(200, this.toString()))
        }
    }

    /*
    <?xml version="1.0"?>
    <params>
    <video_resolution>1</video_resolution>
    <video_framerate>1</video_framerate>
    <video_bitrate>1024</video_bitrate>
    <video_2nd_resolution>1</video_2nd_resolution>
    <video_2nd_framerate>1</video_2nd_framerate>
    <video_2nd_bitrate>128</video_2nd_bitrate>
    </params>
    */
    override fun videoParamWrite(body: String, action: (EventResult) -> Unit) {
        Log.i(TAG, "videoParamWrite body:${body}")
        // The reply is sent before any value is stored; each field absent from the body keeps its
        // current value.
        action(EventResult(200, null))
        val params = dxml(body)
        VideoHelper.rtspConfig.mainFormat =
            params.getInt("/params/video_resolution", VideoHelper.rtspConfig.mainFormat)
        VideoHelper.rtspConfig.mainFrameRate =
            params.getInt("/params/video_framerate", VideoHelper.rtspConfig.mainFrameRate)
        VideoHelper.rtspConfig.mainBitrate =
            params.getInt("/params/video_bitrate", VideoHelper.rtspConfig.mainBitrate)

        // Second stream values are written whether or not the model supports dual streams.
        VideoHelper.rtspConfig.subFormat =
            params.getInt("/params/video_2nd_resolution", VideoHelper.rtspConfig.subFormat)
        VideoHelper.rtspConfig.subFrameRate =
            params.getInt("/params/video_2nd_framerate", VideoHelper.rtspConfig.subFrameRate)
        VideoHelper.rtspConfig.subBitrate =
            params.getInt("/params/video_2nd_bitrate", VideoHelper.rtspConfig.subBitrate)
        // One save covers all six fields, so nothing is saved until every field has been read.
        VideoHelper.save()
    }
}
