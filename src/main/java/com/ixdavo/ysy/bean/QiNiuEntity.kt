/*
 * Holds a token and a prefix, both empty strings until they are set.
 */
package com.ixdavo.ysy.bean

class QiNiuEntity {
    var token = ""
    var prefix = ""

}
