/*
 * Names six states, from Waiting and NeedsShizuku through Running to Done, Partial or Failed.
 */
package com.mivirel.boost

enum class FocusPhase {
    Waiting,
    NeedsShizuku,
    Running,
    Done,
    Partial,
    Failed,
}
