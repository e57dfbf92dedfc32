/*
 * Fixed set of four launch modes, so a when over it can be exhaustive.
 */
package com.melravia.app

enum class LaunchMode { CONTINUE, COLD_START, LOAD_STATE, LAN }
