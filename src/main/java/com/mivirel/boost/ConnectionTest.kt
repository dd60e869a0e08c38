/*
 * Groups one measurement's response and variation milliseconds with download rate and byte count.
 */
package com.mivirel.boost

data class ConnectionTest(
    val responseMs: Long,
    val variationMs: Long,
    val downloadMbps: Double,
    val downloadBytes: Int,
)
