/*
 * Mutable holder for the overlay settings, with one field per video-file tag as the trailing
 * comments show. Its defaults equal those VideoHelper.reset() applies.
 */
package com.ixdavo.misc

data class VideoOsdConfig(
    var fontColor: Int = 0,         // /sys/video_osd/font_color
    var timestampEnable: Int = 0,   // /sys/video_osd/timestamp/enable
    var timestampPosition: Int = 0, // /sys/video_osd/timestamp/position
    var titleEnable: Int = 0,       // /sys/video_osd/title/enable
    var titleContent: String = "",  // /sys/video_osd/title/text
    var titlePosition: Int = 2,     // /sys/video_osd/title/position
)
