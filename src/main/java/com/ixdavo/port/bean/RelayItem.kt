/*
 * Mutable relay entry: its index, name, checked state and an electric-lock flag that defaults to
 * false.
 */
package com.ixdavo.port.bean

class RelayItem(var checked: Boolean, var index: Int, var name: String, var isElectricLock: Boolean = false)
