/*
 * Mutable data holder for a card string, its index and a checked flag.
 */
package com.ixdavo.port.bean

class CardItem(var checked: Boolean, var card: String, var index: Int)
