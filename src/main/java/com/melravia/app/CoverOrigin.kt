package com.melravia.app

/**
 * Any `when` expression over this enum must handle both values.
 */
internal enum class CoverOrigin {
    LOCAL,
    ONLINE,
}
