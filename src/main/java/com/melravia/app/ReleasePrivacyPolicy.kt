/*
 * Holds fixed privacy-policy constants, with online covers disabled and no public policy link.
 * Cover helpers build the local UNAVAILABLE cover result.
 */
package com.melravia.app

object ReleasePrivacyPolicy {
    const val PUBLISHER = "Sample Publisher"
    const val UPDATED = "2026-10-18"
    const val CONTACT_EMAIL = "privacy@publisher.example"
    const val ONLINE_COVERS = false
    val publicPolicyUrl: String? = null

    fun localCoverState(): CoverFlowResult =
        CoverFlowResult(
            CoverFlowState.UNAVAILABLE,
            "可选择本地封面",
        )

    fun visibleCoverState(previous: CoverFlowResult): CoverFlowResult {
        // A COMPLETE result is kept as it is. Any other previous state is replaced with the local
        // UNAVAILABLE result.
        return if (previous.state == CoverFlowState.COMPLETE) previous else localCoverState()
    }
}
