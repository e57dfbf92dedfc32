/*
 * Pairs a nullable controller skin id with an AppTheme.
 */
package com.melravia.app

data class ControllerSkinOverride(
    val skinId: String?,
    val theme: AppTheme
)
