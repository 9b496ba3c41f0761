/*
 * Keeps the shared osdConfig and rtspConfig in step with the XML file at OSD_CONFIG_PATH. load()
 * fills both from the file and calls save() only when the file is absent or a value had to be
 * filled in or dropped. save() writes every field from memory, then sends /talk/set_video and
 * restarts NVS, so any field not loaded or set beforehand is written as it stands. reset() puts
 * defaults in both objects and then saves.
 */
package com.ixdavo.misc

import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

object VideoHelper {
    private const val TAG = "OsdHelper"
    private const val OSD_CONFIG_PATH = "/ixdavo/cfg/sys_video.xml"

    /**
     * These instances are never replaced, only their fields change, so TalkSetupServiceImpl and
     * the methods here all share the same state.
     */
    val osdConfig = VideoOsdConfig()
    val rtspConfig = RtspConfig()

    fun load() {
        val params = dxml()
        // A false result sends control to the else branch, which creates the file from the
        // in-memory values.
        val loaded = params.load(OSD_CONFIG_PATH)
        if (loaded) {
            val fcolor = params.getText("/sys/video_osd/font_color", "")
            // Only this string, compared ignoring case, gives 1; any other or missing value gives
            // 0. save() writes one of two strings back.
            if (fcolor.equals("4278190080", true)) {
                osdConfig.fontColor = 1
            } else {
                osdConfig.fontColor = 0
            }
            // Missing OSD tags get fixed defaults here, whereas most RTSP tags below fall back to
            // their current in-memory values.
            osdConfig.timestampEnable = params.getInt("/sys/video_osd/timestamp/enable", 0)
            osdConfig.timestampPosition = params.getInt("/sys/video_osd/timestamp/position", 0)
            osdConfig.titleEnable = params.getInt("/sys/video_osd/title/enable", 0)
            osdConfig.titleContent = params.getText("/sys/video_osd/title/text", "")
            osdConfig.titlePosition = params.getInt("/sys/video_osd/title/position", 2)

            var saveFlag = false
            // -1 marks a missing tag so that it can be filled in and trigger a save below.
            rtspConfig.mainEnable = params.getInt("/sys/rtsp/main/enable", -1)
            rtspConfig.mainAudioEnable = params.getInt("/sys/rtsp/main/audio_enable", rtspConfig.mainAudioEnable)
            rtspConfig.mainAudio = params.getInt("/sys/rtsp/main/audio", rtspConfig.mainAudio)
            rtspConfig.mainFormat = params.getInt("/sys/rtsp/main/format", -1)
            rtspConfig.mainBitrate = params.getInt("/sys/rtsp/main/bitrate", rtspConfig.mainBitrate)
            if (rtspConfig.mainEnable == -1) {
                rtspConfig.mainEnable = sys.rtsp.enable
                saveFlag = true
            }
            if (rtspConfig.mainFormat == -1) {
                rtspConfig.mainFormat = 2
                saveFlag = true
            }
            rtspConfig.subEnable = params.getInt("/sys/rtsp/sub/enable", rtspConfig.subEnable)
            rtspConfig.subAudioEnable = params.getInt("/sys/rtsp/sub/audio_enable", rtspConfig.subAudioEnable)
            rtspConfig.subAudio = params.getInt("/sys/rtsp/sub/audio", rtspConfig.subAudio)
            val subVideo = params.getInt("/sys/rtsp/sub/video", rtspConfig.subVideo)
            // Forces a rewrite. save() never sets /sys/rtsp/sub/video, so the rewritten file lacks
            // that tag. The 265 value is not kept in rtspConfig.
            if (subVideo == 265) {
                saveFlag = true
            } else {
                rtspConfig.subVideo = subVideo
            }
            rtspConfig.subFormat = params.getInt("/sys/rtsp/sub/format", rtspConfig.subFormat)
            rtspConfig.subBitrate = params.getInt("/sys/rtsp/sub/bitrate", rtspConfig.subBitrate)
            // Saving only when something changed avoids the notification and NVS restart that
            // save() always performs.
            if (saveFlag) {
                save()
            }
        } else {
            // With no file, only mainEnable is synced from sys.rtsp.enable; every other field
            // keeps its in-memory value before the file is written.
            if (rtspConfig.mainEnable != sys.rtsp.enable) {
                rtspConfig.mainEnable = sys.rtsp.enable
            }
            save()
        }
    }

