/*
 * Holds one user record whose numeric id packs building, unit, floor and family as decimal digit
 * groups that the getters slice out. For id "1020304": build 1, unit 2, floor 3, family 4. A
 * non-numeric id makes toLong() throw, and each getter then returns 0.
 */
package com.ixdavo.misc

data class UserData(
    var id: String,
    var name: String = "",
    var relays:String = "1,0,0",
    var cardId: String = "",
    var face1: String = "",
    var face2: String = "",
    var face3: String = "",
) {
    private var build: Int = 0
    private var unit: Int = 0
    private var floor: Int = 0
    private var family: Int = 0

    /**
     * Everything above the last six digits.
     */
    fun getBuild(): Int {
        return try {
            (id.toLong() / 1000000).toInt()
        } catch (e: Exception) {
            return 0
        }
    }

    fun getUnit(): Int {
        return try {
            ((id.toLong() / 10000) % 100).toInt()
        } catch (e: Exception) {
            return 0
        }
    }

    fun getFamily(): Int {
        return try {
            (id.toLong() % 100).toInt()
        } catch (e: Exception) {
            return 0
        }
    }

    fun getFloor(): Int {
        return try {
            ((id.toLong() / 100) % 100).toInt()
        } catch (e: Exception) {
            return 0
        }
    }
}
