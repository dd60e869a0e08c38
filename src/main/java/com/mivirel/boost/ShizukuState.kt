/*
 * Shizuku availability stages; RamCleaner only reclaims memory when Ready.
 */
package com.mivirel.boost

enum class ShizukuState { NotInstalled, NotRunning, NoPermission, Ready }
