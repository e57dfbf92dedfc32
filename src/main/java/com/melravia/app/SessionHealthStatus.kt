/*
 * Names the six health states a session can be in.
 */
package com.melravia.app

enum class SessionHealthStatus { ACTIVE, HEALTHY, DEGRADED, FAILED, INTERRUPTED, UNKNOWN }
