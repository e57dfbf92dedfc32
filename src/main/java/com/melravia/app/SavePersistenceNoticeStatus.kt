/*
 * Notice states. PENDING, FAILED and UNVERIFIED leave a notice unresolved, and the other two do
 * not.
 */
package com.melravia.app

enum class SavePersistenceNoticeStatus {
    PENDING,
    FAILED,
    UNVERIFIED,
    VERIFIED,
    REVIEWED,
}
