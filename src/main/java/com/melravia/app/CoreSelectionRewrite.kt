/*
 * Holds the new value for each key, with null clearing it, plus per-kind counts.
 */
package com.melravia.app

data class CoreSelectionRewrite(
    val replacements: Map<String, String?>,
    val platformDefaultsReset: Int,
    val gameOverridesCleared: Int,
)
