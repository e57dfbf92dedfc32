/*
 * One policy section: the first line of its block is the heading, and the remaining lines are the
 * body.
 */
package com.melravia.app

internal data class PrivacyPolicySection(
    val heading: String,
    val body: String
)
