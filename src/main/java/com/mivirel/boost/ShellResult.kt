package com.mivirel.boost

/**
 * Exit code with captured streams; judge success by ok, not code alone.
 */
data class ShellResult(
    val code: Int,
    val output: String,
    val error: String,
) {
    // Output mentioning an exception or any error text counts as failure, even with exit code 0.
    val ok: Boolean
        get() = code == 0 && !output.contains("Exception", ignoreCase = true) && error.isBlank()
}
