/*
 * Names the four kinds of layer a task screen can show.
 */
package com.melravia.app.ui

enum class TaskLayerKind { TASK, SETTINGS, PAUSE, CONFIRM }
