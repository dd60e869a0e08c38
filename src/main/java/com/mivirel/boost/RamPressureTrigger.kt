/*
 * Decides when memory pressure should start a cleanup, firing once per pressure episode and at
 * most every two minutes.
 */
package com.mivirel.boost

class RamPressureTrigger {
    private var attempted = false
    private var lastAttempt: Long? = null

    fun shouldClean(totalBytes: Long, availableBytes: Long, systemLow: Boolean, threshold: Int, now: Long): Boolean {
        if (totalBytes <= 0L) return false
        // E.g. 8 GB total with 2 GB available gives 75.
        val usage = ((totalBytes - availableBytes.coerceIn(0L, totalBytes)) * 100.0 / totalBytes)
        // Threshold 80 re-arms at usage 77 or below; threshold 0 uses the system low flag.
        val belowTriggerBand = if (threshold == 0) !systemLow else usage <= threshold - 3
        if (belowTriggerBand) attempted = false
        val underPressure = if (threshold == 0) systemLow else usage >= threshold
        if (!underPressure || attempted || lastAttempt?.let { now - it < 2 * 60_000 } == true) return false
        attempted = true
        lastAttempt = now
        return true
    }
}
