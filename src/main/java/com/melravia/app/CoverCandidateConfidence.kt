/*
 * Lists the confidence grades a cover candidate can carry.
 */
package com.melravia.app

enum class CoverCandidateConfidence {
    EXACT,
    LIKELY,
    HINT,
}
