/*
 * Parsed privacy policy: title, header metadata lines, introduction text and sections in their
 * text order.
 */
package com.melravia.app

internal data class PrivacyPolicyDocument(
    val title: String,
    val metadata: List<String>,
    val introduction: String,
    val sections: List<PrivacyPolicySection>
)
