/*
 * Data for one feedback entry. The kind defaults to ERROR and the recovery to NONE. FeedbackHost
 * counts only entries whose business is "import".
 */
package com.melravia.app

data class FeedbackEvent(
    val key: String,
    val business: String,
    val label: String,
    val title: String,
    val detail: String,
    val kind: FeedbackKind = FeedbackKind.ERROR,
    val sourceUri: String? = null,
    val treeUri: String? = null,
    val targetId: String? = null,
    val recovery: FeedbackRecovery = FeedbackRecovery.NONE,
    val suggestedName: String? = null,
    val nameChoice: ImportNameChoice? = null,
    val titleKey: Int? = null,
)
