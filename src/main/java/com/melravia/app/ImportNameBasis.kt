/*
 * Lists the kinds of evidence a confirmed import name can rest on.
 */
package com.melravia.app

/** 导入名称的确认依据。 */
enum class ImportNameBasis {
    NONE,
    FILE_FINGERPRINT,
    COMPLETE_NAME,
    STRUCTURED_SUBJECT,
    CORROBORATED_ROM,
    CATALOG_CRC_SIZE,
}
