/*
 * Mutable weekday entry: a checked flag, a week number used for sorting, a display name and an
 * index.
 */
package com.ixdavo.port.bean

class WeekItem(var checked: Boolean, var week: Int, var weekName: String, var index: Int)
