/*
 * Contract for configuration objects: load, save and clear, in blocking and suspend forms, each
 * return the concrete Self type so calls chain.
 */
package com.ixdavo.cloud.common

abstract class BaseConfiguration<Self : BaseConfiguration<Self>> {

    abstract fun load(): Self

    abstract fun save(): Self

    abstract fun clear(): Self

    abstract suspend fun loadBySuspend(): Self

    abstract suspend fun saveBySuspend(): Self

    abstract suspend fun clearBySuspend(): Self

    abstract fun getCfgPAth(): String
}
