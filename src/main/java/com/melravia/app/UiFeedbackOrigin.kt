/*
 * Input sources of an action; the policy issues no operation for AUTOMATIC or GAME.
 */
package com.melravia.app

enum class UiFeedbackOrigin { TOUCH, CONTROLLER, ACCESSIBILITY, AUTOMATIC, GAME }
