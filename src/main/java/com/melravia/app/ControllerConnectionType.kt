/*
 * Lists the kinds of connection a controller can report, including an UNKNOWN value.
 */
package com.melravia.app

enum class ControllerConnectionType {
    BLUETOOTH,
    USB,
    EXTERNAL,
    UNKNOWN
}
