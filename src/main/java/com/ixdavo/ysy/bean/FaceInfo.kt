/*
 * Plain holder for one face record, whose toString prints every field.
 */
package com.ixdavo.ysy.bean

class FaceInfo {
    var id = 0
    var name = ""
    var type = ""
    var photoUrl = ""


    override fun toString(): String {
        return "FaceInfo(id=$id, name='$name', type='$type', photoUrl='$photoUrl')"
    }


}
