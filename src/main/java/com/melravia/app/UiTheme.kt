/*
 * Theme choices, each paired with a Chinese display label.
 */
package com.melravia.app

enum class UiTheme(val label: String) {
    SYSTEM("跟随系统"), LIGHT("浅色"), DARK("深色")
}
