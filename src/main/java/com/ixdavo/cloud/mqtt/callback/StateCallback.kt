/*
 * Reports an operation's outcome: success, or failure with a possibly null message.
 */
package com.ixdavo.cloud.mqtt.callback

interface StateCallback {
    fun onError(msg:String?)
    fun onSuccess()
}
