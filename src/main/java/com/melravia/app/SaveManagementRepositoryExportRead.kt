/*
 * Adapts a repository into a function that turns each entry into an archive record by calling
 * repository.read.
 */
package com.melravia.app

private class SaveManagementRepositoryExportRead(
    private val repository: SaveManagementRepository
) : (
    SaveManagementModel.Entry
) -> SaveManagementArchive.Record {
    override fun invoke(entry: SaveManagementModel.Entry): SaveManagementArchive.Record =
        repository.read(entry)
}
