/*
 * One home page slot, holding a numeric page type and its name.
 */
package com.ixdavo.misc

data class HomePageItemConfig(
    var type: Int = 0,
    var name: String = ""
)
