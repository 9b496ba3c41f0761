/*
 * Holds settings for a main and a sub stream, each with enable flags, audio and video codes, frame
 * rate, format and bitrate, all with defaults.
 */
package com.ixdavo.misc

data class RtspConfig(
    var mainEnable: Int = 1,
    var mainAudioEnable: Int = 1,
    var mainAudio: Int = 0,
    var mainVideo: Int = 264,
    var mainFrameRate: Int = 25,
    var mainFormat: Int = 2,
    var mainBitrate: Int = 2048000,

    var subEnable: Int = 0,
    var subAudioEnable: Int = 1,
    var subAudio: Int = 0,
    var subVideo: Int = 264,
    var subFrameRate: Int = 25,
    var subFormat: Int = 1,
    var subBitrate: Int = 512000,
)
