/*
 * Lists the analog controls: the left stick axes and both triggers.
 */
package com.melravia.app

enum class ControllerAnalogControl {
    LEFT_X,
    LEFT_Y,
    LEFT_TRIGGER,
    RIGHT_TRIGGER,
}
