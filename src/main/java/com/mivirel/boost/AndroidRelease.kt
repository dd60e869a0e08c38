/*
 * Holds a release's integer version code and its dotted version name.
 */
package com.mivirel.boost

data class AndroidRelease(
    val versionCode: Int,
    val versionName: String
)
