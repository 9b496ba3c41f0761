/*
 * Answers read and write requests for RTP port and video OSD settings, exchanging them as dxml
 * documents under /params. A read builds a fresh document from the current values and returns its
 * string form. A write parses the body, keeps the current value for any tag it lacks, stores the
 * result, persists it and returns no body. RTP values live in sys.rtp_port and are persisted with
 * sys.save(true). OSD values live in VideoHelper.osdConfig, are refreshed by VideoHelper.load()
 * before a read and are persisted by VideoHelper.save() after a write.
 */
package com.ixdavo.misc

import android.util.Log
import com.ixdavo.model.event.EventResult
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys

object TalkSetupServiceImpl : TalkSetupService {
    private val TAG = TalkSetupServiceImpl::class.java.simpleName

    /**
     * Status code for every result callback; none of the four methods reports any other code.
     */
    private const val EVENT_SUCCESS = 200

    /**
     * The body is only logged; the reply comes entirely from sys.rtp_port.
     */
    override fun rtpRead(body: String, resultAction: (EventResult) -> Unit) {
        Log.d(TAG, "rtpRead body:$body")
        val params = dxml().apply {
            setInt("/params/audio", sys.rtp_port.audio)
            setInt("/params/video", sys.rtp_port.video)
            setInt("/params/mode", sys.rtp_port.type)
        }
        resultAction.invoke(EventResult(EVENT_SUCCESS, params.toString()))
    }

    override fun rtpWrite(body: String, resultAction: (EventResult) -> Unit) {
        Log.d(TAG, "rtpWrite body:$body")
        // A body with only /params/audio changes just the audio port, because video and mode fall
        // back to their current values.
        val params = dxml(body)
        val audio = params.getInt("/params/audio", sys.rtp_port.audio)
        val video = params.getInt("/params/video", sys.rtp_port.video)
        val mode = params.getInt("/params/mode", sys.rtp_port.type)
        sys.rtp_port.audio = audio
        sys.rtp_port.video = video
        sys.rtp_port.type = mode
        sys.save(true)
        resultAction.invoke(EventResult(EVENT_SUCCESS, null))
    }

    override fun osdRead(body: String, resultAction: (EventResult) -> Unit) {
        // Reloads from the config file so the reply reflects saved values; load() may itself call
        // save() when the file is missing or needs a rewrite.
        VideoHelper.load()
        val params = dxml().apply {
            setInt("/params/font_color", VideoHelper.osdConfig.fontColor)
            setInt("/params/timestamp_enable", VideoHelper.osdConfig.timestampEnable)
            setInt("/params/timestamp_position", VideoHelper.osdConfig.timestampPosition)
            setInt("/params/title_enable", VideoHelper.osdConfig.titleEnable)
            setText("/params/display_content", VideoHelper.osdConfig.titleContent)
            setInt("/params/title_position", VideoHelper.osdConfig.titlePosition)
        }
        Log.d(TAG, "osdRead body:$params")
        resultAction.invoke(EventResult(EVENT_SUCCESS, params.toString()))
    }

    override fun osdWrite(body: String, resultAction: (EventResult) -> Unit) {
        Log.d(TAG, "osdWrite body:$body")
        // No load() runs first, so the fallbacks are whatever osdConfig holds in memory.
        val params = dxml(body)
        VideoHelper.osdConfig.fontColor =
            params.getInt("/params/font_color", VideoHelper.osdConfig.fontColor)
        VideoHelper.osdConfig.timestampEnable =
            params.getInt("/params/timestamp_enable", VideoHelper.osdConfig.timestampEnable)
        VideoHelper.osdConfig.timestampPosition =
            params.getInt("/params/timestamp_position", VideoHelper.osdConfig.timestampPosition)
        VideoHelper.osdConfig.titleEnable =
            params.getInt("/params/title_enable", VideoHelper.osdConfig.titleEnable)
        // Like the other fields, this falls back to the current value, so a body without
        // display_content keeps the title text.
        VideoHelper.osdConfig.titleContent =
            params.getText("/params/display_content", VideoHelper.osdConfig.titleContent)
        VideoHelper.osdConfig.titlePosition =
            params.getInt("/params/title_position", VideoHelper.osdConfig.titlePosition)
        // save() rewrites the whole video file, RTSP fields included, from memory, then sends
        // /talk/set_video and restarts NVS.
        VideoHelper.save()
        resultAction.invoke(EventResult(EVENT_SUCCESS, null))
    }
}
