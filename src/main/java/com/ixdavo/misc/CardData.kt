/*
 * Holds a card whose numeric roomId packs building, unit, floor and family: 12030405 gives 12, 3,
 * 4, 5.
 */
package com.ixdavo.misc

data class CardData(var roomId:String, var card:String,var name:String,var relay:Int = 0) {
    var isSelected = false
    fun getBuild() = (roomId.toLong()/1000000).toInt()
    fun getUnit() = ((roomId.toLong()/10000)%100).toInt()
    fun getFloor() = ((roomId.toLong()/100)%100).toInt()
    fun getFamily() = (roomId.toLong()%100).toInt()
}
