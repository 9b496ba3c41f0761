/*
 * Mutable generic holder for a uri and method (both empty by default) and an optional payload of
 * type T that starts as null.
 */
package com.ixdavo.api

class FormUrlBean<T>{
    var uri: String = ""
    var method: String = ""
    var data: T? = null
}
