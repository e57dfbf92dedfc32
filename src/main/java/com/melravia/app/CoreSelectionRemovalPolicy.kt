/*
 * Works out how to rewrite stored core selections when a core is removed. A "platform." entry that
 * selected it is pointed at the fallback core, and a "game." entry that selected it is mapped to
 * null.
 */
package com.melravia.app

internal object CoreSelectionRemovalPolicy {
    fun rewrite(
        entries: Map<String, Any?>,
        removedCoreId: String,
        fallbackCoreId: String,
    ): CoreSelectionRewrite {
        require(removedCoreId.isNotBlank() && fallbackCoreId.isNotBlank())
        require(removedCoreId != fallbackCoreId)
        // Example: removing "a" with fallback "b" from {"platform.x":"a","game.y":"a","other":"a"}
        // gives {"platform.x":"b","game.y":null} and counts 1 and 1. Other keys are filtered out
        // and remain unchanged.
        val replacements = buildMap {
            entries.forEach { (key, value) ->
                if (value == removedCoreId) {
                    put(
                        key,
                        when {
                            key.startsWith("platform.") -> fallbackCoreId
                            key.startsWith("game.") -> null
                            else -> value?.toString()
                        },
                    )
                }
            }
        }.filterKeys { it.startsWith("platform.") || it.startsWith("game.") }
        return CoreSelectionRewrite(
            replacements = replacements,
            platformDefaultsReset = replacements.keys.count {
                it.startsWith("platform.")
            },
            gameOverridesCleared = replacements.keys.count {
                it.startsWith("game.")
            },
        )
    }
}
