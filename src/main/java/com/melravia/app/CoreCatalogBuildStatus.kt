/*
 * Lists the four statuses a core catalog build can have.
 */
package com.melravia.app

enum class CoreCatalogBuildStatus {
    NOT_INSTALLED,

    CURRENT,

    ROLLED_BACK,

    DIFFERENT,
}
