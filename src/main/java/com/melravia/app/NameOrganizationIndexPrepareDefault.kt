/*
 * Default ROM recognizer function that always answers null.
 */
package com.melravia.app

private object NameOrganizationIndexPrepareDefault : () -> ResolvedGameWork? {
    override fun invoke(): ResolvedGameWork? = null
}
