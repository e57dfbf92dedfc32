/*
 * Token for one user action; generation ties it to one foreground session.
 */
package com.melravia.app

data class UiFeedbackOperation(
    val id: Long,
    val generation: Long,
    val origin: UiFeedbackOrigin,
    var cardId: String?
)
