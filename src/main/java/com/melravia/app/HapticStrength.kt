package com.melravia.app

/** 震动强度档位, label 为界面显示文字。 */
enum class HapticStrength(val label: String) { OFF("关闭"), LIGHT("轻触"), STANDARD("标准") }
