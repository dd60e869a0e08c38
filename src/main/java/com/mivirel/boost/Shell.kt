/*
 * Checks whether a Shizuku service is usable and runs privileged system commands through it,
 * returning each exit code and output as a ShellResult. The state checks ask pingBinder first and
 * turn runtime errors into a not-running or false answer. Every command helper goes through
 * runCommand, which starts a remote process on the IO dispatcher, reads both streams concurrently
 * and bounds the wait with timeouts.
 */
package com.mivirel.boost

import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuRemoteProcess

object Shell {
    private const val REQUEST_CODE = 7
    const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"

    /**
     * Permission is checked only after pingBinder succeeds. A dead binder is told apart as not
     * running or not installed by looking up the package.
     */
    fun state(context: Context): ShizukuState = try {
        when {
            !Shizuku.pingBinder() -> if (installed(context)) {
                ShizukuState.NotRunning
            } else {
                ShizukuState.NotInstalled
            }
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED -> ShizukuState.Ready
            else -> ShizukuState.NoPermission
        }
    } catch (_: RuntimeException) {
        ShizukuState.NotRunning
    }

    fun installed(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Returns true whenever the binder answers, whether permission was already granted or a
     * request was only just sent. So true does not mean granted, and the outcome must be read
     * later, for example through state.
     */
    fun requestPermission(): Boolean = try {
        if (!Shizuku.pingBinder()) {
            false
        } else {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Shizuku.requestPermission(REQUEST_CODE)
            }
            true
        }
    } catch (_: RuntimeException) {
        false
    }

    suspend fun runGame(arguments: List<String>): ShellResult =
        runCommand(listOf("/system/bin/cmd", "game") + arguments)

    suspend fun reclaimCachedMemory(): ShellResult =
        runCommand(listOf("/system/bin/cmd", "activity", "kill-all"))

    /**
     * The non-numeric header line of the ps output is dropped by toIntOrNull, and duplicate UIDs
     * collapse into one. If no number is found, the result is null, as for a failed command.
     */
    internal suspend fun runningAppUids(): Set<Int>? {
        val result = runCommand(listOf("/system/bin/ps", "-A", "-o", "UID"))
        if (!result.ok) return null
        return result.output.lineSequence()
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()
            .takeIf { it.isNotEmpty() }
    }

    internal suspend fun uidProcessState(uid: Int): Int? {
        val result = runCommand(listOf("/system/bin/cmd", "activity", "get-uid-state", uid.toString()))
        if (!result.ok) return null
        // Only the first space-separated token is parsed, so a reply "12 extra" yields 12. A
        // non-numeric first token yields null.
        return result.output.trim().substringBefore(' ').toIntOrNull()
    }

    internal suspend fun stopApp(packageName: String, userId: Int): Boolean {
        return runCommand(
            listOf("/system/bin/cmd", "activity", "stop-app", "--user", userId.toString(), packageName)
        ).ok
    }

    private suspend fun runCommand(arguments: List<String>): ShellResult =
        withContext(Dispatchers.IO) {
            try {
                // Shizuku.newProcess is not public, so it is called reflectively.
                val method = Shizuku::class.java.getDeclaredMethod(
                    "newProcess",
                    Array<String>::class.java,
                    Array<String>::class.java,
                    String::class.java
                )
                method.isAccessible = true
                val process = method.invoke(null, arguments.toTypedArray(), null, null)
                    as ShizukuRemoteProcess

                // Both streams are drained in parallel, so neither pipe fills and stalls the
                // process while waitForTimeout blocks.
                coroutineScope {
                    val stdout = async { process.inputStream.bufferedReader().use { it.readText() } }
                    val stderr = async { process.errorStream.bufferedReader().use { it.readText() } }
                    var finished = false
                    try {
                        // A process that exits after 3 s then has 2 s more for its output to be
                        // collected. One still running at 6 s gives null at once, and either null
                        // becomes exit code -1 with the timed-out message.
                        val finalResult = if (process.waitForTimeout(6, TimeUnit.SECONDS)) {
                            withTimeoutOrNull(2_000) {
                                ShellResult(process.exitValue(), stdout.await(), stderr.await())
                            }
                        } else {
                            null
                        }
                        // finished is true only when a full result exists, so cleanup is skipped
                        // on success but runs on timeout or on any exception, including
                        // cancellation.
                        finished = finalResult != null
                        finalResult ?: ShellResult(-1, "", "Shizuku command timed out")
                    } finally {
                        // Kill the process and stop reading its streams unless it completed in time.
                        if (!finished) {
                            process.runCatching { destroy() }
                            stdout.cancel()
                            stderr.cancel()
                        }
                    }
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the caller's coroutine still cancels instead of
                // receiving a failure result.
                if (error is CancellationException) throw error
                // Reflective invoke wraps errors in InvocationTargetException, which carries the
                // real error as its cause, so the cause's message is preferred.
                ShellResult(-1, "", error.cause?.message ?: error.message ?: error.toString())
            }
        }
}
