/*
 * Keeps outer unless the choice is ORGANIZE and outer needs rescue. In that case inner is used
 * only when inner is clean and confirmed accepts its source title.
 */
package com.melravia.app

internal object ImportSourceNamePolicy {
    fun select(
        outer: String,
        inner: String,
        choice: ImportNameChoice?,
        confirmed: (String) -> Boolean
    ): String {
        if (choice?.mode != ImportNameMode.ORGANIZE || !needsRescue(outer)) return outer
        val title = GameTitlePolicy.sourceTitle(inner)
        return inner.takeIf { !needsRescue(it) && confirmed(title) } ?: outer
    }

    /**
     * Any one of the three checks is enough. The regex must match the whole source title, so a
     * title of untitled_3 needs rescue but my untitled game does not.
     */
    fun needsRescue(name: String): Boolean {
        val title = GameTitlePolicy.sourceTitle(name)
        // Box-drawing or block glyphs with no letter or digit point to a mis-decoded name.
        return title.any { it == '\uFFFD' || Character.isISOControl(it) } ||
            title.any { it.code in 0x2500 until 0x25A0 && title.none(Character::isLetterOrDigit) } ||
            Regex(
                "(?i)(?:下载文件|下載檔案|未命名|download|untitled)" +
                    "(?:[ _-]*[0-9]+)?"
            ).matches(title)
    }
}
