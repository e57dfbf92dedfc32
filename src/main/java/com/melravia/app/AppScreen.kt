/*
 * Lists the top-level screens the app can show.
 */
package com.melravia.app

enum class AppScreen {
    LIBRARY,
    CORES,
    SETTINGS,
}
