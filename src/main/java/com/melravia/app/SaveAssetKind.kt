/*
 * Lists the kinds of stored save data an asset reference can describe.
 */
package com.melravia.app

enum class SaveAssetKind { SAVE_RAM, AUTO_STATE, QUICK_STATE, MANUAL_STATE, PROTECTION, BACKUP }
