package com.ixdavo.v700

import com.ixdavo.misc.SysSpecial

/**
 * 配置加载器
 */
class ConfigLoader private constructor() {

    companion object {
        private const val TAG = "ConfigLoader"

        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize() {
            synchronized(this) {
                if (!initialized) {
                    LogUtils.d(TAG, "sys.load + SysSpecial.load")
                    sys.load()
                    SysSpecial.load()

                    // This is set only after both loads return. If either throws, the next call
                    // runs the whole load again.
                    initialized = true
                    LogUtils.d(TAG, "load done")
                } else {
                    LogUtils.d(TAG, "skip load, already loaded")
                }
            }
        }

        /** True once initialize has loaded the settings (a home screen's pre-load, or SysTalk's when it starts first). */
        @JvmStatic
        fun isInitialized() = initialized
    }

}
