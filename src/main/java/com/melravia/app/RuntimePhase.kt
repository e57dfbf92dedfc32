/*
 * Enumerates the runtime's lifecycle phases, from IDLE through FAILED.
 */
package com.melravia.app

internal enum class RuntimePhase { IDLE, PREFLIGHT, STARTING, RUNNING, PAUSED, BACKGROUND, SUSPENDED, STOPPING, FAILED }
