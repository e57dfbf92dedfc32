/*
 * Icon kinds an import task row can show: file, folder or cover.
 */
package com.melravia.app

internal enum class ImportRowIcon { FILE, FOLDER, COVER }