    fun save() {
        val params = dxml()
        // Any nonzero fontColor is stored as the string that load() maps back to 1, so a stored 2
        // reads back as 1.
        if (osdConfig.fontColor == 0) {
            params.setText("/sys/video_osd/font_color", "4294967295")
        } else {
            params.setText("/sys/video_osd/font_color", "4278190080")
        }
        params.setInt("/sys/video_osd/timestamp/enable", osdConfig.timestampEnable)
        // The timestamp format is taken from sys.time.format, and load() never reads it back.
        params.setInt("/sys/video_osd/timestamp/format", sys.time.format)
        params.setInt("/sys/video_osd/timestamp/position", osdConfig.timestampPosition)
        params.setInt("/sys/video_osd/title/enable", osdConfig.titleEnable)
        params.setText("/sys/video_osd/title/text", osdConfig.titleContent)
        params.setInt("/sys/video_osd/title/position", osdConfig.titlePosition)

        // Without dual stream only main enable and format are written; on the next load the absent
        // RTSP tags keep their in-memory values.
        if (Model.supportDualStream()) {
            params.setInt("/sys/rtsp/main/enable", rtspConfig.mainEnable)
            params.setInt("/sys/rtsp/main/audio_enable", rtspConfig.mainAudioEnable)
            params.setInt("/sys/rtsp/main/audio", rtspConfig.mainAudio)
            params.setInt("/sys/rtsp/main/format", rtspConfig.mainFormat)
            params.setInt("/sys/rtsp/main/bitrate", rtspConfig.mainBitrate)
            params.setInt("/sys/rtsp/sub/enable", rtspConfig.subEnable)
            params.setInt("/sys/rtsp/sub/audio_enable", rtspConfig.subAudioEnable)
            params.setInt("/sys/rtsp/sub/audio", rtspConfig.subAudio)
            params.setInt("/sys/rtsp/sub/format", rtspConfig.subFormat)
            params.setInt("/sys/rtsp/sub/bitrate", rtspConfig.subBitrate)
        } else {
            params.setInt("/sys/rtsp/main/enable", rtspConfig.mainEnable)
            params.setInt("/sys/rtsp/main/format", rtspConfig.mainFormat)
        }
        // Same path as OSD_CONFIG_PATH, written out as a literal.
        params.save("/ixdavo/cfg/sys_video.xml")
        // The notification and the restart happen only after the file has been written.
        dmsg().to("/talk/set_video", null)
        utils.restartIxdavoNvs()
    }
    /**
     * The OSD defaults match VideoOsdConfig's constructor defaults. The main stream gets bitrate
     * 2048000 with format 2, and the sub stream is disabled with bitrate 512000 and format 1.
     */
    fun reset() {
        osdConfig.fontColor = 0
        osdConfig.timestampEnable = 0
        osdConfig.timestampPosition = 0
        osdConfig.titleEnable = 0
        osdConfig.titleContent = ""
        osdConfig.titlePosition = 2

        rtspConfig.mainEnable = 1
        rtspConfig.mainAudioEnable = 1
        rtspConfig.mainAudio = 0
        rtspConfig.mainFormat = 2
        rtspConfig.mainBitrate = 2048000
        rtspConfig.subEnable = 0
        rtspConfig.subAudioEnable = 0
        rtspConfig.subAudio = 0
        rtspConfig.subFormat = 1
        rtspConfig.subBitrate = 512000
        save()
    }
}
