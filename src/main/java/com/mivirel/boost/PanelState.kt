/*
 * Lists the three states a panel can report: stopped, running or unavailable.
 */
package com.mivirel.boost

enum class PanelState { Stopped, Running, Unavailable }
