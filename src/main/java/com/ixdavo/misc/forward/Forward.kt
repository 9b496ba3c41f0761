/*
 * Mutable record of one forwarding entry, with all four fields reassignable.
 */
package com.ixdavo.misc.forward

data class Forward(var room: Long, var bur: String, var sipAccount: Int, var number: String)
