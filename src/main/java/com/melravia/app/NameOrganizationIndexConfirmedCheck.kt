/*
 * Adapts index.isConfirmedComplete into a plain String-to-Boolean function.
 */
package com.melravia.app

private class NameOrganizationIndexConfirmedCheck(private val index: NameOrganizationIndex) : (String) -> Boolean {
    override fun invoke(source: String) = index.isConfirmedComplete(source)
}
