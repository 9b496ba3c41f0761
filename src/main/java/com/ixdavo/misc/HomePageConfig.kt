/*
 * Holds home page settings; layout and length default to 0 and the item list to empty.
 */
package com.ixdavo.misc

data class HomePageConfig(var layout: Int = 0, var length:Int = 0, var list: ArrayList<HomePageItemConfig> = arrayListOf())
