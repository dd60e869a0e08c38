/*
 * Frees cached memory through the Shizuku shell and measures the gain by comparing available
 * memory before and one second after. A shared mutex serializes runs so measurements don't
 * overlap.
 */
package com.mivirel.boost

import android.app.ActivityManager
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object RamCleaner {
    private val cleanup = Mutex()

    // Returns the bytes freed by reclaiming cached memory, or null when nothing was attempted or it failed.
    suspend fun reclaim(context: Context, automatic: Boolean = false): Long? = cleanup.withLock {
        if (Shell.state(context) != ShizukuState.Ready) return@withLock null
        val account = TayyangAccount.get(context)
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val before = activityManager.availableMemory()
        // Automatic runs also need premium, while manual runs need only sign-in.
        if (!account.signedIn() || (automatic && !account.hasPremium())) return@withLock null
        if (!Shell.reclaimCachedMemory().ok) return@withLock null
        // Gives freed memory time to show up; e.g. 1.2 GB before and 1.5 GB after returns 300 MB,
        // negative if memory shrank.
        delay(1_000)
        activityManager.availableMemory() - before
    }

    /**
     * Reads memory info on the IO dispatcher.
     */
    private suspend fun ActivityManager.availableMemory() = withContext(Dispatchers.IO) {
        ActivityManager.MemoryInfo().also(::getMemoryInfo).availMem
    }
}
