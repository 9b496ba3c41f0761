package com.ixdavo.v700

import android.os.Handler
import android.os.Looper

/**
 * On 907D devices, switches the camera's I2C setting for start mode 2 via a task posted to the main thread,
 * and restores it when another mode starts or recognition stops.
 */
object S414CameraI2c {
    private val handler = Handler(Looper.getMainLooper())
    private var applyPending = false
    private var qrI2cSet = false

    /**
     * Does nothing unless is907D(); with platform "904" every call returns at once.
     */
    fun onStartFace(mode: Int) {
        if (!Model.is907D()) return
        if (mode == 2) {
            // Both flags stop a second post or a repeated write while mode 2 stays active.
            if (qrI2cSet || applyPending) return
            applyPending = true
            handler.removeCallbacks(applyRunnable)
            // Even with zero delay the write waits for the main loop, so onStopFace can still
            // cancel it.
            handler.postDelayed(applyRunnable, APPLY_DELAY_MS)
        } else {
            restore()
        }
    }

    fun onStopFace() {
        if (!Model.is907D()) return
        handler.removeCallbacks(applyRunnable)
        applyPending = false
        restore()
    }

    private val applyRunnable =
        Runnable {
            applyPending = false
            if (!Model.is907D() || qrI2cSet) return@Runnable
            qrI2cSet = true
            utils.execCmd("i2cget -yf 2 0x20 0x99")
        }

    private fun restore() {
        // Writes the restore value only if the mode-2 value was actually applied.
        if (!qrI2cSet) return
        qrI2cSet = false
        utils.execCmd("i2cget -yf 2 0x20 0x98")
    }

    private const val APPLY_DELAY_MS = 0L
}
