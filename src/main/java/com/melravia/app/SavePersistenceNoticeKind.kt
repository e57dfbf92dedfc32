/*
 * Names the two kinds of save a persistence notice can concern.
 */
package com.melravia.app

enum class SavePersistenceNoticeKind {
    RAM,
    AUTO_STATE,
}
