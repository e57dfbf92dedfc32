/*
 * Window orientation, where WindowEnvironment treats a square window as LANDSCAPE.
 */
package com.melravia.app

enum class WindowOrientation { PORTRAIT, LANDSCAPE }
