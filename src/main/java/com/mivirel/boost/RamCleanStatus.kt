/*
 * Names the states a RAM cleanup can report, including failure outcomes.
 */
package com.mivirel.boost

enum class RamCleanStatus {
    Idle,
    Watching,
    Cleaning,
    Measured,
    CleanFailed,
    ShizukuRequired,
    StartFailed,
}
