/*
 * Declares eight constants, with no fields or methods, for import-name decisions.
 */
package com.melravia.app

enum class ImportNameDecision {
    KEEP_SOURCE,
    LIBRARY_TITLE,
    CONFIRMED_NO_LANGUAGE,
    SOURCE_CONFLICT,
    CONTENT_UNCONFIRMED,
    UNCONFIRMED,
    SHARED_DISPLAY,
    INPUT_LIMIT,
}
