/*
 * Enumerates eight named actions, from closing and starting through cover and title changes.
 */
package com.melravia.app.ui

enum class LinkedDetailAction {
    CLOSE,
    START,
    CONTINUE,
    RESTART,
    DELETE,
    DOWNLOAD_COVER,
    UPLOAD_COVER,
    RESET_TITLE,
}
