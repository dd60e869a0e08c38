/*
 * Captures a one-off snapshot of storage, memory, battery, thermal and battery-saver state. read
 * gathers it from system services and the sticky battery broadcast, and the derived properties
 * judge low storage and throttling from the stored values.
 */
package com.mivirel.boost

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs

data class DeviceHealth(
    val storageFree: Long,
    val storageTotal: Long,
    val ramAvailable: Long,
    val ramTotal: Long,
    val lowMemory: Boolean,
    val batteryLevel: Int?,
    val batteryTemperature: Float?,
    val charging: Boolean,
    val thermalStatus: Int?,
    val batterySaver: Boolean,
) {
    /**
     * True below ten percent free: 9 GB free of 100 GB gives 0.09, so true; a zero total yields
     * false instead of dividing by zero.
     */
    val lowStorage: Boolean
        get() = storageTotal > 0 && storageFree.toDouble() / storageTotal < 0.10

    /** Thermal status is API 29+; throttling implies degraded performance. */
    val thermalThrottling: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            (thermalStatus ?: 0) >= PowerManager.THERMAL_STATUS_SEVERE

    companion object {
        /**
         * Throws if either system service is unavailable, because of the non-null assertions.
         */
        fun read(context: Context): DeviceHealth {
            val activityManager = context.getSystemService(ActivityManager::class.java)!!
            val powerManager = context.getSystemService(PowerManager::class.java)!!
            val memory = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
            val stat = StatFs(context.filesDir.absolutePath)
            // Registering a null receiver only returns the last sticky battery intent, or null,
            // without listening for later changes.
            val battery = context.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )
            // Missing data becomes -1 so the percentage check returns null; level 45 of scale 50
            // gives 45 * 100 / 50 = 90.
            val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Temperature comes in tenths of a degree, so 312 becomes 31.2; the Int.MIN_VALUE
            // default marks it absent.
            val tempTenths = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            return DeviceHealth(
                storageFree = stat.availableBytes,
                storageTotal = stat.totalBytes,
                ramAvailable = memory.availMem,
                ramTotal = memory.totalMem,
                lowMemory = memory.lowMemory,
                batteryLevel = if (level >= 0 && scale > 0 && level <= scale) level * 100 / scale else null,
                batteryTemperature = tempTenths?.takeIf { it != Int.MIN_VALUE }?.let { it / 10f },
                charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
                thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    powerManager.currentThermalStatus
                } else null,
                batterySaver = powerManager.isPowerSaveMode,
            )
        }
    }
}
