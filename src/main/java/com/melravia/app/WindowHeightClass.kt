/*
 * Size bands for the safe window height, split at 480 and 900 dp.
 */
package com.melravia.app

enum class WindowHeightClass { COMPACT, MEDIUM, EXPANDED }
