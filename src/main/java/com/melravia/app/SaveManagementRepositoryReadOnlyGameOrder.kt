/*
 * Orders read-only materials by game name; a null game is compared as an empty string, so it sorts
 * first.
 */
package com.melravia.app

class SaveManagementRepositoryReadOnlyGameOrder<T> :
    Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues(
            (left as SaveManagementRepository.ReadOnlyMaterial).game ?: "",
            (right as SaveManagementRepository.ReadOnlyMaterial).game ?: ""
        )
}
