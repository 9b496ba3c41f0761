/*
 * Holds one face entry with id, name, uid and an authorisation flag that defaults to true.
 */
package com.ixdavo.misc

data class FaceData(var id:Int,var name:String,var uid:Int,var isAuth:Boolean = true)
