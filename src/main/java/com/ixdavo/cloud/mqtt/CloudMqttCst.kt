package com.ixdavo.cloud.mqtt

object CloudMqttCst {
    /** JSON key of the command that CommonMqttManager dispatches on ("DEVICE_UPDATE"...). */
    const val COMMAND_ID = "action"
}
