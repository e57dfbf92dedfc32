/*
 * Separates single-file imports from batch imports; the arrival and empty-result checks branch on
 * it.
 */
package com.melravia.app

enum class ImportKind { SINGLE, BATCH }
