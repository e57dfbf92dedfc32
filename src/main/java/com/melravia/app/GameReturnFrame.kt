/*
 * Frame that must appear before a game return can complete.
 */
package com.melravia.app

internal enum class GameReturnFrame {
    LIBRARY_UI,
    CARTRIDGE,
}
