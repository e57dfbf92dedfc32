package com.melravia.app

/** 核心选项的中文标题、说明与各取值文案。 */
data class CoreOptionExplanation(
    val title: String,
    val description: String,
    val valueLabels: Map<String, String>,
)
