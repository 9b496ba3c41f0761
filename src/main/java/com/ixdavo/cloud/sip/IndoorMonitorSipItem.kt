/*
 * Immutable indoor monitor record, where sipAccount defaults to an empty string but
 * bridgeSipAccount has no default and must always be passed, even if null.
 */
package com.ixdavo.cloud.sip

data class IndoorMonitorSipItem (val deviceId: String,
                                 val mac: String,
                                 val name: String,
                                 val sipAccount: String? = "",
                                 val bridgeSipAccount: String?)
