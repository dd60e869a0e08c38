/*
 * Turns a focus phase and a stopped count into user-facing text; only the Done and Partial phases
 * read the count.
 */
package com.mivirel.boost

import android.content.Context

data class FocusProgress(val phase: FocusPhase, val stopped: Int = 0) {
    fun describe(context: Context): String = when (phase) {
        FocusPhase.Waiting -> context.getString(R.string.focus_waiting)
        FocusPhase.NeedsShizuku -> context.getString(R.string.focus_shizuku)
        FocusPhase.Running -> context.getString(R.string.focus_running)
        // Done picks the plural form by stopped, so 1 and 3 can read differently; Partial only
        // inserts the number.
        FocusPhase.Done -> context.resources.getQuantityString(R.plurals.focus_stopped, stopped, stopped)
        FocusPhase.Partial -> context.getString(R.string.focus_partial, stopped)
        FocusPhase.Failed -> context.getString(R.string.focus_failed)
    }
}
